/*
 * Holds one disk as the server's JSON describes it, with its sizes, its check flag and a
 * permission number that is fetched separately. DiskRoot.parse creates each item and then links it
 * back to its root.
 */
package com.cloud.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskItem extends BaseBean {

    public  final String   diskid;//": "carddrive",
    public  final String   diskname;//": "Card Drive",
    public  final long     disksize;//": "123456456",
    public  final long     usersize;//": "5346",
    public  final boolean  needcheck;//": "1",
    /**
     * The value returned by the separate per-disk request in DiskRoot.parse; it is -1 when that
     * request failed or its reply was not an integer.
     */
    public  final int      permission;
    /**
     * Set after construction by DiskRoot.parse, once the owning root exists; it is null until
     * then.
     */
    public  DiskRoot       diskRoot;	// 磁盘根描述对象


    private DiskItem(String diskid, String diskname, long disksize, long usersize, boolean needcheck,
                     int permission) {
        this.diskid = diskid;
        this.diskname = diskname;
        this.disksize = disksize;
        this.usersize = usersize;
        this.needcheck = needcheck;
        this.permission = permission;
    }


    /**
     * needcheck is true only when the JSON value is the number 1.
     */
    public static DiskItem parse(JSONObject json, int permission) throws JSONException{
        return new DiskItem(
                json.getString("diskid"),
                json.getString("diskname"),
                json.getLong("disksize"),
                json.getLong("usersize"),
                json.getInt("needcheck") == 1,
                permission);
    }
}
