/*
 * Opens the camera when the preview surface is created and releases it when the surface goes away,
 * so the camera field is null outside that window and the controls check it. A shot arrives in
 * onPictureTaken as JPEG bytes, is turned by the same angle as the preview, written through
 * PictureFileHelper under the image root, and its path is returned.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.fenrimex.picture.R;

/**
 * Camera preview with take, cancel and lamp controls. The shot is turned upright and saved as
 * extra "args_filename" in the image folder at extra "quality", and the screen closes, handing
 * back the file's path as extra "path".
 */
public class MOCRCameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private Camera camera = null;
	private View take;
	private View lamp;
	private boolean lampOn = false;
	private String filename;
	private int quality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_picture_ocr_activity);
		filename = getIntent().getStringExtra("args_filename");
		if (TextUtils.isEmpty(filename)) {
			// Without a name, the file is named after the current time in milliseconds, so
			// repeated shots get different names.
			filename = System.currentTimeMillis() + ".jpg";
		}
		quality = getIntent().getIntExtra("quality", 80);
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);

		take = findViewById(R.id.take);
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null) {
					// Disabling take keeps a second takePicture from starting while one is
					// pending; it is enabled again only when saving fails, since success closes
					// the screen.
					take.setEnabled(false);
					camera.takePicture(null, null, null, MOCRCameraActivity.this);
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lamp = findViewById(R.id.lamp);
		lamp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLamp(!lampOn);
			}
		});
	}

	// 预览方向: 竖屏时相机画面需转90度
	static int getRotation(Activity activity) {
		// Display rotation 0 to 3 maps to 90, 0, 270 and 180: upright gives (450 - 0) % 360 = 90,
		// and rotation 1 gives (450 - 90) % 360 = 0.
		return (450 - 90 * activity.getWindowManager().getDefaultDisplay().getRotation()) % 360;
	}

	private void setLamp(boolean on) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			// The state and the button image change only after the camera has accepted the flash
			// mode; on failure both stay as they were.
			lampOn = on;
			lamp.setBackgroundResource(on ? R.drawable.camera_lamp_on : R.drawable.m_picture_lamp_off);
		} catch (Exception e) {
			toast("闪光灯不可用");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(getRotation(this));
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			toast("相机打开异常...");
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	private void closeCamera() {
		// release always returns null, so this frees the camera and clears the field in one step.
		camera = release(camera);
	}

	// 停止预览并释放相机; 返回null
	static Camera release(Camera camera) {
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The picture is turned by the preview angle so the saved file looks the way the
			// preview did.
			if (getRotation(this) != 0) {
				bitmap = MPictureEditActivity.rotated(bitmap, getRotation(this));
			}
			PictureFileHelper fileHelper = new PictureFileHelper();
			fileHelper.initPath("", filename);
			PictureThumbUtil.saveBitmap(fileHelper.getFile(), bitmap, quality);
			setResult(RESULT_OK, new Intent().putExtra("path", fileHelper.getFile().getPath()));
			finish();
		} catch (Exception e) {
			toast("保存图片失败...");
			take.setEnabled(true);
			// The preview stopped for the shot and has to be restarted before take can be used
			// again.
			camera.startPreview();
		}
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
