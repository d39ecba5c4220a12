/*
 * Shared read-only view over files and folders for mixed listings.
 */
package bean;

public interface IFileInfo {

	String getName();

	String getId();

	String getDiskId();

	String getParentId();

	long getFileSize();

	String getUserName();

	String getCreateDate();
}
