/*
 * Wraps one Apache Commons Net FTPClient session, which the constructor connects and logs in, for
 * uploading a stream into a server directory and deleting files there. Each operation first checks
 * mReady, which becomes true only after login, binary and passive setup, and a positive reply.
 * Failures keep the server's reply in mReplyCode and mReplyString for getReplyString. uploadFile
 * posts progress messages to the given Handler and leaves an uppercase hex MD5 of the sent bytes
 * in mFileMd5. terminate, called from another thread, makes the upload stop and delete the partial
 * file, and close ends the session.
 */
package com.cloud.common;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtils {
	
	private FTPClient mFtp;
	private boolean mReady = false;
	private int mReplyCode;
	private String mReplyString;
	private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    }; 
	
	/**
	 * One size serves both as the client's buffer and as the upload read buffer.
	 */
	private static final int BUF_SIZE = 65535; 
	public static final int MESSAGE_PROGRESS = 1;
	public static final int MESSAGE_END = 0;
	private Handler mHandler;
	public String mFileMd5;
	/**
	 * Volatile so that a terminate call on another thread is seen by the upload loop; once set, it
	 * stays set for this instance.
	 */
	private volatile boolean mTerminated = false;
	
	public FTPUtils(String host, int port, String user, String pwd, Handler handler) {
		
		mFtp = new FTPClient();
		try {
			mFtp.connect(host, port);
			if (!mFtp.login(user, pwd)) {
	            return;
	         }
			
			mFtp.setBufferSize(BUF_SIZE);
			mFtp.setFileType(FTP.BINARY_FILE_TYPE);
			mFtp.enterLocalPassiveMode();
			
			mReplyCode = mFtp.getReplyCode();
			// Checks the reply to the file type change; on failure the reply text is kept, the
			// connection is dropped and mReady stays false.
			if (!FTPReply.isPositiveCompletion(mReplyCode)) {
				mReplyString = mFtp.getReplyString();
				mFtp.disconnect();
				return;
			}
			mReady = true;
			
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mHandler = handler;
	}
	
	public static boolean canConnect(String host, int port) {
		
		boolean ret = false;
		FTPClient ftp = new FTPClient();
		try {
			// Limits the connect to two seconds; no login is tried, so this only proves a control
			// connection opens.
			ftp.setConnectTimeout(2000);
			ftp.connect(host, port);
			ftp.disconnect();
			ret = true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String toHexString(byte[] b) { 
        StringBuilder sb = new StringBuilder(b.length * 2); 
        for (int i = 0; i < b.length; i++) { 
            // Masking before the shift keeps the sign bits of a negative byte out: -1 (0xFF) gives
            // indexes 15 and 15, so "FF", and 0x3C gives "3C".
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]); 
            sb.append(HEX_DIGITS[b[i] & 0x0f]); 
        } 
        return sb.toString(); 
    }
	
	public boolean uploadFile(String pathname, String filename, InputStream input){
		boolean ret = false;
		if (!mReady) return ret;
		
		try {
			// An empty pathname means the server root.
			if (pathname.equals("")) pathname = "/";
			if (!mFtp.changeWorkingDirectory(pathname)) return ret;
			
			mFileMd5 = "";
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Appends to any existing file of that name rather than replacing it.
			OutputStream output = mFtp.appendFileStream(filename);
			// null when the server refuses the data transfer
			if (output == null) {
				mReplyCode = mFtp.getReplyCode();
				mReplyString = mFtp.getReplyString();
				return ret;
			}
			
			byte[] bytes = new byte[BUF_SIZE];
			int progress = 0;
			int readbytes = 0;
			int count = 0;
			int movecount = 0;
			// Progress counts units of movecount bytes: with 9500 bytes available at the start,
			// movecount is 100 and progress climbs to 95; under 95 bytes gives one-byte units.
			movecount = input.available()/95;
		    if (movecount == 0) movecount = 1;
		    
			while((count = input.read(bytes)) != -1) {
				if (mTerminated) break;
				
				output.write(bytes, 0, count);
				readbytes += count;

				// A message goes out only when the unit count changes, not on every read.
				if ((readbytes/movecount) != progress) {
					progress = readbytes/movecount;
   					Message msg = mHandler.obtainMessage();
   					msg.what = MESSAGE_PROGRESS;
   					msg.getData().putInt("progress", progress);
   					msg.sendToTarget();
				}
				// The digest covers exactly the bytes written.
				md5.update(bytes, 0, count);
			}
			
			output.flush();
			output.close();
			input.close();
			
			if (mTerminated) {
				ret = false;
				// The transfer's final reply must be read before the next command, here the delete
				// of the partial upload.
				mFtp.completePendingCommand();
				deleteFile(pathname, filename);
				mReplyString = "userstop";
			} else {
				// After the data stream is closed, this reads the server's final transfer reply;
				// only a positive reply sets the MD5.
				ret = mFtp.completePendingCommand();
				if (!ret) {
					mReplyCode = mFtp.getReplyCode();
					mReplyString = mFtp.getReplyString();
				} else {
					mFileMd5 = toHexString(md5.digest());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public void terminate() {
		mTerminated = true;
	}
	
	public boolean deleteFile(String pathname, String filename) {
		boolean ret = false;
		if (!mReady) return ret;
		
		try {
			if (pathname.equals("")) pathname = "/";
			if (!mFtp.changeWorkingDirectory(pathname)) return ret;
			
			ret = mFtp.deleteFile(filename);
			if (!ret) {
				mReplyCode = mFtp.getReplyCode();
				mReplyString = mFtp.getReplyString();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Logs out of a ready session; one that never got ready is only disconnected.
	 */
	public void close() {
		if (mReady) {
			try {
				mFtp.logout();
				if (mFtp.isConnected()) {
					mFtp.disconnect();
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
			mReady = false;
		} else if (mFtp.isConnected()) {
			try {
				mFtp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getReplyString() {
		return mReplyString;
	}
}
