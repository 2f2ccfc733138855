/*
 * Keeps a screen-sized copy for the preview and only a running angle; the full-size file is
 * decoded and turned just once, on save.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.picture.R;

import java.io.File;

/**
 * Turns the picture at extra "path" left or right in quarter turns. Saving writes the turned
 * picture back to the same file and returns RESULT_OK with "path"; back returns RESULT_CANCELED.
 */
public class MPictureEditActivity extends Activity {

	private String path;
	private Bitmap bitmap; // 屏幕大小的预览图
	private int degrees = 0; // 累计旋转角度
	private ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_picture_activity_edit);
		path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.titleText)).setText(new File(path).getName());
		img = (ImageView) findViewById(R.id.img);
		bitmap = MPictureActivity.loadScreenBitmap(this, path);
		img.setImageBitmap(bitmap);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.roateLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(270);
			}
		});
		findViewById(R.id.roateRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(90);
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void rotate(int turn) {
		if (bitmap == null) {
			return;
		}
		// Left adds 270, a quarter turn the other way; left twice gives 540 % 360 = 180, and left
		// then right gives 0.
		degrees = (degrees + turn) % 360;
		// Each turn rotates the untouched preview by the total angle instead of turning the last
		// result again.
		img.setImageBitmap(rotated(bitmap, degrees));
	}

	// 原图按累计角度旋转后写回原文件
	private void save() {
		try {
			// With no net turn, the file is left as it is and the screen still returns RESULT_OK.
			if (degrees != 0) {
				// The file is decoded at full size for the saved result, which is where running
				// out of memory is caught below.
				Bitmap full = BitmapFactory.decodeFile(path);
				PictureThumbUtil.saveBitmap(new File(path), rotated(full, degrees), 100);
			}
			Intent data = new Intent();
			data.putExtra("path", path);
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			Toast.makeText(this, "保存图片失败...", Toast.LENGTH_SHORT).show();
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "保存图片内存不足...", Toast.LENGTH_SHORT).show();
		}
	}

	static Bitmap rotated(Bitmap src, int degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// Filtering smooths the result; at 90 or 270 degrees the output's width and height swap.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
}
