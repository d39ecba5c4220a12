/*
 * Keeps a queue of file transfers stored in YWDB and works through it on one background thread:
 * downloads fetch a URL over HTTP into a local path, and uploads send a local file to an FTP
 * server and then register it through an HTTP request. The `files` map is rebuilt from the
 * database on each pass of the worker loop in run(), which waits on this object's monitor until a
 * user is logged in, the network is up and entries exist. It then takes the first entry in key
 * order and calls doDownload or doUpload, removing the entry or saving it with a raised error
 * count. download() and upload() add entries to the database and the map, then call notify() to
 * wake the worker. cancel() clears curFile so a running download loop stops. Progress, completion
 * and errors are broadcast through EventHandler, and toasts are posted to the UI handler.
 */
package com.yw.clouddisk;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import bean.FileItem;
import bean.UserInfo;
import bean.YWDB;
import bean.YWFile;
import bean.YWFile.FileOpStatus;

import com.yw.clouddisk.YWEventHandler.YWEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import mylib.app.AndroidApp;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.BadHttpStatusException;
import mylib.utils.NetworkUtils;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.json.JSONObject;

public class YWFileManager implements Runnable {
    /**
     * Base folder on the SD card named after the app's name string, ending with a slash.
     */
    public static final String rootDir = "/sdcard/"+AndroidApp.sInst.getString(R.string.app_name)+"/";
    /**
     * Remote top folder; uploads go into a month subfolder under it, such as file/YYYYMM/.
     */
    public static final String ftpRootDir = "file";
    /**
     * Parses the server time reply in doUpload; its pattern is set in the static block below.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();
    /**
     * run() drops an entry whose error count is above this, so with 1 a download is tried at
     * counts 0 and 1 and dropped at 2; doUpload drops an upload as soon as its count reaches it.
     */
    public static final int MAX_FAILED_COUNT = 1;

    static {
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Entries keyed by file_url (for uploads, the local path); a TreeMap, so iteration follows key
     * string order. It is replaced wholesale by reloadFiles under the instance lock.
     */
    private Map<String, YWFile> files;
    private static YWFileManager sInst;
    /**
     * Download in progress; volatile so that cancel() on another thread setting it to null is seen
     * by doDownload's read loop, which stops once this no longer equals its entry.
     */
    private volatile YWFile curFile = null;

    /**
     * Returns a copy, so callers can iterate while the worker replaces the map.
     */
    public synchronized List<YWFile> getFiles() {
        List<YWFile> f = new LinkedList<YWFile>();
        f.addAll(files.values());
        return f;
    }

    /**
     * Entries with an empty file_url are skipped; when two share a URL, the later one in the
     * database list wins.
     */
    private synchronized void reloadFiles() {
        files = new TreeMap<String, YWFile>();
        List<YWFile> filedb = YWDB.get().getFileList();
        if (filedb != null)
            for (YWFile f : filedb)
                if (!TextUtils.isEmpty(f.file_url))
                    files.put(f.file_url, f);
        EventHandler.notifyEvent(YWEvents.onFileManagerChanged);
    }

    /**
     * Loads the queue before the worker starts, so the first pass of run() has a map to read.
     */
    private YWFileManager() {
        reloadFiles();
        fileThread = new Thread(this, YWFileManager.class.getSimpleName());
        fileThread.start();
    }

    /**
     * The first call builds the instance and so starts the worker thread.
     */
    public static YWFileManager get() {
        if (sInst == null) {
            sInst = new YWFileManager();
        }
        return sInst;
    }

    public YWFile getFile(String url) {
        return files.get(url);
    }

    private Thread fileThread;

    public void run() {
        while (true) {
            try {
                YWFile fi = null;
                // Saved so that a failed attempt restores the pending status and the next pass
                // takes the same branch.
                FileOpStatus last_status = FileOpStatus.pend_downloading;
                synchronized (this) {
                    // 检测用户是否登录，没有则等待。
                    if (UserInfo.get() == null) {
                        try {
                            // Woken by notify() from download() or upload(); continue then
                            // re-checks the login.
                            wait();
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    if (TextUtils.isEmpty(YWNetworkUtils.sftpURL)) {
                        // Fetches the FTP address when it is unset, so that doUpload can read it.
                        YWNetworkUtils.getFTPInfo();
                    }
                    curFile = null;
                    reloadFiles();
                    //无网络或者无下载任务则，一直等待。
                    if (NetworkUtils.getNetworkType() < 0
                            || files == null || files.isEmpty()) {
                        try {
                            // No timeout: the thread sleeps until download() or upload() calls
                            // notify().
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Reloads again because entries may have been written to the database while
                    // waiting.
                    reloadFiles();
                    if (!files.isEmpty()) {
                        Collection<YWFile> uploadingfiles = files.values();
                        fi = uploadingfiles.iterator().next();
                    } else {
                        // no pending tasks
                        continue;
                    }
                }
                last_status = fi.file_status;
                boolean ret = false;
                // Entries over the limit are deleted and reported as success, so they leave the
                // queue.
                if (fi.file_err_cnt > MAX_FAILED_COUNT) {
                    YWDB.get().remove(fi);
                    ret = true;
                } else if (fi.file_status == FileOpStatus.pend_downloading
                        || fi.file_status == FileOpStatus.downloading) {
                    // The in-progress status is set only in memory; it reaches the database only
                    // through save() paths.
                    fi.file_status = FileOpStatus.downloading;
                    ret = doDownload(fi);
                } else if (fi.file_status == FileOpStatus.pend_uploading
                        || fi.file_status == FileOpStatus.uploading) {
                    fi.file_status = FileOpStatus.uploading;
                    ret = doUpload(fi);
                }
                curFile = null;
                // On failure the count rises and the pending status is restored before saving, so
                // the next reload retries the entry.
                if (!ret) {
                    synchronized (this) {
                        fi.file_err_cnt++;
                        fi.file_status = last_status;
                        fi.save();
                    }
                } else {
                    YWDB.get().remove(fi);
                }
                // One-second pause between tasks.
                Thread.sleep(1000);
            } catch (Throwable t) {
                MyLog.LOGW(t);
                try {
                    // After an unexpected error, backs off ten seconds before looping.
                    Thread.sleep(10000);
                } catch (Throwable t2) {
                }
            }
        }
    }

    /**
     * Returns true when the local file is gone, so run() drops the entry. Otherwise it reads the
     * FTP credentials, asks the server for its time ("1005") to name the month folder, stores the
     * file under a random name, and registers it with "3002".
     */
    private boolean doUpload(final YWFile fi) {
        File f = new File(fi.file_local_path);
        if (!f.exists())
            return true;
        final String lname = f.getName();
        InputStream source = null;
        FTPClient ftp = null;
        try {
            if (TextUtils.isEmpty(YWNetworkUtils.sftpURL)) {
                return false;
            }
            String host;
            int port;
            String name, pass;
            try {
                URL u = new URL(YWNetworkUtils.sftpURL);

                host = u.getHost();
                port = u.getPort();
                String userinfo = u.getUserInfo();
                // Splits at the first colon, so a password may itself contain colons: user info
                // "u:a:b" gives name "u" and pass "a:b". With no colon, substring(0, -1) throws
                // and the catch below clears the address.
                int sep = userinfo.indexOf(':');
                name = userinfo.substring(0, sep);
                pass = userinfo.substring(sep + 1);
            } catch (Exception e) {
                // unusable FTP address: drop it so that it is fetched again
                YWNetworkUtils.sftpURL = null;
                return false;
            }
            try {
                String yyyymm = null; // e.g. "201510"
                String dname = null;
                {
                    // The server time is parsed with yyyy-MM-dd HH:mm:ss; year and month become
                    // four digits plus two zero-padded digits, so month 3 becomes "03".
                    String data = YWNetworkUtils.doYWHttp("1005", "{}");
                    Date d = sdf.parse(data);
                    // Date.getYear counts from 1900 and getMonth starts at 0, hence the offsets.
                    int year = d.getYear() + 1900;
                    int month = d.getMonth() + 1;
                    yyyymm = String.format("%4d%02d", year, month);
                    dname = ftpRootDir + "/" + yyyymm + "/";
                }
                source = new FileInputStream(f);
                final long len = f.length();
                EventHandler.notifyEvent(YWEvents.onUploadProgress, fi, 0);
                // A 32-character hex name without dashes, keeping the extension: "photo.jpg"
                // becomes "<uuid>.jpg", while ".bashrc" (dot at 0) or a name without a dot gets
                // none.
                String uuid = UUID.randomUUID().toString()
                        .replace("-", "");
                int index = lname.lastIndexOf('.');
                String remoteName = uuid + (index <= 0 ? "" : lname.substring(index));
                ftp = new FTPClient();
                ftp.setConnectTimeout(10000);
                ftp.setDataTimeout(10000);
                ftp.setDefaultTimeout(10000);
                ftp.setCopyStreamListener(new CopyStreamListener() {
                    @Override
                    public void bytesTransferred(CopyStreamEvent event) {
                    }

                    @Override
                    public void bytesTransferred(long totalBytes, int bytes,
                            long streamSize) {
                        // Percent of the local file length, clamped to 0..100; for example, 512 of
                        // 2048 bytes gives 25. A value of 100 is not sent here; it is sent only
                        // after registration succeeds.
                        int percent = (int) ((totalBytes * 100) / len);
                        percent = percent < 0 ? 0 : percent;
                        percent = percent > 100 ? 100 : percent;
                        if (percent < 100)
                            EventHandler.notifyEvent(
                                    YWEvents.onUploadProgress, fi, percent);
                    }
                });
                ftp.connect(host, port);
                if (!ftp.login(name, pass))
                    throw new IOException(ftp.getReplyString());
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive mode is set after login and before any data transfer.
                ftp.enterLocalPassiveMode();
                // The result is not checked, so a folder that already exists does not stop the
                // upload.
                ftp.makeDirectory(dname);
                ftp.changeWorkingDirectory(dname);
                // A false result becomes an IOException carrying the server reply, which leads
                // into the failure path below.
                if (!ftp.storeFile(remoteName, source))
                    throw new IOException(ftp.getReplyString());
                {
                    JSONObject json = new JSONObject();
                    json.put("loginname", UserInfo.get().loginName);
                    json.put("diskid", fi.diskId);
                    json.put("folderid", fi.folderId);
                    json.put(
                            "filename",
                            Base64.encodeToString(lname.getBytes(),
                                    Base64.DEFAULT).trim());
                    json.put("filetype", "5");
                    // The save path is the month folder plus the uuid, without the extension used
                    // for the stored name.
                    json.put("savepath", yyyymm + "/" + uuid);
                    json.put("filesize", len);
                    json.put("md5",
                            Utils.md5(f));
                    json.put("needcheck", "0");
                    json.put("flag", "1");
                    json.put("equip", "Android");
                    try {
                        YWNetworkUtils.doYWHttp("3002", json.toString());
                    } catch (BadHttpStatusException e) {
                        // A 500 reply counts as registered; any other bad status is rethrown to
                        // the failure path.
                        if (e.mRetCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            throw e;
                        }
                    }
                    TheApp.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.toast(lname
                                    + " "
                                    + TheApp.sInst
                                            .getString(R.string.tip_upload_ok));
                        }
                    });
                    EventHandler.notifyEvent(YWEvents.onUploadProgress, fi,
                            100);
                    // Removed here as well; run() removes it again on the true result.
                    YWDB.get().remove(fi);
                }
                return true;
            } catch (Exception e) {
                Log.e("err:", e.toString());
                TheApp.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toast(lname
                                + " "
                                + TheApp.sInst
                                        .getString(R.string.tip_upload_err));
                    }
                });
                // The error is counted here, and the entry is removed once the count reaches the
                // limit; run() then applies its own failure handling to the false this returns.
                synchronized (this) {
                    fi.file_err_cnt++;
                    if (fi.file_err_cnt >= MAX_FAILED_COUNT) {
                        YWDB.get().remove(fi);
                    } else {
                        fi.save();
                    }
                }
                EventHandler.notifyEvent(YWEvents.onUploadError, fi, e);
                MyLog.LOGW(e);
            }
        } finally {
            // Closes the local stream and ends the FTP session; errors from each call are ignored.
            Utils.close(source);
            if (ftp != null) {
                try {
                    ftp.disconnect();
                } catch (Exception e) {
                }
                try {
                    ftp.abor();
                } catch (Exception e) {
                }
                try {
                    ftp.abort();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Sets curFile so cancel() can stop the loop. A local file whose size equals file_size counts
     * as done; any other existing file is replaced by an empty one before the transfer.
     */
    private boolean doDownload(YWFile fi) {
        String url = fi.file_url;
        String lfile = fi.file_local_path;
        this.curFile = fi;

        File ff = new File(lfile);
        File fdir = ff.getParentFile();
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        if (!fdir.exists()) {
            MyLog.LOGE("不能创建文件夹 " + fdir);
            return false;
        } else if (ff.exists()) {
            long len = ff.length();
            if (len == fi.file_size)
                return true;
            ff.delete();
            try {
                if (!ff.createNewFile())
                    MyLog.LOGE("无法创建新文件！" + lfile);
            } catch (IOException e) {
                return false;
            }
        }
        final File fileTmp = new File(lfile);
        FileOutputStream fos = null;
        HttpURLConnection ht = null;
        InputStream input = null;
        try {
            fos = new FileOutputStream(fileTmp);
            EventHandler.notifyEvent(YWEvents.onDownloadProgress, fi, 0);

            URL u = new URL(url);
            ht = (HttpURLConnection) u.openConnection();
            byte[] buffer = new byte[8192];
            int n, sum = 0;
            ht.connect();
            int ret = ht.getResponseCode();
            if (ret != HttpURLConnection.HTTP_OK) {
                throw new BadHttpStatusException(ret);
            }
            input = ht.getInputStream();
            // The content length is -1 when the server does not send one; the code then falls back
            // to available() and finally to 1, so the division never uses zero.
            int len = ht.getContentLength();
            if (len <= 0) {
                len = input.available();
                if (len <= 0) {
                    len = 1;
                }
            }
            int progress = 0;
            // Ends at end of stream (read returns -1) or as soon as cancel() changes curFile.
            while ((n = input.read(buffer)) > 0 && this.curFile == fi) {
                sum += n;
                fos.write(buffer, 0, n);
                // The long multiply avoids int overflow: 30,000,000 bytes times 100 is above the
                // int maximum.
                int progressNew = (int) (sum * 100L / len);
                progressNew = progressNew < 0 ? 0 : progressNew;
                // Capped at 99 so that 100 is sent only after the loop completes; with the
                // fallback length 1, the first 8192 bytes already give 99.
                progressNew = progressNew > 100 ? 99 : progressNew;
                // Notifies only when the whole percentage changes, not on every buffer.
                if (progressNew != progress) {
                    EventHandler.notifyEvent(YWEvents.onDownloadProgress, fi,
                            progressNew);
                    progress = progressNew;
                }
            }
            // On cancel the partial file is deleted and an error event with a null cause is sent;
            // true is still returned, so run() removes the entry.
            if (this.curFile != fi) {
                // cancelled while downloading
                fileTmp.delete();
                EventHandler.notifyEvent(YWEvents.onDownloadError, fi, null);
            } else {
                EventHandler.notifyEvent(YWEvents.onDownloadProgress, fi, 100);
                TheApp.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toast(fileTmp.getName()
                                + " "
                                + TheApp.sInst
                                        .getString(R.string.tip_download_ok));
                    }
                });
            }
            return true;
        } catch (Throwable t) {
            // The partial file is deleted and the entry is saved; run() then raises its error
            // count.
            EventHandler.notifyEvent(YWEvents.onDownloadError, fi, t);
            // The failure is counted by run().
            synchronized (this) {
                fileTmp.delete();
                fi.save();
            }
            MyLog.LOGW(t);
        } finally {
            Utils.close(fos);
            Utils.close(input);
        }
        return false;
    }

    /**
     * Queues a pending download built from the FileItem. notify() runs even when file is null,
     * which just wakes the worker for another pass.
     */
    public void download(FileItem file) {
        if (file != null) {
            YWFile fi = new YWFile();
            fi.file_local_path = file.getLocalPath();
            fi.file_url = file.fileurl;
            fi.file_err_cnt = 0;
            fi.file_change_time = System.currentTimeMillis();
            fi.file_status = FileOpStatus.pend_downloading;
            fi.file_size = file.filesize;
            YWDB.get().addNew(fi);
            synchronized (this) {
                files.put(fi.file_url, fi);
            }
            EventHandler.notifyEvent(YWEvents.onFileManagerChanged);
        }
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Clearing curFile makes a running doDownload leave its read loop; the database removal drops
     * the entry from the map at the next reloadFiles.
     */
    public void cancel(YWFile src) {
        synchronized (this) {
            if (curFile != null && src.file_url.equals(curFile.file_url)) {
                curFile = null;
            }
            YWDB.get().remove(src);
        }
    }

    /**
     * Skips an empty path, a path already queued, a missing file, or one the database reports as
     * uploading. file_url is set to the local path so that the map key matches what reloadFiles
     * uses.
     */
    public void upload(YWFile fi) {
        String lfile = fi != null ? fi.file_local_path : null;
        // key under which the file is queued; cleared when it is skipped
        String key = lfile;

        try {
            if (TextUtils.isEmpty(lfile) || files.containsKey(lfile)
                    || !new File(lfile).exists()
                    || YWDB.get().isUploading(lfile)) {
                // A cleared key keeps the finally block from adding a skipped file to the map.
                key = null;
                return;
            }
            fi.file_err_cnt = 0;
            fi.file_change_time = System.currentTimeMillis();
            fi.file_status = FileOpStatus.pend_uploading;
            fi.file_url = fi.file_local_path;
            YWDB.get().addNew(fi);
            EventHandler.notifyEvent(YWEvents.onFileManagerChanged);
        } finally {
            // Runs on every path, so the worker is always woken, even when nothing was queued.
            synchronized (this) {
                if (fi != null && !TextUtils.isEmpty(key)) {
                    files.put(key, fi);
                }
                notify();
            }
        }
    }

}
