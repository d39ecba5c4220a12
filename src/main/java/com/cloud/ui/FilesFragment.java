/*
 * Shows one level of a cloud-disk tree in a list and runs the file operations on it. With no
 * "parent" argument it lists the disks under the shared FileItem.root; tapping a folder pushes a
 * new instance of this fragment with that folder as its argument, and tapping a file opens its
 * local copy, previews it or downloads it. Network work runs on worker threads for listing,
 * loading the full file list used by search, FTP upload, new folder, delete, rename and search.
 * Each thread reports through a Handler subclass that updates the view on the main thread.
 * Listings are cached in mParent.childs() and mParent.files(), so a recreated view reuses them
 * instead of fetching again, and a repeating handler redraws the list every two seconds while the
 * fragment is attached.
 */
package com.cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cloud.bean.CloudUser;
import com.cloud.bean.FileItem;
import com.cloud.cloudservice.YMServer;
import com.cloud.common.FTPUtils;
import com.cloud.common.FileUtils;
import com.cloud.common.HttpDownloader;
import com.cloud.control.FileItemAdapter;
import com.yw.clouddisk.R;
import com.yw.clouddisk.TheApp;
import com.yw.clouddisk.YWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesFragment extends Fragment{
	/**
	 * Passed to getActivity().startActivityForResult, so the result reaches the hosting activity's
	 * onActivityResult, not this fragment.
	 */
	public static final int RQCODE_SCAN= 1;
	public static final int RQCODE_SELECT_UPLOAD_FILE = 2;
	/**
	 * Upper bound on attempts for each retried server call; every retry loop stops early at the
	 * first acceptable reply.
	 */
	private static final int TRY_TIME = 3;
	
	/**
	 * Disk or folder whose contents this instance shows. An empty diskId is treated everywhere in
	 * this class as the disk-list level.
	 */
	FileItem mParent;
	/**
	 * mfiles is whatever the adapter shows, either mCurrentFiles or a search result; mCurrentFiles
	 * is the folder listing; mAllFiles is the list from GetAllFileThread and, when present, is
	 * what search scans.
	 */
	private List<FileItem> mfiles;
	private List<FileItem> mCurrentFiles;
	private List<FileItem> mAllFiles;
	private List<FileItem> mSearchFiles;
	private ListView lv_files;
	private EditText etSearch;
	private Button btnSearch;
	private View bgNull ;
	private View llSearchTop ;
	private View btnUpload ;
	private View btnRefreshFiles ;
	private View ll_bottom ;
	private View btnMore ;
	/**
	 * The running upload and its progress dialog. Both are cleared when the dialog is cancelled,
	 * and the upload handler checks mDialog for null before touching it.
	 */
	private UploadThread mUploadThread ;
	private ProgressDialog mDialog ;
	
	/**
	 * Id set on the EditText of the name dialogs so the OK listener can find the field through the
	 * dialog that is passed to it.
	 */
	private static final int ID_NEW_FOLDER_NAME = 1111;
	
	private PopupWindow mmMore;
	private PopupWindow mmFile;
	/**
	 * Row view and item whose operation button was tapped last; set by onFileOprateClick and read
	 * by the popup menu actions in click.
	 */
	View mCurrentListItem;
	private FileItem mCurrentFileItem;
	/**
	 * With a limit of 0, any non-empty file needs confirmation whenever wifi is not connected.
	 */
	private static final int MAX_MOBILE_FILE_SIZE = 0;
	/**
	 * UploadThread puts this text as its result and UploadThreadHandler compares against it with
	 * equals to detect success, so both sides must use this constant.
	 */
	private static final String MSG_UPLOAD_SUCCESS = "上传成功";
	private View btnScan;
	
	/**
	 * Compares by reference, so only the shared FileItem.root instance hides the bottom bar.
	 */
	private void updateButtomView(){
		ll_bottom.setVisibility(mParent == FileItem.root ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shared by the upload button, the bottom-bar buttons and the popup menu items; it dispatches
	 * on the view id.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id  = v.getId();
			if(R.id.ll_upload== id){
				doUpload();
			}else if(id== R.id.ll_scan){
				// The scanner is reached through an action string, and its result comes back to
				// the activity with RQCODE_SCAN.
				Intent intentScan = new Intent("com.google.zxing.client.android.YWCLOUDSCAN");
				intentScan.addCategory("android.intent.category.DEFAULT");
				getActivity().startActivityForResult(intentScan, RQCODE_SCAN);
			}else if(id== R.id.tv_file_download){
				// Each popup action dismisses the menu first and then works on mCurrentFileItem,
				// which was set when the menu was opened.
				mmFile.dismiss();
				// showPreview is false here, so a file without a local copy goes to download
				// instead of the preview screen.
				doFileItemClick(mCurrentFileItem, mCurrentListItem, false);
			}else if(id== R.id.tv_file_delete){
				mmFile.dismiss();
				doDelere(mCurrentFileItem,null);
			}else if(id== R.id.tv_file_edit){
				mmFile.dismiss();
				doRename(mCurrentFileItem,null);
			}else if(id== R.id.tv_file_share){
				mmFile.dismiss();
				doShare(mCurrentFileItem);
			}else if(R.id.ll_transfer== id || R.id.ll_see_downloaded == id){
				
				Intent intent = new Intent(getActivity(), DownloadFilesActivity.class);
             	startActivity(intent);
			}else if(R.id.ll_new_folder == id){
				if(mmMore != null){
					mmMore.dismiss();
				}
				// At the disk-list level no folder can be created; below that, the parent's
				// permissions decide.
				if(mParent.diskId.equals("")){
					Toast.makeText(getActivity(), "根目录不能添加", Toast.LENGTH_LONG).show();
				}
				else if(!FileItem.canAddFolder(mParent)){
					Toast.makeText(getActivity(), "没有权限添加", Toast.LENGTH_LONG).show();
				}
				else{
					AlertDialog.Builder dlgServerSetting = new AlertDialog.Builder(getActivity());
					dlgServerSetting.setTitle("请输入文件夹名称")
		             .setIcon(android.R.drawable.ic_dialog_info);
					final EditText etInput = new EditText(getActivity());
					etInput.setId(ID_NEW_FOLDER_NAME);
					etInput.setText(R.string.tv_more_new_folder);
					dlgServerSetting.setView(etInput);
					DialogInterface.OnClickListener onOkClick = new  DialogInterface.OnClickListener() {
						@Override
						@SuppressLint("CommitPrefEdits")
						public void onClick(DialogInterface dialog, int which) {
							// The name is read from the dialog at click time through
							// ID_NEW_FOLDER_NAME.
							EditText edt = (EditText)((AlertDialog)dialog).findViewById(ID_NEW_FOLDER_NAME);
							// The new folder goes into mParent's folder; NewFolderThreadHandler
							// refreshes the list when the server reply is JSON.
							new NewFolderThread(mParent.diskId, mParent.folderId, edt.getText().toString(), new NewFolderThreadHandler()).start();
		             	}
		             };
		             dlgServerSetting.setPositiveButton("确定", onOkClick)
					 					 .setNegativeButton("取消", null).show();
				}
			}
			
		}
		
	};

	/**
	 * Images of the list on screen, rebuilt in doSetFileItemAdapter; the preview gets this list so
	 * it can page between images.
	 */
	private List<FileItem> imgItems = new LinkedList<FileItem>();
	private List<HttpDownloader.HttpDownloaderThread> downingData = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_files, container, false);
		ll_bottom = view.findViewById(R.id.ll_bottom);

		// A fragment with no arguments shows the top level, and FileItem.root is created lazily
		// once and then shared by every such instance.
		Bundle args = getArguments();
		if (args != null) {
			mParent = (FileItem) args.getSerializable("parent");
		} else {
			if(FileItem.root == null){
				FileItem.root = new FileItem("",null);
			}
			mParent = FileItem.root;
		}
		
		findView(view);
		init();
		// An empty cached child list triggers a fetch, so an empty folder is fetched again each
		// time its view is created.
		if(mParent.childs().size()==0){
			refreshFileInfos();
		}else{
			mCurrentFiles = new ArrayList<FileItem>(mParent.childs());
			refreshView();
		}
		// The full file list for search is loaded only below the top level and only on wifi; until
		// it arrives, mAllFiles stays null and search uses mCurrentFiles.
		if(!mParent.diskId.equals("")){
			if(mParent.files().size()==0){
				if(checkWifiConnection(getActivity())){
					(new GetAllFileThread(mParent)).start();
				}
			}else{
				mAllFiles = new ArrayList<FileItem>(mParent.files());
			}
		}
		
		updateButtomView();
		return view;
	}

	/**
	 * Binds the list, the search bar and the upload and refresh buttons; it reads mParent, so it
	 * must run after mParent is set.
	 */
	private void findView(View v) {
		lv_files = (ListView) v.findViewById(R.id.lv_files);
		lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Uses the row id as an index into mfiles, so it relies on the adapter's item ids
				// being positions in that list.
				doFileItemClick(mfiles.get((int)id), view, true);
				
			}});
		bgNull = v.findViewById(R.id.no_audit_notify);
		llSearchTop = v.findViewById(R.id.ll_search_top);
		// Search is hidden at the disk-list level, and the search button also refuses to run
		// there.
		if(mParent.diskId.equals("")){
			llSearchTop.setVisibility(View.GONE);
		}
		etSearch = (EditText)v.findViewById(R.id.et_search);
		btnSearch = (Button)v.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new onSearchButtonClick());
		
		// Gives the initial focus to the search button rather than to the text field.
		btnSearch.setFocusable(true);
		btnSearch.setFocusableInTouchMode(true);
		btnSearch.requestFocus();
		btnSearch.requestFocusFromTouch();
		
		btnUpload = v.findViewById(R.id.ll_upload);
		btnUpload.setOnClickListener(click);
		
		btnRefreshFiles = v.findViewById(R.id.ll_refresh_files);
		btnRefreshFiles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshFileInfos();
				
			}
		});
		

	}

	/**
	 * Builds the per-file popup menu and wires the bottom bar to click. findView must run first,
	 * because ll_bottom is set in onCreateView before both calls.
	 */
	private void init() {

		View mmFileView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu, null);
        mmFile = new PopupWindow(mmFileView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A PopupWindow needs a background drawable for touches outside it to dismiss it.
        mmFile.setBackgroundDrawable(new BitmapDrawable());
        mmFile.setOutsideTouchable(true);
        mmFile.setAnimationStyle(android.R.style.Animation_Dialog);
        mmFile.update();

        mmFile.setTouchable(true);
        mmFile.setFocusable(true);
        
        // Dismiss the popup menu with the back key
        mmFileView.setFocusableInTouchMode(true);
        mmFileView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean r = false;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& mmFile.isShowing()) {
					mmFile.dismiss();
					r = true;
				}
				return r;
			}});
        
        // Popup menu items; each is handled in click and acts on mCurrentFileItem.
        int []fileids = {R.id.tv_file_download,R.id.tv_file_delete,R.id.tv_file_edit,R.id.tv_file_share};
        for(int id :fileids){
        	mmFileView.findViewById(id).setOnClickListener(click);
        }
        // Bottom-bar buttons; ll_upload is wired separately in findView.
        int[] bottomIds = {R.id.ll_transfer,R.id.ll_scan,R.id.ll_new_folder,R.id.ll_see_downloaded};
        for(int id :bottomIds){
	        ll_bottom.findViewById(id).setOnClickListener(click);
        }
	}

	/**
	 * The permission is checked on the folder shown (mParent), not on the item. After confirmation
	 * the delete thread starts and run is called at once, before the server has answered.
	 */
	void doDelere(final FileItem mCurrentFileItem,final Runnable run) {
		 if(!FileItem.canDeleteFile(mParent)){
			 Toast.makeText(getActivity(), "没有权限删除", Toast.LENGTH_LONG).show();
		 }else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("确定要从云上删除吗？");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					(new DeleteFileThread(mCurrentFileItem.fileId, new DeleteFileThreadHandler())).start();
					dialog.dismiss();
					// run is optional; callers may pass null.
					if(run != null){
						run.run();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		 }

	}
	
	/**
	 * Like doDelere: rights come from mParent, the dialog is pre-filled with the current name, and
	 * run fires right after the thread starts, not after success.
	 */
	void doRename(final FileItem mCurrentFileItem, final Runnable run){
		 if(!FileItem.canEditFile(mParent)){
			 Toast.makeText(getActivity(), "没有权限改名", Toast.LENGTH_LONG).show();
		 }else{
			AlertDialog.Builder dlgServerSetting = new AlertDialog.Builder(getActivity());
			dlgServerSetting.setTitle("请输入文件名称")
             .setIcon(android.R.drawable.ic_dialog_info);
			final EditText etInput = new EditText(getActivity());
			etInput.setId(ID_NEW_FOLDER_NAME);
			etInput.setText(mCurrentFileItem.fileName);
			dlgServerSetting.setView(etInput);
			DialogInterface.OnClickListener onOkClick = new  DialogInterface.OnClickListener() {
				@Override
				@SuppressLint("CommitPrefEdits")
				public void onClick(DialogInterface dialog, int which) {
					EditText edt = (EditText)((AlertDialog)dialog).findViewById(ID_NEW_FOLDER_NAME);
					new EditFileThread(mCurrentFileItem.fileId, edt.getText().toString(), new EditFileThreadHandler()).start();
					if(run != null){
						run.run();
					}
            	}
            };
            dlgServerSetting.setPositiveButton("确定", onOkClick)
					 .setNegativeButton("取消", null).show();		 
			
		 }

	}
	/**
	 * Only works for items marked fileExist whose copy exists under the user data directory; for
	 * example, absolutePath "Work(D)/docs/a.txt" maps to getUserDataDir() + "/Work(D)/docs/a.txt".
	 * Any Throwable while starting the chooser shows a toast.
	 */
	void doShare(FileItem mCurrentFileItem) {
		if(mCurrentFileItem != null && mCurrentFileItem.fileExist){                
			String path =CloudUser.getUserDataDir() + "/";
			path += mCurrentFileItem.absolutePath;
			File f = new File(path);
			if(f.exists()){
				try {
			         Intent i = new Intent(Intent.ACTION_SEND);
			         i.setType(YWUtils.getMIMEType(f.getName()));
			         i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			         i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			         getActivity().startActivity(Intent.createChooser(i, getActivity().getString(R.string.tv_file_op_share)));
			     } catch (Throwable e) {
			         Toast.makeText(getActivity(), "无法分享", Toast.LENGTH_SHORT).show();
			     }
			}
		}
	}

	/**
	 * Offers four pickers; the chosen file comes back to the activity's onActivityResult with
	 * RQCODE_SELECT_UPLOAD_FILE.
	 */
	private void doUpload() {
		if(!mParent.diskId.equals("")){
			
			
			final Dialog d = new  Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
			d.setContentView(R.layout.upload_dialog);
			
			// This local listener shadows the click field; every choice closes the dialog first.
			View.OnClickListener click =new  View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					d.dismiss();
					int id = v.getId();
					if (R.id.tv_up_img==id) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						intent.addCategory(Intent.CATEGORY_OPENABLE); 
						intent.setType("image/*"); 
						getActivity().startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE); 
					}else if (R.id.tv_up_video==id) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						intent.addCategory(Intent.CATEGORY_OPENABLE); 
						intent.setType("video/*"); 
						getActivity().startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE); 
					}else if (R.id.tv_up_doc==id) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						// setClass makes the intent explicit, so documents are picked in
						// SelectFileActivity instead of a system picker.
						intent.setClass(getActivity(), SelectFileActivity.class);
						getActivity().startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE); 
					}else if (R.id.tv_up_music==id) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						intent.addCategory(Intent.CATEGORY_OPENABLE); 
						intent.setType("audio/*"); 
						getActivity().startActivityForResult(intent, RQCODE_SELECT_UPLOAD_FILE); 
					}
					
				}
			};
			
			int [] ids = {R.id.tv_up_doc,R.id.tv_up_img,R.id.tv_up_music,R.id.tv_up_video};
			for (int id :ids ) {
				d.findViewById(id).setOnClickListener(click);
			}
	        
			d.show();
		}
		else{
			Toast.makeText(getActivity(), "进入磁盘才能上传", Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * A new handler is created for each refresh; the thread clears and refills mParent.childs()
	 * and then triggers refreshView.
	 */
	private void refreshFileInfos() {
		new GetFileInfosThread(new GetFileInfosThreadHandler()).start();
	}

	/** the fetch threads show their errors through this, on the main thread */
	private void toastOnUi(final String text) {
		TheApp.sHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TheApp.sInst, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Prefers the full list over the current folder listing. When both are null nothing happens;
	 * the search button already shows a toast for that case.
	 */
	private void searchFile(String searchInput) {
		if(mAllFiles != null){
			new SearchFileThread(mAllFiles, searchInput, new SearchFileThreadHandler()).start();
		}
		else if(mCurrentFiles != null){
			new SearchFileThread(mCurrentFiles, searchInput, new SearchFileThreadHandler()).start();
		}
	}
	
	/**
	 * Checks run in this order: top level, upload right, name clash in the current folder, and
	 * file existence. The name clash check walks mCurrentFiles, so that list must already be
	 * loaded. A path that does not exist is ignored without any message.
	 */
	public void uploadFile(String filename) {
		if(mParent.diskId.equals("")){
			Toast.makeText(getActivity(), "进入磁盘才能上传", Toast.LENGTH_LONG).show();
		}
		else if(!FileItem.canUploadFile(mParent)){
			Toast.makeText(getActivity(), "没有权限上传", Toast.LENGTH_LONG).show();
		}
		else if(findFileItemByName(mCurrentFiles, filename) != null){
			Toast.makeText(getActivity(), "文件名已存在", Toast.LENGTH_LONG).show();
		}
		else{ 
			File file = new File(filename);
			if(file.exists()){				
				// Without wifi the user has to confirm the upload
				if(file.length() > MAX_MOBILE_FILE_SIZE && !checkWifiConnection(getActivity())){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("文件较大，确定上传吗？");
					builder.setPositiveButton("确认", new UploadFileOkClick(filename));
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	             	builder.create().show();	
				}
				else{
					doUploadFile(filename);
				}
			}
		}	
	}
	
	/**
	 * Returns false when the device reports no wifi network info, as well as when wifi is not
	 * connected.
	 */
	public static boolean checkWifiConnection(Context context) {
		 ConnectivityManager connMgr = (ConnectivityManager) 
		                 context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		 NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 return wifi != null && wifi.isConnected();
	}
	
	public static Integer getIpType(String ipAddress) {
		String REGEX_IP_INTLOCAL = "^((192\\.168\\.)|(10\\.)|(172\\.(1[6-9]|2[0-9]|3[01])\\.)|(127\\.))+[0-9.]+$";
		Pattern p = Pattern.compile(REGEX_IP_INTLOCAL);
		// 1 for an intranet address, 2 otherwise
		return p.matcher(ipAddress).matches() ? 1 : 2;
	}
	
	/**
	 * Carries the file name into the confirmation dialog's OK callback.
	 */
	class UploadFileOkClick implements android.content.DialogInterface.OnClickListener{
		
		private String m_filename;
		View m_parent;
		
		public UploadFileOkClick(String filename){
			m_filename = filename;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
				
			doUploadFile(m_filename);
			dialog.dismiss();
		}
		
	}
	
	/**
	 * The thread starts before the dialog exists, so an early message finds mDialog null; the
	 * handler allows for that.
	 */
	public void doUploadFile(String filename) {
		mUploadThread = new UploadThread(filename, new UploadThreadHandler());
		mUploadThread.start();
		mDialog = new ProgressDialog(getActivity());
		mDialog.setTitle("正在上传请稍后");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(100); 	
		// Cancelling stops the FTP transfer and clears both fields, so later messages from the
		// thread only show their toast.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				if(mUploadThread != null){
					mUploadThread.terminate();
					mUploadThread = null;
				}
				mDialog = null;
			}
		});
		mDialog.show();
	}
	/**
	 * Fetches FTP credentials, uploads the file under a random name, then registers it with the
	 * server; the outcome always ends in one MESSAGE_END message.
	 */
	private class UploadThread extends Thread{
		private String mUploadFileName;
		private Handler mUploadHandler;
		FTPUtils mFtp;
		public UploadThread(String filename, Handler handler){
			mUploadFileName = filename;
			mUploadHandler = handler;
		}
		/**
		 * Called from the main thread; it only has an effect once mFtp has been created in run.
		 */
		public void terminate(){
			if(mFtp != null){
				mFtp.terminate();
			}
		}
		@Override
		public void run() {

			Message msg = new Message();
			String strResult = "";
			// Retries until a non-empty reply, at most TRY_TIME times.
			for(int nTryTime = 0; nTryTime < TRY_TIME; nTryTime++){
				
				strResult = YMServer.getInstence().getFtpInfo();
				if(!strResult.equals("")){
					break;
				}
			}
			
			if(!strResult.equals("")){
		
				try {
					// The reply is Base64 of GBK text; the first six characters are dropped before
					// the rest is parsed as JSON.
					byte[] arr = Base64.decode(strResult, Base64.DEFAULT);
					String strResult1 = new String(arr,"GBK");
					strResult = strResult1.substring(6);
					JSONObject jsonObject = new JSONObject(strResult);
					String url = jsonObject.getString("ip");
					String url2 =  jsonObject.getString("ip2");
					String port =  jsonObject.getString("port");
					String username =  jsonObject.getString("username");
					String password =  jsonObject.getString("password");
					String path = "";
					// The remote name is a random UUID that keeps the local extension; for
					// "/sdcard/a.jpg" it becomes "<uuid>.jpg".
					String filename = UUID.randomUUID().toString();
					
					// An index of 0 or -1 adds no extension.
					int nIndex = mUploadFileName.lastIndexOf('.');
					if(nIndex > 0){
						filename += mUploadFileName.substring(nIndex);
					}
					File file = new File(mUploadFileName);
					if(!file.exists()){
						return;
					}
					// Switches to the second host only when it is given and the first cannot be
					// reached.
					if(!url2.equals("")){
						if(!FTPUtils.canConnect(url,Integer.parseInt(port))){
							url = url2;
						}
					}
					
					FileInputStream in = new FileInputStream(file);
					// The size sent to the server is what available() reports on the newly opened
					// stream.
					int nFileSize =  in.available();
					mFtp = new FTPUtils(url,Integer.parseInt(port),username,password,mUploadHandler);
					
					try
					{
						boolean bRet =	mFtp.uploadFile(path, filename, in);
						if(bRet)
						{
							
							String strFileName = FileUtils.extractFileName(mUploadFileName);
							
							// Registers the uploaded file in mParent's folder under its display
							// name. The loop stops on "success" or "exist".
							for(int nTryTime = 0; nTryTime < TRY_TIME; nTryTime++){
								
								strResult =
									
									YMServer.getInstence().addFile(CloudUser.LOGIN_NAME, 
										mParent.diskId, 
										mParent.folderId, 
										strFileName, 
										FileUtils.getFileExt(strFileName), 
										filename, 
										nFileSize,
										mFtp.mFileMd5,
										mParent.needCheck);
								// "exist" ends the retries but is not counted as success below.
								if(strResult.equals("success") || strResult.equals("exist")){
									break;
								}
							}
							// Any reply other than "success", "exist" included, removes the FTP
							// copy and reports failure with the server text.
							if(strResult.equals("success")){
								
								msg.getData().putString("result", MSG_UPLOAD_SUCCESS);
							}
							else
							{
								mFtp.deleteFile(path, filename);
								msg.getData().putString("result", "添加失败 "+strResult);
							}
						}else
						{
							msg.getData().putString("result", "上传失败 "+mFtp.getReplyString());
						}
					}finally{
						// The FTP session is closed whether the upload and registration worked or
						// not.
						mFtp.close();
					}
					
				} catch (JSONException e) {
					// The exception message becomes the result text shown in the toast.
					msg.getData().putString("result", e.getMessage());
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					msg.getData().putString("result", e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					msg.getData().putString("result", e.getMessage());
					e.printStackTrace();
				}
				
			}else{
				msg.getData().putString("result", "获取服务器失败");
			
			}
			// MESSAGE_END carries the final "result" text. UploadThreadHandler also accepts
			// MESSAGE_PROGRESS from FTPUtils with an int "progress" for the dialog bar.
			msg.what = FTPUtils.MESSAGE_END;
			mUploadHandler.sendMessage(msg);
			
		}
		
	}
	/**
	 * Runs on the main thread. MESSAGE_END refreshes the list on success, closes the dialog and
	 * shows the result; MESSAGE_PROGRESS moves the bar. Messages that arrive while detached are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	private class UploadThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
					if (getActivity() != null){
					Bundle data = msg.getData();
					if(msg.what == FTPUtils.MESSAGE_END){
						String strResult = data.getString("result");
						// Success is known only by the text matching MSG_UPLOAD_SUCCESS.
						if(strResult.equals(MSG_UPLOAD_SUCCESS)){
							refreshFileInfos();
							if(mDialog != null){
								mDialog.setProgress(100);
							}
						}
						if(mDialog != null){
							mDialog.dismiss();
							mDialog = null;
						}
						Toast.makeText(getActivity(), strResult, Toast.LENGTH_LONG).show();
					}
					else if(msg.what == FTPUtils.MESSAGE_PROGRESS){
						if(mDialog != null){
							mDialog.setProgress(data.getInt("progress"));
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Matches only the last name part of the path, exactly and case-sensitively, and returns the
	 * first hit or null.
	 */
	private FileItem findFileItemByName(List<FileItem> fileitems, String filename){
		String strFileName = FileUtils.extractFileName(filename);
		for(int i = 0; i < fileitems.size(); i++){
			FileItem item = fileitems.get(i);
			if(item.fileName.equals(strFileName)){
				return item;
			}
		}
		return null;
	}

	/**
	 * Any failure to build or start the intent, such as no app handling the type, shows a toast
	 * instead.
	 */
	private void doOpenFile(String filename) {
		
		try
		{
			Intent intent = AndroidFileUtil.openFile(filename);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity(), R.string.msg_cantopenfile, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}
	/**
	 * An empty fileId marks a disk or folder, which opens in a new FilesFragment on the back
	 * stack. For a file, a complete local copy is opened, a running download gives a toast, and
	 * otherwise the file is previewed or downloaded.
	 */
	private void doFileItemClick(FileItem item,View parent, boolean showPreview) {
		if(item.fileId.equals("")){
			FilesFragment newFragment = new FilesFragment();
			Bundle args = new Bundle();
			args.putSerializable("parent", item);
			newFragment.setArguments(args);
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.rl_files, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else // file
		{
			// Local copies win over every other path, so no permission check is made for opening
			// them.
			if(HttpDownloader.localFileExist(item)){
				doOpenFile(HttpDownloader.getLocalFileName(item));
			}
			else{
				if(HttpDownloader.getDownloadThread(item.fileId) != null){
					Toast.makeText(getActivity(), "正在下载...", Toast.LENGTH_LONG).show();
				}
				else{
					// The preview gets every image in the list and the tapped index; for imgItems
					// [a.jpg, b.png], tapping b.png sends both with index 1, while a non-image is
					// sent alone with index 0.
					if(showPreview){
						PreviewFragment newFragment = new PreviewFragment();
						newFragment.setParent(this, parent);
						Bundle args = new Bundle();
						int idx = imgItems.indexOf(item);
						List<FileItem> data = new LinkedList<FileItem>();
						if(idx>=0){
							data.addAll(imgItems);
							args.putInt("index", idx);
						}else{
							data.add(item);
							args.putInt("index", 0);
						}
						args.putSerializable("data", (Serializable) data);
						newFragment.setArguments(args);
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.rl_files, newFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					else{
						doDownloadFileItem(item, parent);
					}
				}
			}
		}
	}
	
	/**
	 * A visible progress bar in the row means a download is running, and tapping again stops it.
	 * Otherwise the download right of mParent is checked, and without wifi the user must confirm.
	 */
	public void doDownloadFileItem(FileItem item,View parent){
		ProgressBar oProgressBar = (ProgressBar)parent.findViewById(R.id.pb_file_progress);
		if(oProgressBar != null && oProgressBar.getVisibility() == View.VISIBLE){
			HttpDownloader.HttpDownloaderThread thread = HttpDownloader.getDownloadThread(item.fileId);
			if(thread != null){
				thread.terminate();
			}
		}
		else{
			if(!FileItem.canDownloadFile(mParent)){
				Toast.makeText(getActivity(), "没有权限下载", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Without wifi the user has to confirm the download
				if(item.fileSize > MAX_MOBILE_FILE_SIZE && !checkWifiConnection(getActivity())){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("文件较大，确定下载吗？");
					builder.setPositiveButton("确认", new DownloadFileOkClick(item, parent));
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	             	builder.create().show();
				}
				else{
					doDownloadFile(item, parent);
				}
			}
		}
	}
	
	/**
	 * Carries the item and its row into the download confirmation's OK callback.
	 */
	class DownloadFileOkClick implements android.content.DialogInterface.OnClickListener{
		
		private FileItem m_item;
		View m_parent; 
		
		public DownloadFileOkClick(FileItem item, View parent){
			m_item = item;
			m_parent = parent;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			doDownloadFile(m_item, m_parent);
			dialog.dismiss();
		}
		
	}
	
	/**
	 * The row view is not used; the download is handed to HttpDownloader.
	 */
	private void doDownloadFile(FileItem item,View parent){		
		
		HttpDownloader.downloadFile(item);	
	}

	/**
	 * Always shows mCurrentFiles, so a search result on screen is replaced. Nothing happens while
	 * detached.
	 */
	void refreshView() {
		if (getActivity() != null){			
			
				mfiles = mCurrentFiles;	
				
				FileItemAdapter adapter = new FileItemAdapter(getActivity(), mfiles, new onFileOprateClick(), true);
				doSetFileItemAdapter(adapter);
		}
	}
	/**
	 * Rebuilds imgItems from the list shown, so preview paging only covers those items, and
	 * switches the empty-list placeholder.
	 */
	private void doSetFileItemAdapter(FileItemAdapter adapter){
		
		lv_files.setAdapter(adapter);
		imgItems.clear();
		for(FileItem item:mfiles){
			if(FileUtils.isImage(item.fileName)){
				imgItems.add(item);
			}
		}
		if(mfiles.size() == 0){
			bgNull.setVisibility(View.VISIBLE);
		}
		else{
			bgNull.setVisibility(View.INVISIBLE);
		}			
	}
	
	/**
	 * Runs on a worker thread and clears mParent.childs() before refilling it, so a failed fetch
	 * leaves the cached list empty and the next view creation fetches again. It loads disks at the
	 * top level and folders plus files inside a disk; any other parent gets an empty list.
	 */
	private class GetFileInfosThread extends Thread{
		
		private Handler mHandler;
		
		public GetFileInfosThread(Handler handler){
			mHandler = handler;
		}
		
		@Override
		public void run() {
			List<FileItem> files = mParent.childs();
			files.clear();
			Message msg = new Message();
			// Top level: the disk list is retried until the reply is a JSON array.
			if(mParent.diskId.equals("")){
				String strResult = "";
				for(int nTime=0; nTime < TRY_TIME; nTime++){
					strResult = YMServer.getInstence().getDiskInfos(CloudUser.LOGIN_NAME);
					if(YMServer.isJSONArray(strResult))
					{
						break;
					}
				}
				if(YMServer.isJSONArray(strResult)){
					try {
						// 磁盘
						JSONArray jsonArray = new JSONArray(strResult);
						final HashMap<String,String> diskMap = new HashMap<String, String>();
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
							
							String strdiskid = jsonObject.getString("diskid");
							// Repeated disk ids are skipped; the first entry wins.
							if(!diskMap.containsKey(strdiskid)){
								String strletter = jsonObject.getString("letter");
								diskMap.put(strdiskid, strletter);
								String strdiskname = jsonObject.getString("diskname");
								// The display name is "name(letter)", for example "Work(D)"; types
								// "0" and "3" with blank names get default names instead.
								FileItem item = new FileItem(strdiskname+"("+strletter+")",mParent);
								item.diskType = jsonObject.getString("disktype");
								item.needCheck = jsonObject.getString("needcheck");
								if(strdiskname.equals("")){
									if(item.diskType.equals("0")){
										item.fileName = "我的私有盘("+strletter+")";
									}
									else if(item.diskType.equals("3")){
										item.fileName = "我的同步盘("+strletter+")";
									}
								}
								item.absolutePath = item.fileName;
								item.diskId = strdiskid;
								item.fileIconRes = FileUtils.getDiskIconRes(item.diskType);
								item.isDir = true;
								// Makes a network call per disk on this worker thread.
								GetFolderPower(item);
								files.add(item);
							}
						}
						Collections.sort(files, new Comparator<FileItem>() {
							
							@Override
							public int compare(FileItem lhs, FileItem rhs) {
								// Returns -1 when lhs is a type "0" disk; otherwise -1 when rhs is
								// not type "0" and lhs's letter is set and sorts at or before
								// rhs's, or rhs has none; else 1. Type "0" disks therefore come
								// first, and the rest follow by letter.
								int order = 1;
								if("0".equals(lhs.diskType))
									order = -1;
								else if(!"0".equals(rhs.diskType))
								{
									String letter1 = diskMap.get(lhs.diskId);
									String letter2 = diskMap.get(rhs.diskId);
									if(!TextUtils.isEmpty(letter1)){
										if(TextUtils.isEmpty(letter2))
											order = -1;
										else if( letter1.charAt(0) <= letter2.charAt(0))
											order = -1;
									}
								}
								return order;
							}
						});
						
					} catch (JSONException e) {
						toastOnUi(e.getMessage());
						e.printStackTrace();
					}
				}
				
			}else if(mParent.fileId.equals("")){
				// An empty folderId stands for the disk's top folder, which the server is asked
				// for as "0". Folders and files are fetched once each, without retries.
				String strFolderId = mParent.folderId;
				if(strFolderId.equals("")){
					strFolderId = "0";
				}
				String strResult = YMServer.getInstence().getFolderInfos(CloudUser.LOGIN_NAME, mParent.diskId, strFolderId);
				if(YMServer.isJSONArray(strResult)){
					try {	
						
						JSONArray jsonArray = new JSONArray(strResult);
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
							
							FileItem item = new FileItem(jsonObject.getString("foldername"),mParent);
							item.absolutePath = mParent.absolutePath + "/" + item.fileName;
							item.diskId = mParent.diskId;
							item.folderId = jsonObject.getString("folderid");
							item.fileIconRes = R.drawable.folder;
							item.needCheck = mParent.needCheck;
							item.isDir = true;
							GetFolderPower(item);
							
							// Folders the user may not view are left out of the list.
							if(FileItem.canViewFolder(item)){
								files.add(item);
							}
						}	
						
					} catch (JSONException e) {
						
						toastOnUi(e.getMessage());
						e.printStackTrace();
					}
				}
				strResult = YMServer.getInstence().getFileInfos(CloudUser.LOGIN_NAME, mParent.diskId, strFolderId);
				if(YMServer.isJSONArray(strResult)){
					try {						
						JSONArray jsonArray = new JSONArray(strResult);
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
							
							FileItem item = new FileItem(jsonObject.getString("filename"),mParent);
							item.absolutePath = mParent.absolutePath + "/" + item.fileName;
							item.diskId = mParent.diskId;
							item.folderId = mParent.folderId;
							item.fileId = jsonObject.getString("fileid");
							item.fileExt = jsonObject.getString("fileext");
							item.fileSize = jsonObject.getLong("filesize");
							item.fileMsg = FileUtils.getFileSizeMsg(item.fileSize) + "  " + jsonObject.getString("createdate");
							item.fileType = jsonObject.getString("filetype");
							item.fileUrl = jsonObject.getString("fileurl");
							item.fileIconRes = FileUtils.getFileIconRes(item.fileExt, item.fileType);
							item.fileIcon = jsonObject.getString("icon");
							item.needCheck = mParent.needCheck;
							item.isDir = false;
							
							// A file counts as local only when the copy exists and its length
							// equals fileSize, so a partial download counts as missing.
							File file = new File(HttpDownloader.getLocalFileName(item));
							item.fileExist = file.exists() && file.length() == item.fileSize;
						
							
							files.add(item);
						}
					}catch (JSONException e) {
						toastOnUi(e.getMessage());
						e.printStackTrace();
					}
				}
			}
			// Written on the worker thread; the empty message that follows makes the handler call
			// refreshView on the main thread.
			mCurrentFiles = new ArrayList<FileItem>(files);
			
			
			mHandler.sendMessage(msg);		
			
		} 
	}
	
	/**
	 * Items whose parent has an empty folderId ask the server for their rights, up to TRY_TIME
	 * attempts; deeper items copy the parent's rights. If every reply is empty, power keeps its
	 * previous value.
	 */
	private void GetFolderPower(FileItem item) {
		
		FileItem parent = item.parent();
		if(parent.folderId.isEmpty()){
			String strResult = "";
			for(int nTime = 0; nTime < TRY_TIME; nTime++){
				strResult = YMServer.getInstence().getDiskPower(item.diskId, item.folderId);
				if(!strResult.isEmpty()){
					break;
				}
			}
			if(!strResult.isEmpty()){

				item.power = Integer.valueOf(strResult);
			}
		}
		else{
			item.power = parent.power;
		}
	}
	/**
	 * Only redraws; the data is already in mCurrentFiles.
	 */
	@SuppressLint("HandlerLeak")
	private class GetFileInfosThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				refreshView();
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Retries until any non-empty reply; the handler counts JSON as success and shows anything
	 * else as a toast.
	 */
	private class NewFolderThread extends Thread{
		
		private Handler mNewFolderThreadHandler;
		private String m_diskid;
		private String m_folderid;
		private String m_foldername;
		
		public NewFolderThread(String diskid, String folderid, 
				String foldername, Handler handler){
			m_diskid = diskid;
			m_folderid = folderid;
			m_foldername = foldername;
			mNewFolderThreadHandler = handler;
		}
		
		@Override
		public void run() {
				
			Message msg = mNewFolderThreadHandler.obtainMessage();
			String strResult = "";
			for(int nTryTime = 0; nTryTime < TRY_TIME; nTryTime++){
				strResult = YMServer.getInstence().addFolder(CloudUser.LOGIN_NAME, m_diskid, m_folderid, m_foldername);
				if(!strResult.equals("")){
					break;
				}
			}
			msg.getData().putString("result", strResult);
			msg.sendToTarget();
		}
		

	}

	@SuppressLint("HandlerLeak")
	private class NewFolderThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				if (getActivity() != null){
					String strResult = msg.getData().getString("result");		
					if(YMServer.isJSONObj(strResult) || YMServer.isJSONArray(strResult)){
						refreshFileInfos();
					}
					else{
						Toast.makeText(getActivity(), strResult, Toast.LENGTH_LONG).show();
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Retries until any non-empty reply and passes it on unchanged.
	 */
	private class DeleteFileThread extends Thread{
		
		private String m_fileid;
		private Handler mDeleteFileHandler;
		
		public DeleteFileThread(String fileid, Handler handler){
			m_fileid = fileid;
			mDeleteFileHandler = handler;
		}
		
		@Override
		public void run() {
				
			Message msg = mDeleteFileHandler.obtainMessage();
			String strResult = "";
			for(int nTryTime = 0; nTryTime < TRY_TIME; nTryTime++){
				strResult = YMServer.getInstence().delFile(CloudUser.LOGIN_NAME, m_fileid);
				if(!strResult.equals("")){
					break;
				}
			}
			msg.getData().putString("result", strResult);
			msg.sendToTarget();
		}
	}

	@SuppressLint("HandlerLeak")
	private class DeleteFileThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				if (getActivity() != null){
					String strResult = msg.getData().getString("result");		
					// Only "success" refreshes the list, but the reply is shown in every case.
					if(strResult.equals("success")){
						refreshFileInfos();
					}
					Toast.makeText(getActivity(), strResult, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Retries until any non-empty reply; the handler refreshes without a message on "success" and
	 * shows other replies.
	 */
	private class EditFileThread extends Thread{
		
		private Handler mEditFileThreadHandler;
		private String m_fileid;
		private String m_filename;
		
		public EditFileThread(String fileid, String filename, Handler handler){
			m_fileid = fileid;
			m_filename = filename;
			mEditFileThreadHandler = handler;
		}
		
		@Override
		public void run() {
				
			Message msg = mEditFileThreadHandler.obtainMessage();
			String strResult = "";
			for(int nTryTime = 0; nTryTime < TRY_TIME; nTryTime++){
				strResult = YMServer.getInstence().updateFilename(CloudUser.LOGIN_NAME, m_fileid, m_filename);
				if(!strResult.equals("")){
					break;
				}
			}
			msg.getData().putString("result", strResult);
			msg.sendToTarget();
		}
		

	}

	@SuppressLint("HandlerLeak")
	private class EditFileThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
			if (getActivity() != null){
				String strResult = msg.getData().getString("result");		
				if(strResult.equals("success"))
				{
					refreshFileInfos();
				}
				else
				{
					Toast.makeText(getActivity(), strResult, Toast.LENGTH_LONG).show();
				}
			}
			}
			catch (Exception ex) {
			}
		}
	}


	
	
	/**
	 * Loads every file the server returns for mRootItem's folder into mRootItem.files(). mAllFiles
	 * is assigned only at the end and no message is sent, so search switches to this list once it
	 * is ready.
	 */
	private class GetAllFileThread extends Thread{
		
		private FileItem mRootItem;
		
		public GetAllFileThread(FileItem rootItem){
			mRootItem = rootItem;
		}
		
		@Override
		public void run() {
			List<FileItem> files = mRootItem.files();
			// Clearing first means a failed fetch leaves the cache empty, so the next view
			// creation on wifi tries again.
			files.clear();
			String strDiskId = mRootItem.diskId;
			String strFolderId = mRootItem.folderId;
			String strResult = "";
			for(int nTime = 0; nTime < TRY_TIME; nTime++){
				strResult = YMServer.getInstence().getFileInfos(CloudUser.LOGIN_NAME, strDiskId, strFolderId);
				if(YMServer.isJSONArray(strResult)){
					break;
				}
			}
			if(YMServer.isJSONArray(strResult)){
				try {						
					JSONArray jsonArray = new JSONArray(strResult);
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
						
						FileItem item = new FileItem(jsonObject.getString("filename"),mRootItem);
						item.diskId = strDiskId;
						item.needCheck = mRootItem.needCheck;
						item.folderId = jsonObject.getString("folderid");
						// Items get paths like "/search/12/a.txt", keyed by their own folder id
						// rather than the root item's path.
						item.absolutePath = "/search/" + item.folderId + "/" + item.fileName;
						item.fileId = jsonObject.getString("fileid");
						item.fileExt = jsonObject.getString("fileext");
						item.fileSize = jsonObject.getLong("filesize");
						item.fileMsg = FileUtils.getFileSizeMsg(item.fileSize) + "  " + jsonObject.getString("createdate");
						item.fileType = jsonObject.getString("filetype");
						item.fileUrl = jsonObject.getString("fileurl");
						item.fileIconRes = FileUtils.getFileIconRes(item.fileExt, item.fileType);
						item.fileIcon = jsonObject.getString("icon");
						item.isDir = false;
						
						File file = new File(HttpDownloader.getLocalFileName(item));
						item.fileExist = file.exists() && file.length() == item.fileSize;
					
						files.add(item);
					}
				}catch (JSONException e) {
					toastOnUi(e.getMessage());
					e.printStackTrace();
				}
			}
			// Written from this worker thread and read on the main thread by search.
			mAllFiles = new ArrayList<FileItem>(files);
		}
	}
	


	/**
	 * Filters the list it was given when constructed; it never changes that list.
	 */
	private class SearchFileThread extends Thread{
		
		List<FileItem> mSearchThreadFiles;
		private String mSearchInput;
		private Handler mHandler;
		
		public SearchFileThread(List<FileItem> files, String searchinput, Handler handler){
			mSearchThreadFiles = files;
			mSearchInput = searchinput;
			mHandler = handler;
		}
		
		@Override
		public void run() {	
			Message msg = mHandler.obtainMessage();
			List<FileItem> files = new ArrayList<FileItem>();
			for(int i = 0; i < mSearchThreadFiles.size(); i++){
				FileItem item = mSearchThreadFiles.get(i);
				if(matchFileName(mSearchInput, item.fileName)){
					files.add(item);
				}
			}
			// The result goes with its own message, so a second search cannot take it.
			msg.obj = files;
			msg.sendToTarget();

		}
		/**
		 * Plain substring test that is case-sensitive: "ab" matches "lab.txt" but not "AB.txt".
		 */
		private boolean matchFileName(String searchinput, String filename)
		{
			return filename.indexOf(searchinput)>=0;
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class SearchFileThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				if (getActivity() != null){
					// After this, mfiles is no longer mCurrentFiles; onSearchButtonClick relies on
					// that difference to know a search result is on screen.
					mfiles = (List<FileItem>) msg.obj;
					FileItemAdapter adapter = new FileItemAdapter(getActivity(), mfiles, new onFileOprateClick(), true);
					doSetFileItemAdapter(adapter);
					mSearchFiles = null;
				}
			}
			catch (Exception ex) {
			}
		}
	}
	


	/**
	 * Handles the per-row operation button. Its tag holds the item, and its parent view is the
	 * list row.
	 */
	private class onFileOprateClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			mCurrentFileItem = (FileItem)v.getTag();
			if(mCurrentFileItem != null){
				boolean hasFile = true;
				mCurrentListItem = (View)v.getParent();
				View shareView = mmFile.getContentView().findViewById(R.id.tv_file_share);
				View deleteView = mmFile.getContentView().findViewById(R.id.tv_file_delete);
				View downloadView = mmFile.getContentView().findViewById(R.id.tv_file_download);
				
				// Items with no parent cannot be deleted from the menu.
				deleteView.setVisibility(mCurrentFileItem.parent()==null? View.GONE : View.VISIBLE);
				// Files show share when a local copy exists and download otherwise; disks and
				// folders skip the menu and open directly.
				if(!mCurrentFileItem.fileId.equals("")){
					hasFile = mCurrentFileItem.fileExist;
					shareView.setVisibility(hasFile ? View.VISIBLE : View.GONE);
					downloadView.setVisibility(hasFile ? View.GONE: View.VISIBLE);
					mmFile.showAsDropDown(v);
				}
				else
				{
					doFileItemClick(mCurrentFileItem, mCurrentListItem, true);
				}
				
			}
			
		}
		
	}

	/**
	 * An empty query restores the folder listing, but only when a search result is on screen.
	 */
	private class onSearchButtonClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(mParent.diskId.equals("")){
				Toast.makeText(getActivity(), "根目录不能搜索", Toast.LENGTH_LONG).show();
			}
			else if(mAllFiles == null && mCurrentFiles == null){
				Toast.makeText(getActivity(), "正在初始化请稍后", Toast.LENGTH_LONG).show();
			}
			else{				
	
				String searchInput = etSearch.getText().toString();
				if(!searchInput.equals("")){
					searchFile(searchInput);
				}
				else{				
					if(mfiles != mCurrentFiles){
						mfiles = mCurrentFiles;	
						FileItemAdapter adapter = new FileItemAdapter(getActivity(), mfiles, new onFileOprateClick(), true);
						doSetFileItemAdapter(adapter);
						
					}
				}
			}
		}
		
	}

	 /**
	  * Removes any pending tick before posting the next one, so at most one is queued. It redraws
	  * the current adapter every 2000 ms until the activity is finishing.
	  */
	 private Handler refreshHander = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			 this.removeMessages(0);
			 if(!getActivity().isFinishing())
			 {
				 refreshHander.sendEmptyMessageDelayed(0, 2000); 
				 if(mfiles != null){
					 if(lv_files!= null){
						 BaseAdapter ba = (BaseAdapter)lv_files.getAdapter();
						 if(ba != null){
							 ba.notifyDataSetChanged();
						 }
					 }
				 }
			 }
		 }
	 };
	 /**
	  * Starts the redraw loop each time the fragment attaches.
	  */
	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refreshHander.sendEmptyMessage(0);
	}
	 /**
	  * Stops the loop; otherwise ticks would keep running after detach.
	  */
	 @Override
		public void onDetach() {
			super.onDetach();
			refreshHander.removeMessages(0);
		}
}
