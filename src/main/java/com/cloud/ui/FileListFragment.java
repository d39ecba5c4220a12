/*
 * Browses the file system one directory per fragment, starting from the "rootdir" argument or,
 * without arguments, from external storage. Tapping a directory replaces this fragment in
 * rl_select_file_listview with a new one for that directory and pushes it on the back stack, so
 * Back returns to the parent. Tapping a file sends its absolute path back to the host activity as
 * extra "result" with result code 1 and finishes that activity.
 */
package com.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.cloud.bean.FileItem;
import com.cloud.common.FileScan;
import com.cloud.common.FileUtils;
import com.cloud.control.FileItemAdapter;
import com.yw.clouddisk.R;

import java.io.File;
import java.util.List;

public class FileListFragment extends Fragment {
	private ListView lvFileList;
	private List<FileItem> mFileItemList;
	private static final String ARG_ROOT_DIR = "rootdir";
	private String mRootDir;

	public FileListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filelist, container,
				false);
		findView(view);
		init();
		return view;
	}

	private void findView(View view) {
		lvFileList = (ListView) view.findViewById(R.id.lv_filelist);
		lvFileList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Uses the row id as an index into mFileItemList, so the adapter's ids must match
				// list positions.
				doFileItemClick(mFileItemList.get((int) arg3));
			}
		});

	}

	private void init() {
		Bundle args = getArguments();
		if (args != null) {
			mRootDir = args.getString(ARG_ROOT_DIR);
		} else {
			mRootDir = Environment.getExternalStorageDirectory().toString();
		}

		File file = new File(mRootDir);

		// Rescanned each time the view is created, so returning from the back stack lists the
		// directory again.
		mFileItemList = new FileScan().getMusicListOnSys(file, true, false);
		for (int i = 0; i < mFileItemList.size(); ++i) {
			FileItem item = mFileItemList.get(i);
			// Directories get the folder icon; files get an icon by their extension.
			if (item.isDir) {
				item.fileIconRes = R.drawable.folder;
			} else {
				item.fileIconRes = FileUtils.getFileIconRes(
						FileUtils.getFileExt(item.fileName), "");
			}
		}
		FileItemAdapter adapter = new FileItemAdapter(getActivity(),
				mFileItemList, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The operate button carries its FileItem as its tag, so it acts like
						// tapping the row.
						doFileItemClick((FileItem) view.getTag());
					}
				}, false);
		lvFileList.setAdapter(adapter);
	}

	private void doFileItemClick(FileItem item) {
		if (item.isDir) {
			FileListFragment newFragment = new FileListFragment();
			Bundle args = new Bundle();
			args.putString(ARG_ROOT_DIR, item.absolutePath);
			newFragment.setArguments(args);

			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.rl_select_file_listview, newFragment);
			// Keeps the parent directory on the back stack so Back pops one level instead of
			// leaving the activity.
			transaction.addToBackStack(null);
			transaction.commit();

		} else {
			Intent intent = new Intent();
			intent.putExtra("result", item.absolutePath);
			// The caller reads the chosen path from the extra "result" when the result code is 1.
			getActivity().setResult(1, intent);	
			getActivity().finish();
		}
	}
}
