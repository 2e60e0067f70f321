/*
 * Shows a settings screen with the app version and an estimated cache size, and lets the user
 * clear stored data. initView builds the views, fills the size label through getCache, and fills
 * the files list that the clear action later passes to CleanCache. getCache totals several
 * directories with the recursive getDirSize and formats the sum with formatFileSize. onClick
 * handles the header buttons: it opens the drawer on the host MainUi, pops the back stack, or adds
 * a Search fragment.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.CleanCache;
import com.dalnevio.chinatours.utils.ToolsMethod;

import java.io.File;
import java.text.DecimalFormat;

public class Setting extends BaseFragment implements View.OnClickListener {


	private TextView tv_cache;
	/**
	 * Paths handed to CleanCache.cleanApplicationData when clear is tapped; they are filled in
	 * initView, so clearing relies on initView having run first.
	 */
	private String files[];
	private FragmentTransaction ft;

	@Override
	protected View initView() {

		View view = View.inflate(mActivity, R.layout.setting, null);
        ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		TextView tv_title_content = (TextView) view.findViewById(R.id.tv_title_content);
		tv_title_content.setText("Setting");

		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);

		ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
		iv_left.setOnClickListener(this);



		TextView tv_version = (TextView) view.findViewById(R.id.tv_version);
		tv_version.setText("Version: " + ToolsMethod.getVersionName(mActivity));

		tv_cache = (TextView) view.findViewById(R.id.tv_cache);
		tv_cache.setText("Cache:   " + getCache() );


		TextView tv_clear = (TextView) view.findViewById(R.id.tv_clear);
		tv_clear.setOnClickListener(this);

		// An image cache subfolder, the app's databases directory and the WebView cache folder;
		// only these paths are passed for removal.
		files = new String[]{mActivity.getCacheDir() + "/image_cache/v2.ols100.1","/data/data/" + mActivity.getPackageName() + "/databases",mActivity.getCacheDir() + "/webviewCacheChromium"};

		return view;
    }

	/**
	 * Adds the sizes of the files directory, external cache, internal cache and databases
	 * directory and returns the total as text such as "2.35MB". A null directory, which
	 * getExternalCacheDir can return, counts as 0.
	 */
	private String getCache() {
		String path = "/data/data/"+mActivity.getPackageName()+"/shared_prefs";
		String path1 = "/data/data/"+mActivity.getPackageName()+"/databases";

		long size1 = getDirSize(mActivity.getFilesDir());
		getDirSize(new File(path));
		long size3= getDirSize(mActivity.getExternalCacheDir());
		long size4= getDirSize(mActivity.getCacheDir());
		long size5 = getDirSize(new File(path1));

		return formatFileSize(Math.round((size1+size4+size3+size5)*10.0)/10);
	}

	@Override
	protected void initData() {

	}


	@Override
	public void onClick(View v) {
		ft = ((MainUi) mActivity).fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		switch (v.getId()) {
		case R.id.iv_left:

			((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.iv_back:
			((MainUi) mActivity).fm.popBackStack();
			break;
		case R.id.iv_search://跳转到search


			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
			case R.id.tv_clear:
				CleanCache.cleanApplicationData(mActivity,files);
				// The label is set to a fixed text right after the call rather than measured
				// again.
				tv_cache.setText("Cache:   0.0M");
				break;
		default:
			break;
		}
	}
	/**
	 * Sums file lengths below dir recursively, adding each subdirectory's own length as well; a
	 * null dir or a plain file yields 0.
	 */
	public static long getDirSize(File dir) {
		if (dir == null) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else if (file.isDirectory()) {
				dirSize += file.length();
				dirSize += getDirSize(file); // 递归调用继续统计
			}
		}
		return dirSize;
	}

	/**
	 * Uses the largest unit the value reaches; for example, 1536 gives 1536 / 1024 = 1.5, shown as
	 * "1.50KB". With the pattern "#.00" a value under one has no leading zero, so 0 gives ".00B".
	 */
	public static String formatFileSize(long fileS) {// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}
}
