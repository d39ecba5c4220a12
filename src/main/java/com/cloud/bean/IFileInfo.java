/*
 * Common read-only view of files and folders, letting one listing hold both kinds.
 */
package com.cloud.bean;

public interface IFileInfo {
    public String getName();

    public String getId();

    public String getDiskId();

    public String getParentId();

    public String getUserName();

    public String getCreateDate();

    public long getFileSize();
}
