/*
 * Shows the image files of one folder newest-last-first and lets the user pick up to mCount of
 * them, keeping the picked full paths in mSelectedImage. Tapping the select icon toggles a pick
 * and darkens the picture, while tapping the picture opens MPictureActivity on that path. When
 * mCount is 1, a new pick replaces the old one.
 */
package com.fenrimex.cmf.cordova.plugins.picture.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenrimex.cmf.cordova.plugins.picture.MPictureActivity;
import com.fenrimex.cmf.plugins.RES;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends CommonAdapter<String> {

	/**
	 * Used only when mCount is 1, to clear the icon and dimming of the previous pick.
	 */
	private ImageView lastSelect = null;
	private ImageView lastImageView = null;

	/**
	 * Holds full paths built as mDirPath + "/" + item, not bare names.
	 */
	private List<String> mSelectedImage = new ArrayList<String>();

	/**
	 * 文件夹路径
	 */
	private String mDirPath;
	/**
	 * count is how many images are picked now; mCount is the most allowed.
	 */
	private int count = 0;
	private int mCount = 0;

	private Activity act;

	public AlbumAdapter(Context context, List<String> mDatas, int itemLayoutId,
			String dirPath, int count) {
		super(context, mDatas, itemLayoutId);
		act = (Activity) context;
		mDirPath = dirPath;
		mCount = count;
	}

	@Override
	public String getItem(int position) {
		// Reverses the order: with 5 items, position 0 returns index 4 and position 4 returns
		// index 0.
		return super.getItem(getCount() - 1 - position);
	}

	public List<String> getSelectedImage() {
		return mSelectedImage;
	}

	@Override
	public void convert(final ViewHolder helper, final String item) {

		// 设置no_pic
		helper.setImageResource(RES.id("id_item_image"),
				RES.drawable("m_picture_no"));
		// 设置no_selected
		helper.setImageResource(RES.id("id_item_select"),
				RES.drawable("m_picture_unselected"));
		// 设置图片
		helper.setImageByUrl(RES.id("id_item_image"), mDirPath + "/" + item);

		final ImageView mImageView = helper.getView(RES.id("id_item_image"));
		final ImageView mSelect = helper.getView(RES.id("id_item_select"));

		// Item views are reused, so the dimming is cleared here and added back below only if this
		// path is picked.
		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mSelect.setOnClickListener(new View.OnClickListener() {
			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v) {

				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item)) {
					if (mCount == 1) {
						lastSelect = null;
						lastImageView = null;
					}
					// Unpicking frees one slot under the limit.
					count--;
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(RES
							.drawable("m_picture_unselected"));
					mImageView.setColorFilter(null);
				} else if (mCount == 1) {
					// In single-pick mode, the count stays at 1 because the old pick is dropped
					// and the new one added.
					count = 1;
					if (lastSelect != null) {
						lastSelect.setImageResource(RES
								.drawable("m_picture_unselected"));
					}
					if (lastImageView != null) {
						lastImageView.setColorFilter(null);
					}
					lastSelect = mSelect;
					lastImageView = mImageView;

					mSelectedImage.clear();
					mSelectedImage.add(mDirPath + "/" + item);
					mSelect.setImageResource(RES
							.drawable("m_picture_selected"));
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				} else if (count >= mCount) {
					Toast.makeText(act, "最多只能选择" + mCount + "张图片",
							Toast.LENGTH_SHORT).show();
				} else {
					count++;
					mSelectedImage.add(mDirPath + "/" + item);
					mSelect.setImageResource(RES
							.drawable("m_picture_selected"));
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				}
			}
		});

		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String path = mDirPath + "/" + item;
				Intent intent = new Intent(act, MPictureActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("path", path);
				act.startActivity(intent);
			}
		});

		// 设置选中效果
		if (mSelectedImage.contains(mDirPath + "/" + item)) {
			// Restores the picked look for reused views whose path is already selected.
			mSelect.setImageResource(RES.drawable("m_picture_selected"));
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}
}
