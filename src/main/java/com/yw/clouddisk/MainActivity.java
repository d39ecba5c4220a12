/*
 * Hosts the app's page stack, a MainPV, under a title bar with a back icon and a menu icon. When a
 * user is stored but YWNetworkUtils.tsInfo is missing, onCreate fetches that info in the
 * background before choosing the first page. onCreate also checks for a newer build and asks for
 * storage permissions. The menu icon opens a list that pushes the file manager or settings page or
 * starts an upload. The upload's picker result returns through onActivityResult and is handed to
 * YWFileManager. Going back pops the stack and refreshes the root disk page when it is on top
 * again.
 */
package com.yw.clouddisk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bean.UserInfo;
import bean.YWFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.ui.AbstractPageView;
import mylib.ui.PageViewContainer;
import mylib.utils.AbstractAdapter;
import mylib.utils.NetworkUtils;
import mylib.utils.Utils;
import mylib.utils.YWNetworkUtils;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    MainPV mainPV;
    /**
     * Returns the page stack built in onCreate to the BaseActivity hook that asks for it.
     */
    @Override
    protected PageViewContainer getPVC() {
        return mainPV;
    }
    ImageView iv_left, iv_right;
    private TextView tv_title;
    private View title_container;

    /**
     * MainPV calls this after every stack change. The back icon shows only when a page lies below
     * the current one (count above 1), and the menu icon is hidden on the settings page.
     */
    void updateBackIcon() {
        if (mainPV.getViewCount() > 1) {
            iv_left.setVisibility(View.VISIBLE);
        } else {
            iv_left.setVisibility(View.INVISIBLE);
        }

        AbstractPageView v = mainPV.getCurrentPage();
        if (v != null && v instanceof PageViewSetting) {
            iv_right.setVisibility(View.INVISIBLE);
        } else {
            iv_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden title bar takes no layout space.
     */
    void showTitle(boolean show){
        title_container.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Replaces the activity's own listener set in onCreate, so after this call onClick no longer
     * receives taps on iv_right.
     */
    public void setRightImage(int resid, View.OnClickListener listener) {
        iv_right.setImageResource(resid);
        iv_right.setOnClickListener(listener);
    }

    /**
     * Overload for plain strings, used by pages such as PageViewDetail to show a file name.
     */
    public void setTitle(String s) {
        tv_title.setText(s);
    }

    @Override
    public void setTitle(@StringRes int resId) {
        tv_title.setText(resId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls hideProgress so a loading indicator from the tsInfo request does not stay up after
        // the activity is destroyed.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created on first use and then reused, so the identity checks against getCurrentPage in
     * doBackPressed and onClick can find it.
     */
    PageViewRootDisk pageViewRootDisk = null;
    /**
     * When true, the title back icon calls pageViewRootDisk.back() instead of popping the stack.
     */
    private boolean bPageViewRootDisk = false;

    public void setPageViewRootDisk(boolean b) {
        bPageViewRootDisk = b;
    }

    /**
     * clearAndPush empties the stack first, so the root disk page becomes the only page.
     */
    public void showPageViewRootDisk() {
        if (pageViewRootDisk == null) {
            pageViewRootDisk = new PageViewRootDisk();
        }
        mainPV.clearAndPush(pageViewRootDisk);
    }

    /**
     * Chooses the first page. A stored user that passes valid() gets the root disk page. Otherwise
     * the stored user is removed and the login page replaces the stack.
     */
    private void init() {
        UserInfo ui = UserInfo.get();
        boolean login = ui != null && ui.valid();
        if (login) {
            showPageViewRootDisk();
        } else {
            UserInfo.remove();
            mainPV.clearAndPush(new PageViewLogin());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Logs a fresh exception after finishing, so the log's stack trace shows which call path
        // closed the activity.
        MyLog.LOGW(new Exception());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        title_container=findViewById(R.id.title_container);
        mainPV = (MainPV) findViewById(R.id.main_content);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);

        UserInfo ui = UserInfo.get();
        // Only presence is checked here; init later also requires valid().
        boolean login = ui != null;

        // With a stored user and no tsInfo, the first page waits for the fetch. Without a stored
        // user, init runs at once and shows the login page.
        if (login && YWNetworkUtils.tsInfo == null) {
            showProgress(R.string.loading, false);
            //get ts info
            TheApp.sInst.post(new BackFrontTask() {

                @Override
                public void runFront() {
                    // Runs after runBack. The progress is hidden before the isFinishing check, so
                    // it also goes away when the activity is closing.
                    hideProgress();
                    if (isFinishing()) {
                        return;
                    }
                    // If tsInfo is still null after runBack, no page is shown: a toast appears,
                    // the stored user is removed and the activity finishes.
                    if (YWNetworkUtils.tsInfo == null) {
                        Utils.toast(R.string.tip_no_tsinfo);
                        UserInfo.remove();
                        MainActivity.this.finish();
                    } else {
                        init();
                    }
                }

                @Override
                public void runBack() {
                    try {
                        YWNetworkUtils.getTSInfo();
                    } catch (IOException ex) {
                        // The error is only logged; runFront then finds tsInfo still null.
                        MyLog.LOGE(ex);
                    }
                }
            });
        } else {
            init();
        }

        //检查更新
        TheApp.sInst.post(new BackFrontTask() {
            // Set by runBack and read by runFront. It stays null unless a newer version was found.
            String newVersionURL = null;

            @Override
            public void runFront() {
                if (isFinishing()) {
                    return;
                }
                // Null or empty means there is no update or the check failed, so no dialog
                // appears.
                if (TextUtils.isEmpty(newVersionURL)) {
                    return;
                }

                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(R.string.app_name);
                b.setMessage(R.string.tip_upgrade);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            //启动下载
                            try {
                                // Opens the download address in whatever app handles ACTION_VIEW.
                                // Any failure, such as no matching app, is swallowed.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(newVersionURL);
                                intent.setData(content_url);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // A null listener means cancel only closes the dialog.
                b.setNegativeButton(android.R.string.cancel, null);
                b.show();
            }

            @Override
            public void runBack() {
                // The reply must be JSON with max_version and download_url. For example,
                // max_version 12 against an installed versionCode of 10 stores the URL, while 10
                // or less leaves it null. Any network, parse or lookup error is ignored, so no
                // dialog is shown.
                try {
                    String s = NetworkUtils.doHttp("https://www.updates.example/android/new_version_apk");
                    JSONObject json = new JSONObject(s);
                    int new_version = json.getInt("max_version");
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int cur_ver = info.versionCode;
                    if (new_version > cur_ver) {
                        newVersionURL = json.getString("download_url");
                        return;
                    }
                } catch (Exception e) {
                }
            }
        });

        //permission request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only the storage permissions not yet granted; nothing is requested when
            // both are held.
            ArrayList<String> pms = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (pms.size() != 0) {
                requestPermissionsForM(pms);
            }
        }
    }

    /**
     * The repeated SDK check keeps the API 23 requestPermissions call guarded on its own. Request
     * code 1 is not read back anywhere.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsForM(ArrayList<String> pms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(pms.toArray(new String[pms.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are only passed to the base class; a denial gets no handling here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean doBackPressed() {
        // If the stack cannot go back, the base activity's back handling decides. Otherwise the
        // root disk page is told to refresh if it is now on top.
        if (!mainPV.doBackPressed()) {
            return super.doBackPressed();
        }
        if (mainPV.getCurrentPage() == pageViewRootDisk) pageViewRootDisk.toUpdate();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == iv_left) {
            // Set through setPageViewRootDisk; when set, the root disk page handles its own back
            // step.
            if (bPageViewRootDisk) {
                pageViewRootDisk.back();
            } else {
                mainPV.pop();
                // Refreshes the root disk page when popping brings it back to the top, the same as
                // doBackPressed.
                if (mainPV.getCurrentPage() == pageViewRootDisk) pageViewRootDisk.toUpdate();
            }
        } else if (v == iv_right) {
            final AbstractPageView cur = mainPV.getCurrentPage();
            if (cur == null) {
                return;
            }

            // Entries are string resource ids that serve both as labels and as the action keys in
            // onItemClick. For example, a folder page gets upload, file manager and settings,
            // while the file manager page gets only settings.
            List<Integer> datas = new LinkedList<>();

            //add menu
            if (cur instanceof PageViewFolder) {
                datas.add(R.string.title_upload);
            }
            if (!(cur instanceof PageViewFileManager)) {
                datas.add(R.string.title_file_manager);
            }
            if (!(cur instanceof PageViewSetting)) {
                datas.add(R.string.setting);
            }
            // With nothing to offer, no dialog is shown.
            if (datas.size() == 0) {
                return;
            }

            final Dialog d = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            ListView lv = new ListView(this);
            final AbstractAdapter<Integer> adapter = new AbstractAdapter<Integer>() {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    int id = getItem(position);
                    // Reuses a recycled row when one is passed in; the row's TextView shows the
                    // string for the resource id.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_menu, null);
                    }
                    TextView tv = (TextView) convertView.findViewById(R.id.root_view);
                    tv.setText(id);
                    return convertView;
                }
            };

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int v = adapter.getItem(position);
                    // Dismissed before acting, so the picker or the new page is not covered by the
                    // menu.
                    d.dismiss();
                    if (R.string.title_upload == v) {
                        doUpload();
                    } else if (R.string.title_file_manager == v) {
                        mainPV.push(new PageViewFileManager());
                    } else if (R.string.setting == v) {
                        mainPV.push(new PageViewSetting());
                    }
                }
            });

            adapter.setData(datas);
            lv.setAdapter(adapter);
            d.setContentView(lv);
            d.show();
        }
    }

    /**
     * Shared by all four pickers, so onActivityResult handles their results the same way.
     */
    public static final int RQCODE_SELECT_UPLOAD_FILE = 2;

    private void doUpload() {
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.upload_dialog);
        // Images and videos go through ACTION_PICK, documents through the app's
        // SelectFileActivity, and audio through ACTION_GET_CONTENT limited to openable content.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                int id = v.getId();
                if (R.id.tv_up_img == id) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                } else if (R.id.tv_up_video == id) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                } else if (R.id.tv_up_doc == id) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setClass(MainActivity.this, SelectFileActivity.class);
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                } else if (R.id.tv_up_music == id) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/*");
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                }
            }
        };
        // Each id must exist in upload_dialog, or findViewById returns null and setting the
        // listener throws.
        int[] ids = {R.id.tv_up_doc, R.id.tv_up_img, R.id.tv_up_music, R.id.tv_up_video};
        for (int id : ids) {
            d.findViewById(id).setOnClickListener(listener);
        }
        d.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Proceeds only when the current page is a folder, since the target disk and folder come
        // from that page; a result on any other page is dropped.
        if (requestCode == RQCODE_SELECT_UPLOAD_FILE) {
            if (resultCode == RESULT_OK) {
                AbstractPageView cur = mainPV.getCurrentPage();
                if (cur != null && cur instanceof PageViewFolder) {
                    YWFile ywFile = new YWFile();
                    PageViewFolder pf = (PageViewFolder) cur;
                    ywFile.diskId = pf.diskid;
                    // The folder page's parentid becomes the upload's folderId.
                    ywFile.folderId = pf.parentid;

                    String uri = data.getDataString();
                    String path = uri.startsWith("file://") ? data.getData().getPath() : uri;
                    if (new File(path).exists()) {
                        // The decoded path is stored here, so names outside ASCII are found too.
                        ywFile.file_local_path = path;
                    } else {
                        // Asks the provider for the DATA column, the file's path on disk. A
                        // missing row, a null path or any cursor error ends the upload silently.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        @SuppressWarnings("deprecation")
                        Cursor actualImageCursor = managedQuery(data.getData(), proj, null, null, null);
                        String file_path;
                        try {
                            actualImageCursor.moveToFirst();
                            file_path = actualImageCursor.getString(0);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                actualImageCursor.close();
                            }
                            if (file_path == null) {
                                return;
                            }
                        } catch (Exception e) {
                            MyLog.LOGW(e);
                            return;
                        }
                        ywFile.file_local_path = file_path;
                    }

                    if (ywFile.file_local_path.startsWith("file://")) {
                        ywFile.file_local_path = ywFile.file_local_path.substring(7);
                    }
                    // Queues the upload with YWFileManager, then opens the file manager page.
                    YWFileManager.get().upload(ywFile);
                    mainPV.push(new PageViewFileManager());
                }
            }
        }
    }
}
