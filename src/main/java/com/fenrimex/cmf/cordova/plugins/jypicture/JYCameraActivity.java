/*
 * Runs a full-screen camera for a Cordova picture plugin: it previews a hardware camera on a
 * SurfaceView, lets the user pick a photo category from a strip paged five slots at a time, and
 * saves each shot under that category. The request object and callback are read once in onCreate
 * from static fields of JYPicture and shared by every step. A capture goes takePicture, then
 * onPictureTaken writes the JPEG bytes, then a DealPictureTask thread scales, rotates, watermarks,
 * saves and optionally uploads for OCR. Back on the UI thread, doSuccessDeal reports the photo and
 * doEndDeal restarts the preview. The camera is opened in surfaceCreated and released in
 * surfaceDestroyed.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.cmf.cordova.plugins.picture.PictureFileHelper;
import com.fenrimex.cmf.cordova.plugins.picture.PictureThumbUtil;
import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfResponse;
import com.fenrimex.cmf.libraries.LogUtils;
import com.fenrimex.picture.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class JYCameraActivity extends Activity implements Callback, PictureCallback {
	private static final String TAG = JYCameraActivity.class.getSimpleName();
	// 成员变量
	private View takePicture;//拍照
	/**
	 * Shutter for categories that have an OCR code; refreshLayout shows either this one or
	 * takePicture for the selected category.
	 */
	private View takeOcrPicture;//拍照
	private View backView;
	private View changeCamera;
	private View lightOn;
	private View lightOff;
	private View lightAuto;
	private View lightTouch;
	private SurfaceView surfaceView;
	private ImageView flashlight;
	/**
	 * Popup row holding the four flash choices; isFlashMenuOpen tracks whether it is visible.
	 */
	private View flashlight_item;
	private OrientationEventListener mOrientationListener;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * True while the repeating focus loop runs: each focus completion posts message 10 two seconds
	 * later, and the handler refocuses only while this is still true.
	 */
	private boolean isAutoFocus = false;
	// 操作系统提供的文件操作辅助对象
	private PictureFileHelper fileHelper;
	// 系统宽高
	private int screenWidth, screenHeight;
	// 插件对象
	private JYPictureObj jyPictureObj;
	/**
	 * Cordova callback that each saved photo is sent to with keepCallback set, so one callback
	 * serves several photos.
	 */
	private CallbackContext callback;
	private ProgressDialog dialogLoading = null;
	// 摄像头的位置
	private int cameraPosition = 1; // 0:Front_Facing 1:Back_Facing
	private Boolean isFlashMenuOpen = false;
	/**
	 * Flash mode chosen in the UI, one of the Camera.Parameters FLASH_MODE_* strings. OFF and
	 * TORCH are written to the camera at once; ON and AUTO are only recorded here and written just
	 * before a capture, then turned off again in onPictureTaken.
	 */
	private String FLASH_MODE = "off";
	private ViewPager viewpager;
	private LinearLayout ll_viewpager;
	private View left;
	private View right;
	/**
	 * One inflated page per five categories; category k sits on page k/5 in the slot tagged
	 * "layout" + (k % 5).
	 */
	private List<View> viewContainer = new ArrayList<View>();
	/**
	 * Position of the selected category in jyPictureObj's list; it picks the directory, counters,
	 * limit and OCR settings of the next photo.
	 */
	private int index = 0;
	/**
	 * OCR code of the capture in progress, 0 for a plain photo. Set by the shutter click on the UI
	 * thread and read by the worker thread and by the UI code after it.
	 */
	private int ocrCode = 0;
	/**
	 * Text returned by the OCR upload, or an empty string when a successful response had no
	 * content.
	 */
	private String ocrString = null;
	private View ocrForeground;
	public AlertDialog mDialog;

	// 自动对焦异步句柄回调
	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera autoFocusCamera) {
			// The focus result is not checked: another focus is scheduled 2000 ms later through
			// message 10, giving continuous refocusing until stopAutoFocus removes the pending
			// message.
			handler.sendEmptyMessageDelayed(10, 2000);
		}
	};

	// 对象回调方法
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 10 drives the focus loop. Message 1 sets the flash icon from FLASH_MODE and
			// closes the flash menu; the flash listeners post it rather than touching the icon
			// themselves.
			if (msg.what == 10) {
				// The camera may have been released between the post and now; clearing the flag
				// ends the loop.
				if (camera == null) {
					isAutoFocus = false;
				} else if (isAutoFocus) {
					camera.autoFocus(autoFocusCallback);
				}
			} else if (msg.what == 1) {
				if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_ON)) {
					flashlight.setImageResource(R.drawable.jypicture_flashlight_turnon_btn);
				} else if (FLASH_MODE.equals(Parameters.FLASH_MODE_OFF)) {
					flashlight.setImageResource(R.drawable.jypicture_flashlight_turnoff_btn);
				} else if (FLASH_MODE.equals(Parameters.FLASH_MODE_AUTO)) {
					flashlight.setImageResource(R.drawable.jypicture_flashlight_auto_btn);
				} else if (FLASH_MODE.equals(Parameters.FLASH_MODE_TORCH)) {
					flashlight.setImageResource(R.drawable.jypicture_flashlight_touch_btn);
				}
				isFlashMenuOpen = false;
				flashlight_item.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero animations make the camera screen appear without a transition; onBackPressed does
		// the same on exit.
		this.overridePendingTransition(0, 0);

		// 获得界面对象
		this.initView();

		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		System.out.println("screen>>>>" + metric.heightPixels + ":" + metric.widthPixels);
		// Camera sizes are listed landscape, so the short side is kept as width and the long side
		// as height whatever the current orientation; a 1080x1920 portrait or 1920x1080 landscape
		// display both give screenWidth 1080 and screenHeight 1920.
		screenWidth = Math.min(metric.widthPixels, metric.heightPixels);
		screenHeight = Math.max(metric.widthPixels, metric.heightPixels);

		fileHelper = new PictureFileHelper();
		// Request object and callback come from static fields of JYPicture and must be set before
		// this activity starts, since the next lines call methods on jyPictureObj.
		jyPictureObj = JYPicture.jyPictureObj;
		callback = JYPicture.callback;
		index = jyPictureObj.getDefaultIndex();
		jyPictureObj.initLocalNumber();

		// Order matters: initViewpager reads index and the category list and ends in
		// refreshLayout, which needs the views found by initView.
		this.initViewpager();
		this.initClickAction();

	}

	private void initClickAction() {
		takePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain shot: ocrCode 0 makes the worker skip the upload and report the photo at
				// once.
				ocrCode = 0;
				takeOcrPicture.setVisibility(View.GONE);
				takePicture();
			}
		});
		takeOcrPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the selected category's OCR code; a positive code hides the plain shutter,
				// and the worker will upload the saved file to that category's OCR URL.
				ocrCode = jyPictureObj.getDetailObj(index).getOcrCode();
				if (ocrCode > 0) {
					takePicture.setVisibility(View.GONE);
				}
				
				takePicture();
			}
		});
		surfaceView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the view's own touch and click
				// handling still runs.
				event.getAction();
				return false;
			}
		});
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doDone();
			}
		});
		flashlight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doFlashLight(isFlashMenuOpen);
			}
		});
		changeCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while the switch runs, so repeated taps cannot start a second switch;
				// enabled again after it, also when there is no other camera or it did not open.
				changeCamera.setEnabled(false);
				doChangeCamera();
				changeCamera.setEnabled(true);
				// After a switch the flash is forced to off, both in the camera parameters and,
				// via message 1, in the icon.
				if (!FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					FLASH_MODE = Camera.Parameters.FLASH_MODE_OFF;
					setCameraFlashMode();

					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		});
		lightOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ON is not applied now: the camera is set to off and FLASH_MODE only records the
				// choice, so the lamp stays dark during preview; takePicture applies ON right
				// before the shot.
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				FLASH_MODE = Camera.Parameters.FLASH_MODE_ON;

				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
		lightOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OFF takes effect on the camera immediately.
				FLASH_MODE = Parameters.FLASH_MODE_OFF;
				setCameraFlashMode();

				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
		lightAuto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as ON: the camera stays off until takePicture writes AUTO just before the
				// shot.
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				FLASH_MODE = Parameters.FLASH_MODE_AUTO;

				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
		lightTouch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Torch is written at once so the lamp stays lit during preview.
				FLASH_MODE = Parameters.FLASH_MODE_TORCH;
				setCameraFlashMode();

				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}

	private void initView() {
		setContentView(R.layout.jy_activity_camera);
		takePicture = findViewById(R.id.takePicture);
		takeOcrPicture = findViewById(R.id.takeOcrPicture);
		backView = findViewById(R.id.done);
		ocrForeground = findViewById(R.id.foreground);
		changeCamera = findViewById(R.id.changecamera);
		flashlight = (ImageView) findViewById(R.id.flashlight);
		flashlight_item = findViewById(R.id.flashlight_item);
		flashlight_item.setVisibility(View.GONE);
		lightOn = findViewById(R.id.turnon);
		lightOff = findViewById(R.id.turnoff);
		lightAuto = findViewById(R.id.turnauto);
		lightTouch = findViewById(R.id.turntouch);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		this.holder = surfaceView.getHolder();
		this.holder.addCallback(this);
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.setClickable(true);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);

		// 定义加载dialog
		dialogLoading = new ProgressDialog(this);
		dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogLoading.setIndeterminate(false);
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogLoading.setCancelable(false);
		dialogLoading.setMessage("正在处理");
	}

	/**
	 * Writes FLASH_MODE to the camera only for the back camera (cameraPosition 1); for the front
	 * camera the parameters are read but not set. Needs an open camera.
	 */
	private void setCameraFlashMode() {
		Parameters parameters = camera.getParameters();
		parameters.setFlashMode(FLASH_MODE);
		if (cameraPosition == 1) {
			camera.setParameters(parameters);
		}
	}

	/**
	 * Like the other overload but with an explicit mode, used to turn the lamp off without
	 * changing the user's choice; the parameter shadows the field.
	 */
	private void setCameraFlashMode(String FLASH_MODE) {
		Parameters parameters = camera.getParameters();
		parameters.setFlashMode(FLASH_MODE);
		if (cameraPosition == 1) {
			camera.setParameters(parameters);
		}
	}

	/**
	 * 函数名 : takePicture 功能描述 : 拍摄 参数及返回值 :
	 */
	private void takePicture() {
		// Nothing happens when no camera is open, for example after setCameraSize found no usable
		// size and closed it.
		if (camera != null) {
			// 检查拍摄最大张数
			if (checkPictureNum()) {
				// Both shutters stay disabled until doEndDeal or the failure branch of
				// onPictureTaken enables them again, so a second capture cannot start while a
				// photo is processed.
				takePicture.setEnabled(false);
				takeOcrPicture.setEnabled(false);
				// 停止自动对焦
				stopAutoFocus();

				// Focus was cancelled first so a pending message 10 cannot refocus during the
				// capture; ON or AUTO reaches the camera only here.
				if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_ON) || FLASH_MODE.equals(Parameters.FLASH_MODE_AUTO)) {
					setCameraFlashMode();
				}
				// Only the JPEG callback is given (shutter, raw and postview are null), so
				// onPictureTaken receives compressed bytes.
				camera.takePicture(null, null, null, this);
			} else {
				this.toast(jyPictureObj.getDetailObj(index).getName() + "已达到最大拍照张数");
			}
		}
	}

	/**
	 * 函数名 : startAutoFocus 功能描述 : 自动对焦 参数及返回值 :
	 */
	private void startAutoFocus() {
		// Any exception from autoFocus ends the loop through stopAutoFocus.
		try {
			if (camera != null) {
				isAutoFocus = true;
				camera.autoFocus(autoFocusCallback);
			}
		} catch (Exception e) {
			stopAutoFocus();
		}
	}
	
	private void stopAutoFocus() {
		try {
			if (camera != null) {
				// The pending message is removed before cancelling so the loop cannot restart;
				// isAutoFocus is cleared even when cancelAutoFocus throws.
				this.handler.removeMessages(10);
				camera.cancelAutoFocus();
				isAutoFocus = false;
			}
		} catch (Exception e) {
			isAutoFocus = false;
		}
	}

	/**
	 * Size changes need no action: sizes are chosen in openCamera, and 180-degree turns are
	 * handled by screenChange.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder mHolder, int format, int w, int h) {
	}

	/**
	 * Each time the surface is created the camera is reopened through doOpen(), which uses
	 * Camera.open() without an id.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.doOpen();
	}

	private float convert(Size size) {
		return convert(size.width, size.height);
	}

	/**
	 * Aspect ratio rounded to two decimals so near-equal ratios compare equal: 1920x1080 gives
	 * 1.777..., rounded 178/100 = 1.78, the same as 1280x720.
	 */
	private float convert(int w, int h) {
		float value = ((float) w) / h;
		int i = Math.round(value * 100);
		return ((float) i) / 100;
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the display rotation to the degrees passed to setDisplayOrientation: ROTATION_0 gives
	 * 90, 90 gives 0, 180 gives 270 and 270 gives 180. dealPicture rotates the saved back-camera
	 * bitmap by the same amount.
	 */
	private int getDisplayRotation() {
		int rot = 90;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			rot = 0;
			break;
		case Surface.ROTATION_180:
			rot = 270;
			break;
		case Surface.ROTATION_270:
			rot = 180;
			break;
		default:
			break;
		}
		return rot;
	}

	/**
	 * Any previous camera is released first. Any exception while opening or configuring shows a
	 * toast and leaves camera null, which doOpen checks before starting preview.
	 */
	private void openCamera(SurfaceHolder holder, int cameraId) {
		closeCamera();
		try {
			camera = Camera.open(cameraId);
			Parameters param = camera.getParameters();
			camera.setDisplayOrientation(getDisplayRotation());
			camera.setParameters(param);
			// Sizes are chosen before the preview display is attached; setCameraSize closes the
			// camera itself when no size fits.
			this.setCameraSize();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			this.toast("相机打开异常...");
			this.closeCamera();
		}
	}

	/**
	 * Same steps with Camera.open(), which opens the first back-facing camera.
	 */
	private void openCamera(SurfaceHolder holder) {
		closeCamera();
		try {
			camera = Camera.open();
			Parameters param = camera.getParameters();
			camera.setDisplayOrientation(getDisplayRotation());
			camera.setParameters(param);
			this.setCameraSize();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			this.toast("相机打开异常...");
			this.closeCamera();
		}
	}

	/**
	 * A picture size passes only when both sides strictly exceed the target; with target
	 * 1600x1200, 1920x1080 fails because 1080 is not above 1200. A target of 0 or less lets every
	 * size pass on that side.
	 */
	private boolean isUseThis(int orientation, int width, int height) {
		boolean isOkSize = false;
		if (height > jyPictureObj.getTargetHeight() && width > jyPictureObj.getTargetWidth()) {
			isOkSize = true;
		}
		if (!isOkSize) {
			return false;
		}
		return true;
	}

	/**
	 * The camera is released whenever the surface goes, for example when the activity is hidden,
	 * and reopened by surfaceCreated.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.doClose();
	}

	/**
	 * Preview and the focus loop start only when openCamera left a camera open.
	 */
	private void doOpen() {
		openCamera(holder);
		startOrientationChangeListener();
		if (camera != null) {
			camera.startPreview();
			this.startAutoFocus();
		}
	}

	private void doOpen(int cameraId) {
		openCamera(holder, cameraId);
		startOrientationChangeListener();
		if (camera != null) {
			camera.startPreview();
			if (!changeCamera.isEnabled()) {
				changeCamera.setEnabled(true);
			}
			this.startAutoFocus();
		}
	}

	/**
	 * The focus loop is stopped while the camera still exists, so cancelAutoFocus can run before
	 * release.
	 */
	private void doClose() {
		stopOrientationChangeListener();
		this.stopAutoFocus();
		closeCamera();
	}

	/**
	 * stopPreview and release are tried separately, so a failing stopPreview still lets release
	 * run; camera is set to null in every case.
	 */
	private void closeCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage());
			}
			try {
				camera.release();
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage());
			}
		}
		camera = null;
	}

	/**
	 * Worker thread for the slow part of a capture; dealPicture's outcome is handed back with
	 * runOnUiThread because views and dialogs are touched only there.
	 */
	private class DealPictureTask extends Thread {
		@Override
		public void run() {
			// An exception or OutOfMemoryError leaves result false, so after its toast the else
			// branch still runs doEndDeal and the screen recovers.
			boolean result = false;
			try {
				result = dealPicture();
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage());
				JYCameraActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JYCameraActivity.this.toast("处理图片失败...");
					}
				});
			} catch (OutOfMemoryError e) {
				LogUtils.e(TAG, e.getMessage());
				JYCameraActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JYCameraActivity.this.toast("处理图片内存不足...");
					}
				});
			}
			if (result) {
				JYCameraActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With OCR the result dialog comes first and counting, reporting and
						// restart wait for its close button; without OCR the photo is reported and
						// the screen restarted at once.
						if (ocrCode > 0) {
							doNewSuccessOcrDeal(ocrString);
							
						} else {
							doSuccessDeal();
							doEndDeal();
						}
						
					}
				});
			} else {
				JYCameraActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JYCameraActivity.this.doEndDeal();
					}
				});
			}
		}
	}

	/**
	 * Builds the path filedir/categoryCode/ plus prefix + millis + ".jpg", adding a separator to
	 * each non-empty part that lacks one; filedir "pics", code "A1" and prefix "x_" give dir
	 * "pics/A1/" and name "x_<millis>.jpg". Null parts become empty.
	 */
	private void initFileHelper() {
		String dir1 = jyPictureObj.getFiledir();
		if (dir1 == null)
			dir1 = "";
		if (dir1.length() > 0 && !dir1.endsWith(File.separator)) {
			dir1 = dir1 + File.separator;
		}
		String dir2 = jyPictureObj.getDetailObj(index).getCode();
		if (dir2 == null)
			dir2 = "";
		if (dir2.length() > 0 && !dir2.endsWith(File.separator)) {
			dir2 = dir2 + File.separator;
		}
		String dir = dir1 + dir2;
		String name = System.currentTimeMillis() + ".jpg";
		if (!TextUtils.isEmpty(jyPictureObj.getDetailObj(index).getFilenamePrefix()))
			name = jyPictureObj.getDetailObj(index).getFilenamePrefix() + name;
		fileHelper.initPath(dir, name);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Called with the JPEG bytes of the shot; the screen stays blocked by the spinner until
		// the worker finishes.
		try {
			// Lamp goes back to off right after the shot; FLASH_MODE keeps the user's choice for
			// the next capture.
			if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_ON) || FLASH_MODE.equals(Parameters.FLASH_MODE_AUTO)) {
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			// 显示处理框
			dialogLoading.show();
			// 初始化文件对象
			initFileHelper();
			// 生成照片
			File file = new File(fileHelper.getCompletePath());
			// A file already at this path is replaced; the name carries the millisecond time.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			// The camera's JPEG is written first; the worker reads it back from this path.
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
				os.flush();
			} finally {
				os.close();
			}
			// 处理图片
			new DealPictureTask().start();
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage());
			this.toast("保存图片失败...");
			// This camera is the callback parameter, which shadows the field; preview stops after
			// a capture, so it is restarted here.
			camera.startPreview();
			this.startAutoFocus();
			takePicture.setEnabled(true);
			takeOcrPicture.setEnabled(true);
		}
	}
	
	/**
	 * Shows the recognized text in a non-cancelable dialog titled with the category name. Its
	 * close button is the only way on: it reports the photo with the OCR result when the text is
	 * non-empty and not the literal "null", then restarts the camera through doEndDeal.
	 */
	private void doNewSuccessOcrDeal(final String content){
		
		JYPictureDetailObj detailObj = jyPictureObj.getDetailObj(index);
		String title = detailObj.getName();
		mDialog = showBaseDialog(this, R.layout.jy_ocr_dialog);
		View view = mDialog.findViewById(R.id.jy_dialog_ocr_close);
		TextView jy_dialog_ocr_content = (TextView)mDialog.findViewById(R.id.jy_dialog_ocr_content);
		TextView jy_dialog_ocr_title = (TextView)mDialog.findViewById(R.id.jy_dialog_ocr_title);
		jy_dialog_ocr_content.setText(content);
		jy_dialog_ocr_title.setText(title);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (content != null && !content.equals("") && !content.equals("null")) {
					doSuccessDeal(ocrCode, content);
				}
				doEndDeal();
				
				mDialog = null;
			}
		});
	}
	
	/**
	 * The layout is set after show(), since an AlertDialog installs its own content when first
	 * shown. Stores the dialog in mDialog as well as returning it; returns null when the activity
	 * is finishing.
	 */
	protected AlertDialog showBaseDialog(Activity activity, int resId) {
		if (!activity.isFinishing()) {
			mDialog = new AlertDialog.Builder(activity, R.style.dialog).create();
			mDialog.getWindow().setGravity(Gravity.CENTER);
			mDialog.show();
			mDialog.setContentView(resId);
			mDialog.setCancelable(false);
			return mDialog;
		}
		return null;
	}

	/**
	 * Last display rotation (a Surface.ROTATION_* value, 0 to 3) seen by the orientation listener.
	 */
	private int lastRotation = 0;

	/**
	 * Created once and enabled; stopOrientationChangeListener sets it to null so a later doOpen
	 * builds a new one.
	 */
	private void startOrientationChangeListener() {
		if (mOrientationListener == null) {
			this.lastRotation = getWindowManager().getDefaultDisplay().getRotation();
			mOrientationListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int degrees) {
					int rotation = getWindowManager().getDefaultDisplay().getRotation();
					// The display rotation, not the sensor angle, is compared; a difference of 2
					// is a 180-degree turn, such as ROTATION_90 (1) to ROTATION_270 (3), and only
					// those reorient the preview.
					if (Math.abs(rotation - lastRotation) == 2) {
						lastRotation = rotation;
						screenChange(getResources().getConfiguration());
					}
				}
			};
			mOrientationListener.enable();
		}
	}

	private void stopOrientationChangeListener() {
		if (mOrientationListener != null) {
			mOrientationListener.disable();
			mOrientationListener = null;
		}
	}

	/**
	 * Reapplies display orientation and preview and picture sizes for the new rotation; with no
	 * camera it does nothing.
	 */
	private void screenChange(Configuration config) {
		if (camera != null) {
			lastRotation = getWindowManager().getDefaultDisplay().getRotation();
			camera.setDisplayOrientation(getDisplayRotation());
			this.setCameraSize();
		}
	}

	/**
	 * Picks a matching preview and picture size and applies them; returns false, after closing the
	 * camera when nothing fits.
	 */
	private boolean setCameraSize() {
		Parameters param = camera.getParameters();
		List<Size> previewList = new ArrayList<Size>();
		List<Size> pictureList = new ArrayList<Size>();
		List<Size> list = param.getSupportedPreviewSizes();
		if (list == null || list.isEmpty()) {
			return false;
		}
		boolean order;
		// Devices may list sizes in either order, so each list is made ascending by width: if the
		// first width exceeds the last, every entry is inserted at the front, reversing it.
		order = list.get(0).width <= list.get(list.size() - 1).width;
		for (Size s : list) {
			if (order)
				previewList.add(s);
			else
				previewList.add(0, s);
		}

		list = param.getSupportedPictureSizes();
		if (list == null || list.isEmpty()) {
			return false;
		}
		order = list.get(0).width <= list.get(list.size() - 1).width;
		for (Size s : list) {
			if (order)
				pictureList.add(s);
			else
				pictureList.add(0, s);
		}

		Size sizeUseable = null;
		Size sizePreview = null;
		Size sizePicture = null;
		// Preview and picture sizes are given landscape (long side as width), so the screen's
		// ratio is taken the same way.
		float screenRatio = convert(screenHeight, screenWidth);
		boolean isHave = false;
		boolean isOver1600 = false;
		// From the largest preview down, the first preview of width 1600 or more whose ratio
		// equals the screen's wins, paired with the smallest picture of the same ratio that passes
		// isUseThis. Reaching a preview narrower than 1600 stops the search and sets isOver1600.
		for (int i = (previewList.size() - 1); i >= 0; i--) {
			sizePreview = previewList.get(i);
			if (sizePreview.width < 1600) {
				isOver1600 = true;
				break;
			}
			float sizePreviewRatio = convert(sizePreview);
			if (screenRatio == sizePreviewRatio) {
				for (int j = 0; j < pictureList.size(); j++) {
					sizePicture = pictureList.get(j);
					float sizePictureRatio = convert(sizePicture);
					if (sizePreviewRatio == sizePictureRatio) {
						if (isUseThis(this.getResources().getConfiguration().orientation, sizePicture.width,
								sizePicture.height)) {
							isHave = true;
							break;
						}
					}
				}
			}
			if (isHave)
				break;
		}
		// Fallback: the largest preview with the largest picture of the same ratio, without the
		// screen ratio or target checks. Previews up to 1280x720 (1.78) with pictures 3840x2160
		// (1.78) and 4000x3000 (1.33) give 1280x720 and 3840x2160.
		if (isOver1600) {
			sizePreview = previewList.get(previewList.size() - 1);
			float sizePreviewRatio = convert(sizePreview);
			for (int j = (pictureList.size() - 1); j >= 0; j--) {
				sizePicture = pictureList.get(j);
				float sizePictureRatio = convert(sizePicture);
				if (sizePreviewRatio == sizePictureRatio) {
					isHave = true;
					break;
				}
			}
		}

		// When isHave is true, sizePicture still holds the picture matched by the loop that set
		// it.
		if (isHave)
			sizeUseable = sizePreview;
		if (sizeUseable == null) {
			this.toast("无适配尺寸...");
			this.closeCamera();
			return false;
		}
		param.setPreviewSize(sizePreview.width, sizePreview.height);
		param.setPictureSize(sizePicture.width, sizePicture.height);
		camera.setParameters(param);
		return true;
	}

	/**
	 * The on-screen back control behaves like the hardware back key.
	 */
	private void doDone() {
		this.onBackPressed();
	}

	/**
	 * The flag passed in is the current menu state, so an open menu closes and a closed one opens.
	 */
	private void doFlashLight(boolean isMenuOpen) {
		if (!isMenuOpen) {
			flashlight_item.setVisibility(View.VISIBLE);
			isFlashMenuOpen = true;
		} else {
			isFlashMenuOpen = false;
			flashlight_item.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the first camera facing the other way and switches to it, then updates cameraPosition;
	 * with no such camera, for example a single back camera, nothing changes.
	 */
	private void doChangeCamera() {

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraPosition == 1) {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					doClose();
					doOpen(camIdx);
					cameraPosition = 0;

					break;
				}
			} else {
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					doClose();
					doOpen(camIdx);
					cameraPosition = 1;

					break;
				}
			}
		}
	}

	/**
	 * 按钮监控,仅监听返回键事件
	 */
	@Override
	public void onBackPressed() {
		// Result is RESULT_OK with no intent data; photos were already delivered through the
		// Cordova callback as they were taken.
		this.setResult(RESULT_OK);
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	// 检查拍摄最大张数是否已达到
	private boolean checkPictureNum() {
		JYPictureDetailObj detailObj = jyPictureObj.getDetailObj(index);
		// A maximum of 0 or less means no limit; otherwise local plus server count must stay below
		// it. With max 3, one local and one on the server give 2 < 3, so one more shot is allowed;
		// at 3 the toast is shown.
		return (detailObj.getMaxPhoto() <= 0 || (detailObj.getLocalNum() + detailObj.getSerNum()) < detailObj.getMaxPhoto());
	}

	// 从本地加载图片并进行处理
	private boolean dealPicture() throws Exception, OutOfMemoryError {
		Bitmap bitmap = null;
		String path = fileHelper.getCompletePath();

		// size[0], the screen's long side, seeds a target that is 0 or less when memory runs out.
		int[] size = { screenHeight, screenWidth };

		// 按指定大小读取bitmap，内存不足时缩小目标尺寸后重试
		while (true) {
			try {
				// 取缩放后的位图
				bitmap = PictureThumbUtil.getScaledBitmap(path, jyPictureObj.getTargetWidth(),
						jyPictureObj.getTargetHeight());

				// A null decode becomes an exception, which leaves the loop and is reported by
				// DealPictureTask as a processing failure.
				if (bitmap == null) {
					throw new Exception();
				}
				// 按屏幕方向旋转位图; the front camera's photo (sensor at 270, not mirrored) turns the
				// other way: 90 becomes 270.
				float rotation = this.getDisplayRotation();
				if (cameraPosition == 0) {
					rotation = (360 - rotation) % 360;
				}
				Matrix m = new Matrix();
				m.setRotate(rotation, (float) bitmap.getWidth() / 2,
						(float) bitmap.getHeight() / 2);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				// 画水印
				if (jyPictureObj.getWatermarkText() != null && !jyPictureObj.getWatermarkText().equals("")) {
					bitmap = PictureThumbUtil.addWatermarkToPicture(getResources().getColor(android.R.color.background_dark),
							bitmap, jyPictureObj.getWatermarkText());
				}

				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = null;
				System.gc();
				System.runFinalization();

				if (jyPictureObj.getTargetHeight() <= 0) {
					jyPictureObj.setTargetHeight(size[0] * 2);
				}
				if (jyPictureObj.getTargetHeight() > 0) {
					jyPictureObj.setTargetHeight((int) (jyPictureObj.getTargetHeight() * 0.8));
				}
				if (jyPictureObj.getTargetWidth() <= 0) {
					jyPictureObj.setTargetWidth(size[0] * 2);
				}
				if (jyPictureObj.getTargetWidth() > 0) {
					jyPictureObj.setTargetWidth((int) (jyPictureObj.getTargetWidth() * 0.8));
				}
			}
		}
		// 写入图片，并存入相册，并回收位图
		File file = fileHelper.getFile();
		// The processed bitmap is written to the category file; a failure of the optional album
		// copy is caught so it does not fail the capture.
		PictureThumbUtil.saveBitmap(file, bitmap, jyPictureObj.getQuality());
		if (jyPictureObj.isSaveToPhotoAlbum()) {
			try {
				PictureThumbUtil.saveAlbum(this, bitmap, jyPictureObj.getQuality());
			} catch (Exception e) {
			}

		}

		if (jyPictureObj.isThumbnail()) {
			PictureThumbUtil.saveThumbnail(file);
		}

		if (bitmap != null) {
			bitmap.recycle();
		}
		// For OCR the saved file is sent as multipart field "upfile" to the category's OCR URL
		// from this worker thread. On failure the OCR state is reset and false is returned, so
		// only doEndDeal runs and the photo is neither counted nor reported.
		if (this.ocrCode > 0) {
			this.ocrString = null;

			CmfResponse response = CmfHttp.create()
					.url(jyPictureObj.getDetailObj(index).getOcrUrl())
					.add("upfile", fileHelper.getFile()).multipart().response();
			if (response.success()) {
				this.ocrString = response.content();
				if (this.ocrString == null) {
					this.ocrString = "";
				}
			} else {
				this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						JYCameraActivity.this.toast("识别失败！");
					}
				});
				this.doOcrFail();
				return false;
			}

		}
		return true;
	}

	/**
	 * Clears the OCR state and passes the file to PictureThumbUtil.deleteImageFile; an exception
	 * from it is caught.
	 */
	private void doOcrFail() {
		this.ocrCode = 0;
		this.ocrString = null;
		try {
			PictureThumbUtil.deleteImageFile(fileHelper.getFile());
		} catch (Exception e) {
		}
	}

	public void doEndDeal() {
		// Last step of every capture path except the early failure in onPictureTaken, run on the
		// UI thread; it clears fileHelper, so doSuccessDeal, which reads the helper's path, must
		// run before it.
		fileHelper.clear();
		// 隐藏处理框
		dialogLoading.dismiss();
		// 重启镜头; a camera released with the surface meanwhile is opened again with it
		if (camera != null) {
			camera.startPreview();
			this.startAutoFocus();
		}
		takePicture.setEnabled(true);
		takeOcrPicture.setEnabled(true);
	}

	private void doSuccessDeal() {
		this.doSuccessDeal(0, null);
	}

	/**
	 * Counts the photo in its category, refreshes that slot's badge and sends a JSON result built
	 * from the file helper; keepCallback leaves the Cordova callback open for further photos.
	 */
	private void doSuccessDeal(int ocrCode, String ocrString) {
		// 更新界面
		JYPictureDetailObj detailObj = this.jyPictureObj.getDetailObj(index);
		detailObj.addLocalNum();
		View v = this.getLayout(index);
		JYNumberView num = (JYNumberView) v.findViewById(R.id.number);
		num.setNumber(detailObj.getLocalNum(), detailObj.getSerNum());
		// 设置回调数据
		JYPictureBackObj backObj = new JYPictureBackObj(fileHelper,
				jyPictureObj.isBase64(),
				jyPictureObj.isThumbnail());
		if (ocrCode > 0) {
			backObj.setOcr(ocrCode, ocrString);
		}
		JSONObject message = backObj.toJSON();
		PluginResult progressResult = new PluginResult(Status.OK, message);
		progressResult.setKeepCallback(true);
		callback.sendPluginResult(progressResult);
	}

	private void initViewpager() {
		ll_viewpager = (LinearLayout) this.findViewById(R.id.ll_viewpager);
		viewpager = (ViewPager) this.findViewById(R.id.viewpager);
		left = this.findViewById(R.id.left);
		right = this.findViewById(R.id.right);

		List<JYPictureDetailObj> list = this.jyPictureObj.getList();
		// Pages of five, rounded up: 12 categories give 12/5+1 = 3 pages, 10 give 10/5+1-1 = 2,
		// and 0 give 0.
		int pagerSize = list.size() / 5 + 1;
		if ((list.size()) % 5 == 0) {
			pagerSize -= 1;
		}
		for (int i = 0; i < pagerSize; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.jy_item_pager, viewpager, false);
			// Each page has slots tagged layout0 to layout4; slots past the last category on the
			// final page keep their inflated content and get no listener.
			int start = i * 5, end = Math.min(start + 5, list.size());
			for (int j = start; j < end; j++) {
				JYPictureDetailObj obj = list.get(j);
				int k = j % 5;
				View v = view.findViewWithTag("layout" + k);
				TextView text = (TextView) v.findViewById(R.id.text);
				JYNumberView num = (JYNumberView) v.findViewById(R.id.number);
				text.setText(obj.getName());
				num.setNumber(obj.getLocalNum(), obj.getSerNum());

				v.setOnClickListener(new OnLayoutClickListener(j));
			}
			viewContainer.add(view);
		}

		viewpager.setAdapter(new JYPagerAdapter());
		viewpager.setOnPageChangeListener(new OnJYPageChangeListener());
		// Opens on the page holding the default category and highlights its slot; refreshLayout
		// then sets the shutter and OCR overlay for it.
		int defaultPager = index / 5;
		viewpager.setCurrentItem(defaultPager);

		View v = this.getLayout(index);
		this.setLayoutColor(v, true);
		this.initPagerArrow();
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = viewpager.getCurrentItem();
				if (--item >= 0) {
					viewpager.setCurrentItem(item, true);
				}
			}
		});
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = viewpager.getCurrentItem();
				if (++item < viewContainer.size()) {
					viewpager.setCurrentItem(item, true);
				}
			}
		});

		this.refreshLayout(v);
	}

	/**
	 * Serves the prebuilt pages in viewContainer; the same view objects are reused for every
	 * instantiation.
	 */
	private class JYPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewContainer.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(viewContainer.get(position));
		}

		/**
		 * The view is removed before being added, so instantiating a page whose view is still
		 * attached does not add a view that already has a parent.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).removeView(viewContainer.get(position));
			((ViewPager) container).addView(viewContainer.get(position));
			return viewContainer.get(position);
		}
	}

	/**
	 * Maps a category index to its slot view; index 7 gives page 1 and tag "layout2".
	 */
	private View getLayout(int index) {
		Integer[] arr = this.getPagerIndex(index);
		View view = viewContainer.get(arr[0]);
		return view.findViewWithTag("layout" + arr[1]);
	}

	/**
	 * Returns {page, slot} for a category index, five slots per page.
	 */
	public Integer[] getPagerIndex(int layoutIndex) {
		int viewIndex = layoutIndex % 5;
		int pagerIndex = layoutIndex / 5;
		Integer[] arr = { pagerIndex, viewIndex };
		return arr;
	}

	/**
	 * The selected slot uses the highlight color, all others white, for both the name and the
	 * count.
	 */
	private void setLayoutColor(View v, boolean isSelect) {
		TextView text = (TextView) v.findViewById(R.id.text);
		JYNumberView num = (JYNumberView) v.findViewById(R.id.number);
		if (isSelect) {
			text.setTextColor(Color.parseColor("#fe7800"));
			num.setColor(Color.parseColor("#fe7800"));
		} else {
			text.setTextColor(Color.WHITE);
			num.setColor(Color.WHITE);
		}
	}

	/**
	 * OCR categories show only the OCR shutter and the guide overlay and hide the camera switch;
	 * plain ones restore the normal shutter and the switch.
	 */
	private void refreshLayout(View layout) {
		JYPictureDetailObj detailObj = jyPictureObj.getDetailObj(index);
		if (detailObj.getOcrCode() > 0) {
			takeOcrPicture.setVisibility(View.VISIBLE);
			takePicture.setVisibility(View.GONE);
			ocrForeground.setVisibility(View.VISIBLE);
			changeCamera.setVisibility(View.INVISIBLE);
			ll_viewpager.setBackgroundColor(getResources().getColor(R.color.nocolor));
			// An OCR category uses the back camera: if the front one is active it switches back
			// and shows the flash as off.
			if (this.cameraPosition == 0) {
				doChangeCamera();
				FLASH_MODE = Camera.Parameters.FLASH_MODE_OFF;
				flashlight.setImageResource(R.drawable.jypicture_flashlight_turnoff_btn);
			}
		}
		else {
			takePicture.setVisibility(View.VISIBLE);
			takeOcrPicture.setVisibility(View.GONE);
			ocrForeground.setVisibility(View.INVISIBLE);
			changeCamera.setVisibility(View.VISIBLE);
			ll_viewpager.setBackgroundColor(getResources().getColor(R.color.halfnocolor));
		}

	}

	/**
	 * Only the arrows react to page changes; the selected category stays with index.
	 */
	private class OnJYPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			initPagerArrow();
		}
	}

	/**
	 * Arrows hide at the ends, and both hide when there is one page or none.
	 */
	private void initPagerArrow() {
		int currentItem = viewpager.getCurrentItem();
		int viewSize = viewContainer.size();
		if (viewSize <= 1) {
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
		} else {
			if (currentItem <= 0) {
				left.setVisibility(View.INVISIBLE);
			} else {
				left.setVisibility(View.VISIBLE);
			}
			if (currentItem >= viewSize - 1) {
				right.setVisibility(View.INVISIBLE);
			} else {
				right.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each slot listener holds its category's absolute position in the list.
	 */
	private class OnLayoutClickListener implements OnClickListener {

		private int layoutIndex;
		public OnLayoutClickListener(int layoutIndex) {
			this.layoutIndex = layoutIndex;
		}

		@Override
		public void onClick(View clicked) {
			// The old slot is un-highlighted before index changes, since getLayout finds the slot
			// from index.
			View v = JYCameraActivity.this.getLayout(index);
			JYCameraActivity.this.setLayoutColor(v, false);

			index = this.layoutIndex;

			v = JYCameraActivity.this.getLayout(index);
			JYCameraActivity.this.setLayoutColor(v, true);
			JYCameraActivity.this.refreshLayout(v);

		}
	}
}
