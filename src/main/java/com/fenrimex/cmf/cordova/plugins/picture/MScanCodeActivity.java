/*
 * Opens the camera with the surface and registers for every preview frame. It then tries to read a
 * QR code from each frame until one decodes, which sets the result and closes the screen.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.fenrimex.cmf.plugins.RES;
import com.fenrimex.picture.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera preview that reads QR codes from the preview frames. The first code read is handed back
 * as extra "result" with RESULT_OK; cancel and back hand back an intent without it.
 */
public class MScanCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera = null;
	private Camera.Size size;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RES.layout("m_picture_scan_activity"));
		// Setting the cancelled result up front means cancel and back need no code of their own
		// and still return an intent.
		setResult(RESULT_CANCELED, new Intent());
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(MOCRCameraActivity.getRotation(this));
			camera.setPreviewDisplay(holder);
			// The preview size is read once here and used to describe every frame's layout to the
			// decoder.
			size = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "相机打开异常...", Toast.LENGTH_SHORT).show();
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
		camera = MOCRCameraActivity.release(camera);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive after finish, until the surface is destroyed and the camera
		// released; skipping them keeps a later read from replacing the result.
		if (isFinishing()) {
			return;
		}
		try {
			// The whole frame is scanned, its luminance plane taken as grey values at the preview
			// width and height.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// 本帧没有二维码, 等下一帧
		}
	}
}
