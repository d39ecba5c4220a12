/*
 * Static helpers that derive file names, extensions, directory parts and readable sizes from path
 * strings, and pick drawable resources for a file or a disk. Icons are chosen first by lower-cased
 * extension, then by a numeric type code given as a string, with the unknown icon when neither
 * matches.
 */
package com.cloud.common;

import com.yw.clouddisk.R;

public class FileUtils {
		
	public static boolean isImage(String filename) {
		// Case-insensitive, and only these three extensions count: "photo.JPEG" gives false.
		String strExt = getFileExt(filename).toLowerCase();
		return ("jpg".equals(strExt) || "png".equals(strExt) || "gif".equals(strExt));
	}
	public static String getFileExt(String fileName) {
		// Takes the text after the last dot: "a.tar.gz" gives "gz", ".profile" gives "profile",
		// and no dot gives "".
		int nIndex = fileName.lastIndexOf(".");
		if (nIndex >= 0) {
			return fileName.substring(nIndex+1);
		}
		return "";
	}
	public static String extractFileName(String filePath) {
		int nIndex = filePath.lastIndexOf("/");
		// "a/b/c.txt" gives "c.txt"; a string without a slash comes back whole.
		if (nIndex >= 0) {
			return filePath.substring(nIndex+1);
		}		
		return filePath;
	}
	
	public static String extractFileDir(String filePath) {
		int nIndex = filePath.lastIndexOf("/");
		// The index must be above zero, so "a/b/c" gives "a/b", while "/c" and "c" both give "".
		if (nIndex > 0) {
			return filePath.substring(0, nIndex);
		}
		return "";
	}
	
	public static String getFileSizeMsg(long nFileSize) {
		String strEnd = "B";
		long nSize = nFileSize;
		// Integer division truncates and units stop at MB: 1536 gives "1KB", 5000000 gives "4MB",
		// and 3 GB gives "3072MB".
		if (nSize >= 1024) {
			nSize /= 1024;
			strEnd = "KB";
		}
		if (nSize >= 1024) {
			nSize /= 1024;
			strEnd = "MB";
		}
		return String.valueOf(nSize) + strEnd;
	}
	
	public static int getFileIconByType(String fileType)	{
		int nResId = R.drawable.unknown;
		// Codes "1" to "4" map to the picture, video, music and document icons; anything else
		// keeps the unknown icon.
		if (!fileType.equals("")){
			if (fileType.equals("1")){
				nResId = R.drawable.pic;
			}else if(fileType.equals("2")){
				nResId = R.drawable.video;
			}else if(fileType.equals("3")){
				nResId = R.drawable.music;
			}else if(fileType.equals("4")){
				nResId = R.drawable.doc;
			}
		}
		return nResId;
	}
	
	public static int getFileIconRes(String fileext, String fileType) {
		int nResId = R.drawable.unknown;
		// An extension with no match below, empty or not, ends at the type-code lookup.
		if (fileext == "") {
			nResId = getFileIconByType(fileType);
		} else {
			// Matching ignores case, so "MP3" and "mp3" give the same icon, while "jpg" and "jpeg"
			// map to different drawables.
			String exttype = fileext.toLowerCase();
			if (exttype.equals("3gp")) {
				nResId = R.drawable._3gp;
			} else if(exttype.equals("7z")) {
				nResId = R.drawable._7z;
			} else if(exttype.equals("apk")) {
				nResId = R.drawable.apk;
			} else if(exttype.equals("asf")) {
				nResId = R.drawable.asf;
			} else if(exttype.equals("asp")) {
				nResId = R.drawable.asp;
			} else if(exttype.equals("asx")) {
				nResId = R.drawable.asx;
			} else if(exttype.equals("avi")) {
				nResId = R.drawable.avi;
			} else if(exttype.equals("axpx")) {
				nResId = R.drawable.axpx;
			} else if(exttype.equals("bmp")) {
				nResId = R.drawable.bmp;
			} else if(exttype.equals("css")) {
				nResId = R.drawable.css;
			} else if(exttype.equals("cvs")) {
				nResId = R.drawable.cvs;
			} else if(exttype.equals("dat")) {
				nResId = R.drawable.dat;
			} else if(exttype.equals("doc")) {
				nResId = R.drawable.doc;
			} else if(exttype.equals("docx")) {
				nResId = R.drawable.docx;
			} else if(exttype.equals("email")) {
				nResId = R.drawable.email;
			} else if(exttype.equals("eps")) {
				nResId = R.drawable.eps;
			} else if(exttype.equals("epub")) {
				nResId = R.drawable.epub;
			} else if(exttype.equals("exe")) {
				nResId = R.drawable.exe;
			} else if(exttype.equals("f4v")) {
				nResId = R.drawable.f4v;
			} else if(exttype.equals("fla")) {
				nResId = R.drawable.fla;
			} else if(exttype.equals("flv")) {
				nResId = R.drawable.flv;
			} else if(exttype.equals("gif")) {
				nResId = R.drawable.gif;
			} else if(exttype.equals("gz")) {
				nResId = R.drawable.gz;
			} else if(exttype.equals("gzip")) {
				nResId = R.drawable.gzip;
			} else if(exttype.equals("html")) {
				nResId = R.drawable.html;
			} else if(exttype.equals("iso")) {
				nResId = R.drawable.iso;
			} else if(exttype.equals("jpeg")) {
				nResId = R.drawable.jpeg;
			} else if(exttype.equals("jpg")) {
				nResId = R.drawable.jpg;
			} else if(exttype.equals("js")) {
				nResId = R.drawable.js;
			} else if(exttype.equals("jsp")) {
				nResId = R.drawable.jsp;
			} else if(exttype.equals("mdb")) {
				nResId = R.drawable.mdb;
			} else if(exttype.equals("mkv")) {
				nResId = R.drawable.mkv;
			} else if(exttype.equals("mov")) {
				nResId = R.drawable.mov;
			} else if(exttype.equals("mp3")) {
				nResId = R.drawable.mp3;
			} else if(exttype.equals("mp4")) {
				nResId = R.drawable.mp4;
			} else if(exttype.equals("pdf")) {
				nResId = R.drawable.pdf;
			} else if(exttype.equals("php")) {
				nResId = R.drawable.php;
			} else if(exttype.equals("png")) {
				nResId = R.drawable.png;
			} else if(exttype.equals("ppt")) {
				nResId = R.drawable.ppt;
			} else if(exttype.equals("pptx")) {
				nResId = R.drawable.pptx;
			} else if(exttype.equals("psd")) {
				nResId = R.drawable.psd;
			} else if(exttype.equals("rar")) {
				nResId = R.drawable.rar;
			} else if(exttype.equals("reg")) {
				nResId = R.drawable.reg;
			} else if(exttype.equals("rm")) {
				nResId = R.drawable.rm;
			} else if(exttype.equals("rmvb")) {
				nResId = R.drawable.rmvb;
			} else if(exttype.equals("swf")) {
				nResId = R.drawable.swf;
			} else if(exttype.equals("tar")) {
				nResId = R.drawable.tar;
			} else if(exttype.equals("ttf")) {
				nResId = R.drawable.ttf;
			} else if(exttype.equals("txt")) {
				nResId = R.drawable.txt;
			} else if(exttype.equals("vob")) {
				nResId = R.drawable.vob;
			} else if(exttype.equals("wmp")) {
				nResId = R.drawable.wmp;
			} else if(exttype.equals("wmv")) {
				nResId = R.drawable.wmv;
			} else if(exttype.equals("wps")) {
				nResId = R.drawable.wps;
			} else if(exttype.equals("xls")) {
				nResId = R.drawable.xls;
			} else if(exttype.equals("xlsx")) {
				nResId = R.drawable.xlsx;
			} else if(exttype.equals("zip")) {
				nResId = R.drawable.zip;
			} else {
				// For example, extension "xyz" with type "2" gives the video icon.
				nResId = getFileIconByType(fileType);
			}
		}
		
		return nResId;
	}
	
	public static int getDiskIconRes(String diskType) {
		int nResId = R.drawable.disk_user;
		// "0" and "3" both give the user disk icon, "1" and "2" the share and temp icons, and any
		// other code the plain disk icon.
		if (!diskType.equals("0")){
			if (diskType.equals("1")){
				nResId = R.drawable.disk_share;
			}else if(diskType.equals("2")){
				nResId = R.drawable.disk_temp;
			}else if(diskType.equals("3")){
				nResId = R.drawable.disk_user;
			} else {
				nResId = R.drawable.disk;
			}
		}
		return nResId;
	}
}
