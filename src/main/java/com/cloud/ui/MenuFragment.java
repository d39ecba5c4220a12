/*
 * Builds the side menu: it shows the current CloudUser login name and wires the rows to transfers,
 * downloaded files, QR scanning and logout. The transfer row and the downloaded-files row both
 * open DownloadFilesActivity. Logout finishes the host activity, blanks the user's stored password
 * key and clears CloudUser's static login fields.
 */
package com.cloud.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloud.bean.CloudUser;
import com.yw.clouddisk.R;

public class MenuFragment extends Fragment {

    private TextView  mTextViewUserName;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	//加载自定义滑动菜单layout
        final View view = inflater.inflate(R.layout.fragment_menu, container, false);
        
        mTextViewUserName = (TextView) view.findViewById(R.id.tv_user_name);
        // Read once when the view is created; a later change to LOGIN_NAME does not update this
        // label.
        mTextViewUserName.setText(CloudUser.LOGIN_NAME);
        
        //文件传输监听事件跳转到传输界面
        view.findViewById(R.id.rl_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DownloadFilesActivity.class);
                getActivity().startActivity(intent);
            }
        });
        
        //已下载的文件列表监听事件跳转到传输界面
        rlDownloadedFileList = view.findViewById(R.id.rl_downloaded_file_list);
        rlDownloadedFileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DownloadFilesActivity.class);
                startActivity(intent);
            }
        });
        
        //扫二维码监听事件跳转到扫描界面
        rlScan = view.findViewById(R.id.rl_scan);
        rlScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentScan = new Intent("com.google.zxing.client.android.YWCLOUDSCAN");
                intentScan.addCategory(Intent.CATEGORY_DEFAULT);
                // Started through getActivity(), so the host activity, not this fragment, gets the
                // result with request code RQCODE_SCAN.
                getActivity().startActivityForResult(intentScan, RQCODE_SCAN);
            }
        });
        
        //退出按钮监听事件实现退出功能
        btnLogout = view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                SharedPreferences.Editor configEditor = getActivity().getSharedPreferences("ymcloud_login_config", 0).edit();
                // Writes an empty string under name + "_password". LoginActivity logs in
                // automatically only for a non-empty value, so the next launch stops at the form.
                configEditor.putString(CloudUser.LOGIN_NAME+"_password", "");
                configEditor.commit();
                // Cleared only after the preference key is built, because the key uses LOGIN_NAME.
                CloudUser.LOGIN_NAME = "";
                CloudUser.LOGIN_PASSWORD = "";
            }
        });
        
        return view;
    }

    private View rlDownloadedFileList;
    private View rlScan;
    private View btnLogout;

    /**
     * Request code sent with the scan intent so the result can be told apart from other results.
     */
    public static final int RQCODE_SCAN = 1;

}
