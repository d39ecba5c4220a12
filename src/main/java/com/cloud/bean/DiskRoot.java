/*
 * Parses a disk type and its list of disks from JSON, asks the server for each disk's permission
 * along the way, and totals the disks' sizes. parse builds every DiskItem first, then the root,
 * and then sets each item's diskRoot to that root, so the items and the root point at each other.
 */
package com.cloud.bean;

import mylib.app.MyLog;
import mylib.utils.YWNetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskRoot extends BaseBean {

    public final String typeid;//": "carddrive",
    public final String letter;//": "SS",
    public final int disktype;//": "0",
    public final String typename;//": "Card Drive",
    public final String fileext;//": "jtd",
    /**
     * Sums of disksize and usersize over all disks, computed once in the constructor; both are 0
     * when disks is null.
     */
    public final long size_all;
    public final long size_user;
    public final DiskItem[] disks;

    private DiskRoot(String typeid, String letter, int disktype, String typename, String fileext,
                     DiskItem[] disks) {
        this.typeid = typeid;
        this.letter = letter;
        this.disktype = disktype;
        this.typename = typename;
        this.fileext = fileext;
        this.disks = disks;
        long s_all = 0, s_user = 0;
        if (disks != null) {
            for (DiskItem di : disks) {
                s_all += di.disksize;
                s_user += di.usersize;
            }
        }
        this.size_all = s_all;
        this.size_user = s_user;
    }

    public static DiskRoot parse(JSONObject json) throws JSONException {
        JSONArray disks = json.optJSONArray("disks");
        DiskItem[] diskItems = null;
        if (disks != null) {
            UserInfo ui = UserInfo.get();
            diskItems = new DiskItem[disks.length()];
            JSONObject jobj;
            for (int i = 0; i < disks.length(); i++) {
                jobj = disks.getJSONObject(i);
                // Stays -1 when the request fails or its reply is not an integer; the error is
                // only logged, and the disk is still parsed with that value.
                int permission = -1;
                try {
                    String diskid = jobj.getString("diskid");
                    // One blocking request per disk, with the user's loginName and the diskid
                    // written into the query text.
                    String re = YWNetworkUtils.doYWHttp("2004", String.format("{loginname: '%s', diskid: '%s'}",
                            ui.loginName, diskid));
                    permission = Integer.valueOf(re);
                } catch (Exception e) {
                    MyLog.LOGE(e);
                }
                diskItems[i] = DiskItem.parse(jobj, permission);
            }
        }
        DiskRoot dr = new DiskRoot(json.getString("typeid"),
                json.getString("letter"),
                json.optInt("disktype", 0),
                json.getString("typename"),
                json.getString("fileext"),
                diskItems);
        // Items are linked to their root only after the root is built, because the constructor
        // needs the finished item array.
        if (diskItems != null) {
            for (DiskItem di : diskItems)
                di.diskRoot = dr;
        }
        return dr;
    }
}
