/*
 * Hosts the app's single page stack and its title bar. On creation it chooses between the disk
 * root page and the login page, and when a user is stored it first fetches server info in the
 * background. In parallel it asks an update endpoint whether a newer build exists. The left title
 * icon pops the stack, and the right icon opens a menu whose entries depend on the top page.
 * Uploads start in a picker dialog and finish in onActivityResult, which needs a folder page on
 * top to know the destination before it hands the file to YWFileManager.
 */
package com.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.yw.clouddisk.R;
import com.yw.clouddisk.TheApp;
import com.yw.clouddisk.YWFileManager;

import java.io.File;
import java.io.IOException;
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
    /**
     * Request code shared by every picker launched from doUpload; onActivityResult ignores results
     * that carry any other code.
     */
    public final static int RQCODE_SELECT_UPLOAD_FILE = 2;
    MainPV mainPV;
    ImageView iv_left, iv_right;
    private View title_container;
    private TextView tv_title;

    @Override
    protected PageViewContainer getPVC() {
        return mainPV;
    }

    /**
     * The back arrow shows only when a page sits below the current one. The menu icon is hidden
     * while the settings page is on top. INVISIBLE keeps the icons' space, so the title bar layout
     * does not shift.
     */
    void updateBackIcon() {
        if (mainPV.getViewCount() > 1)
            iv_left.setVisibility(View.VISIBLE);
        else
            iv_left.setVisibility(View.INVISIBLE);
        AbstractPageView pv = mainPV.getCurrentPage();
        if (pv != null && pv instanceof PageViewSetting)
            iv_right.setVisibility(View.INVISIBLE);
        else
            iv_right.setVisibility(View.VISIBLE);
    }

    void showTitle(boolean show) {
        title_container.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightImage(int res, View.OnClickListener click) {
        iv_right.setImageResource(res);
        iv_right.setOnClickListener(click);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    @Override
    public void setTitle(int title) {
        tv_title.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still open if the activity is destroyed while the
        // server info task runs.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        // A stored user that fails valid() is deleted before the login page shows; clearAndPush
        // replaces whatever pages were on the stack.
        UserInfo ui = UserInfo.get();
        if (ui != null && ui.valid())
            mainPV.clearAndPush(new PageViewRootDisk());
        else {
            UserInfo.remove();
            mainPV.clearAndPush(new PageViewLogin());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The Exception is never thrown; it only carries a stack trace that shows which code
        // called finish.
        MyLog.LOGW(new Exception());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_cloud);
        title_container = findViewById(R.id.title_container);
        mainPV = (MainPV) findViewById(R.id.main_content);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Only a stored user needs the server info; without one, init goes straight to the login
        // page.
        boolean logedin = UserInfo.get() != null;
        if (logedin && YWNetworkUtils.tsInfo == null) {
            showProgress(R.string.loading, false);
            TheApp.sInst.post(new BackFrontTask() {
                @Override
                public void runFront() {
                    hideProgress();
                    // The task can complete after the activity started finishing, and in that case
                    // its pages are left alone.
                    if (isFinishing())
                        return;
                    // A null value here means the background fetch failed; dropping the stored
                    // user makes the next launch show the login page.
                    if (YWNetworkUtils.tsInfo == null) {
                        Utils.toast(R.string.tip_no_tsinfo);
                        UserInfo.remove();
                        finish();
                    } else
                        init();
                }

                @Override
                public void runBack() {
                    try {
                        // Runs off the UI thread; on IOException the failure is only logged, and
                        // runFront judges success solely by whether tsInfo got set.
                        YWNetworkUtils.getTSInfo();
                    } catch (IOException e) {
                        MyLog.LOGE(e);
                    }
                }
            });
        } else
            init();
        // The update check runs whatever the login state, alongside the steps above.
        TheApp.sInst.post(new BackFrontTask() {
            // Written by runBack and read by runFront; it stays null unless a newer build was
            // found.
            String newVersionURL = null;

            @Override
            public void runFront() {
                if (isFinishing())
                    return;
                if (!TextUtils.isEmpty(newVersionURL)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                    b.setTitle(R.string.app_name);
                    b.setMessage(R.string.tip_upgrade);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(newVersionURL));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } catch (Exception e) {

                                }
                            }
                        }
                    };
                    b.setPositiveButton(android.R.string.ok, clickListener);
                    // Cancel only closes the dialog, so it needs no listener.
                    b.setNegativeButton(android.R.string.cancel, null);
                    b.show();
                }
            }

            @Override
            public void runBack() {
                try {
                    String url = "https://updates.example/android/new_version_apk";
                    // Expects a JSON object with max_version and download_url. A network, parse or
                    // missing-key failure is caught and leaves newVersionURL null, so no dialog
                    // appears.
                    String data = NetworkUtils.doHttp(url);
                    JSONObject json = new JSONObject(data);
                    int maxv = json.getInt("max_version");
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Example: a server max_version of 12 against an installed versionCode of 10
                    // stores the URL; 10 or lower keeps it null.
                    if (maxv > pi.versionCode)
                        newVersionURL = json.getString("download_url");
                } catch (Exception e) {

                }
            }
        });
    }


    @Override
    protected boolean doBackPressed() {
        // The page stack gets the first chance at Back; the activity's default handling runs only
        // when the stack does not consume it.
        if (mainPV.doBackPressed())
            return true;
        return super.doBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v == iv_left)
            mainPV.pop();
        else if (v == iv_right) {
            final AbstractPageView topPV = mainPV.getCurrentPage();
            if (topPV != null) {
                // Menu example: on a folder page all three entries appear, on the file manager
                // page only settings, and on the settings page only file manager.
                List<Integer> data = new LinkedList<Integer>();
                if (topPV instanceof PageViewFolder)
                    data.add(R.string.title_upload);
                if (!(topPV instanceof PageViewFileManager))
                    data.add(R.string.title_file_manager);
                if (!(topPV instanceof PageViewSetting))
                    data.add(R.string.setting);
                // Shows no dialog when no entry applies.
                if (data.size() == 0)
                    return;
                final Dialog d = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                ListView lv = new ListView(this);
                // Each item is a string resource id, so the click handler compares ids rather than
                // displayed text.
                final AbstractAdapter<Integer> adapter = new AbstractAdapter<Integer>() {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        int res = getItem(position);
                        if (convertView == null)
                            convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_menu, null);
                        TextView tv = (TextView) convertView.findViewById(R.id.root_view);
                        tv.setText(res);
                        return convertView;
                    }
                };
                AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int res = adapter.getItem(position);
                        d.dismiss();
                        if (R.string.title_upload == res)
                            doUpload();
                        else if (R.string.title_file_manager == res)
                            mainPV.push(new PageViewFileManager());
                        else if (R.string.setting == res)
                            mainPV.push(new PageViewSetting());
                    }
                };
                lv.setOnItemClickListener(click);
                adapter.setData(data);
                lv.setAdapter(adapter);
                d.setContentView(lv);
                d.show();
            }
        }
    }

    private void doUpload() {
        // Each of the four dialog buttons launches a different picker. All use the same request
        // code, so onActivityResult handles them alike.
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.upload_dialog);
        View.OnClickListener click = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
                int id = v.getId();
                if (R.id.tv_up_img == id) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                } else if (R.id.tv_up_video == id) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE);
                } else if (R.id.tv_up_doc == id) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Documents go through the app's own SelectFileActivity, chosen explicitly
                    // with setClass.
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
        // All four ids must exist in upload_dialog; otherwise findViewById returns null and this
        // loop throws.
        for (int id : new int[]{R.id.tv_up_doc, R.id.tv_up_img, R.id.tv_up_music, R.id.tv_up_video}) {
            d.findViewById(id).setOnClickListener(click);
        }
        d.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQCODE_SELECT_UPLOAD_FILE && resultCode == RESULT_OK) {
            // The destination disk and folder come from the top page, so the result is dropped
            // unless a folder page is showing when the picker returns.
            AbstractPageView topPV = mainPV.getCurrentPage();
            if (topPV == null)
                return;
            if (!(topPV instanceof PageViewFolder))
                return;
            YWFile f = new YWFile();
            PageViewFolder pv = (PageViewFolder) topPV;
            f.diskId = pv.diskid;
            f.folderId = pv.parentid;
            {
                String sdata = data.getDataString();
                if (sdata.startsWith("file://"))
                    sdata = sdata.substring(7);
                File ff = new File(sdata);
                if (ff.exists())
                    f.file_local_path = data.getDataString();
                else {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Uri u = data.getData();
                    // Reads the DATA column, the on-disk path of the picked media row; an empty
                    // cursor or a missing column throws and aborts the upload.
                    Cursor c = managedQuery(u, projection, null, null, null);
                    String file = null;
                    try {
                        c.moveToFirst();
                        file = c.getString(0);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            c.close();
                        }
                    } catch (Exception e) {
                        MyLog.LOGW(e);
                        return;
                    }
                    // A row without a path also aborts the upload.
                    if (file == null)
                        return;
                    f.file_local_path = file;
                }
            }
            if (f.file_local_path.startsWith("file://"))
                f.file_local_path = f.file_local_path.substring(7);
            // Queues the upload, then opens the file manager page.
            YWFileManager.get().upload(f);
            mainPV.push(new PageViewFileManager());
        }
    }
}
