/*
 * Keeps the logged-in user's details as one cached instance. It is loaded from the stored
 * "userinfo" object on the first get, written by save and dropped by remove.
 */
package com.cloud.bean;

import mylib.utils.FileUtils;

public class UserInfo extends BaseBean {

    public static final String sFile = "userinfo";
    private static UserInfo sInst;

    public String token;
    public String userid;
    public String password;
    public String config;
    public String userName;
    public String loginName;


    /**
     * Not synchronized. The first call reads the stored object, and later calls reuse it once it
     * is non-null.
     */
    public static UserInfo get() {
        if (sInst == null) {
            sInst = (UserInfo) FileUtils.getObject(sFile, UserInfo.class);
        }
        return sInst;
    }

    public boolean valid() {
        return true;
    }

    /**
     * Also clears the cache, so the next get reads storage again.
     */
    public static void remove(){
        FileUtils.removeObjcect(sFile);
        sInst = null;
    }

    public void save() {
        FileUtils.saveObject(sFile, this);
    }

}
