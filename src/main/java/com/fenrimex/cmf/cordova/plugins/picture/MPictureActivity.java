/*
 * Shows one picture by its path; the static loader is shared with the edit screen, so both get the
 * same screen-sized bitmap and the same failure toast.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.picture.R;

import java.io.File;

/**
 * Shows the picture at extra "path", scaled to the screen, under a title bar with a back control.
 */
public class MPictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_picture_activity);
		String path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.titleText)).setText(new File(path).getName());
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Bitmap bitmap = loadScreenBitmap(this, path);
		// Without a bitmap, the image view keeps whatever the layout gave it.
		if (bitmap != null) {
			((ImageView) findViewById(R.id.img)).setImageBitmap(bitmap);
		}
	}

	// 按屏幕大小加载图片, 无法加载时提示并返回null
	static Bitmap loadScreenBitmap(Activity act, String path) {
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		Bitmap bitmap = null;
		try {
			// Screen width and height in pixels set the size limit; an exception and running out
			// of memory both fall through to the null case below.
			bitmap = PictureThumbUtil.getScaledBitmap(path, dm.widthPixels, dm.heightPixels);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		if (bitmap == null) {
			Toast.makeText(act, "图片无法打开", Toast.LENGTH_SHORT).show();
		}
		return bitmap;
	}
}
