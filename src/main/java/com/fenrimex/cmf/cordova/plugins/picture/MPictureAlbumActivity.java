/*
 * Queries the media store once in onCreate and builds the folder map, then builds the folder popup
 * from that map and shows the folder with the most pictures. The popup and the grid both read
 * mDirs, so it must be filled before either is set up. Each folder switch makes a new
 * AlbumAdapter, and done reads the selection from whichever adapter is current.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.picture.album.AlbumAdapter;
import com.fenrimex.cmf.cordova.plugins.picture.album.CommonAdapter;
import com.fenrimex.cmf.cordova.plugins.picture.album.ViewHolder;
import com.fenrimex.picture.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's jpg and png pictures as the media store lists them, grouped by folder. One folder
 * at a time fills the grid (the fullest first; the folder list switches); at most extra "maxdcim"
 * can be chosen, and done returns them as the string list "list" with RESULT_OK.
 */
public class MPictureAlbumActivity extends Activity {

	// 文件夹路径 -> 图片名称(按修改时间, 最新的在最后)
	private final Map<String, List<String>> mDirs = new LinkedHashMap<String, List<String>>();
	private int maxdcim = 1;
	private AlbumAdapter mAdapter = null;
	private GridView mGirdView;
	private TextView mChooseDir;
	private TextView mTotalCount;
	private View mBottomLy;
	private PopupWindow mListDirPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_picture_album);
		maxdcim = getIntent().getIntExtra("maxdcim", 1);
		mGirdView = (GridView) findViewById(R.id.id_gridView);
		mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
		mTotalCount = (TextView) findViewById(R.id.id_total_count);
		mBottomLy = findViewById(R.id.id_bottom_ly);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> list = new ArrayList<String>();
				if (mAdapter != null) {
					// mAdapter stays null when the media store had no pictures, and done then
					// returns an empty list.
					list.addAll(mAdapter.getSelectedImage());
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("list", list);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mChooseDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A y offset equal to the bar's height puts the popup's bottom edge above the
				// bottom bar.
				mListDirPopup.showAtLocation(mBottomLy, Gravity.BOTTOM, 0, mBottomLy.getHeight());
			}
		});

		scanImages();
		initListDirPopup();
		String fullest = null;
		for (String dir : mDirs.keySet()) {
			// The strict greater-than keeps the earlier folder on a tie, so with folders of 5, 8
			// and 8 pictures the first folder of 8 is shown.
			if (fullest == null || mDirs.get(dir).size() > mDirs.get(fullest).size()) {
				fullest = dir;
			}
		}
		if (fullest != null) {
			showDir(fullest);
		}
	}

	// 从媒体库读取全部jpg, png图片, 按文件夹分组
	private void scanImages() {
		String mime = MediaStore.Images.Media.MIME_TYPE;
		// The query sorts by modification time in ascending order, and the LinkedHashMap keeps
		// folders in the order their first picture appears, so folders holding older pictures come
		// first in the popup.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, mime + "=? or " + mime + "=?",
				new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
		if (cursor == null) {
			// With no cursor, the map stays empty and no folder is shown.
			return;
		}
		while (cursor.moveToNext()) {
			File file = new File(cursor.getString(0));
			String dir = file.getParent();
			if (!mDirs.containsKey(dir)) {
				mDirs.put(dir, new ArrayList<String>());
			}
			mDirs.get(dir).add(file.getName());
		}
		cursor.close();
	}

	// 显示一个文件夹的图片, 之前的选择清空
	private void showDir(String dir) {
		List<String> names = mDirs.get(dir);
		mAdapter = new AlbumAdapter(this, names, R.layout.m_picture_grid_item, dir, maxdcim);
		mGirdView.setAdapter(mAdapter);
		mChooseDir.setText(new File(dir).getName());
		mTotalCount.setText(names.size() + "张");
	}

	// 文件夹列表弹出框
	private void initListDirPopup() {
		View view = LayoutInflater.from(this).inflate(R.layout.m_picture_list_dir, null);
		// The list is a copy of the keys at this moment, so popup positions line up with this list
		// and not with any later change to the map.
		final List<String> dirs = new ArrayList<String>(mDirs.keySet());
		ListView listDir = (ListView) view.findViewById(R.id.id_list_dir);
		listDir.setAdapter(new CommonAdapter<String>(this, dirs, R.layout.m_picture_list_item) {
			@Override
			public void convert(ViewHolder helper, String dir) {
				List<String> names = mDirs.get(dir);
				helper.setText(R.id.id_dir_item, new File(dir).getName());
				helper.setText(R.id.id_dir_item_count, names.size() + "张");
				// The last name in a folder's list is its most recently modified picture, which is
				// used as the folder's cover.
				helper.setImageByUrl(R.id.id_dir_item_image, dir + "/" + names.get(names.size() - 1));
			}
		});
		listDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showDir(dirs.get(position));
				mListDirPopup.dismiss();
			}
		});
		mListDirPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDisplayMetrics().heightPixels * 2 / 3, true);
	}
}
