/*
 * Cordova plugin that lets page scripts capture or pick images, shrink, rotate and watermark them,
 * and store them as JPEG under a folder chosen per call. It returns a JSON array of file
 * descriptors with optional base64 data, and it also checks, lists, opens, edits and deletes
 * stored images and launches a code scanner. execute parses each call's arguments into instance
 * fields and then either answers at once or starts an activity. onActivityResult matches the
 * request code; for camera and album results it decodes on the Cordova thread pool while the
 * handler shows a spinner. The callbackContext and the target width and height are instance state
 * shared by all of these steps, so each call replaces the previous call's callback, and decoding
 * can change the target size it was given.
 */
package com.fenrimex.cmf.cordova.plugins.picture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenrimex.cmf.plugins.Plugins;
import com.fenrimex.cmf.plugins.RES;
import com.fenrimex.picture.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MPicture extends CordovaPlugin{
    private static final String TAG = MPicture.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * decide how the returned Intent is read.
     */
    private final static int CAMERA = 0; // Constant for capture image
    private final static int ALBUM = 1; // Constant for album image
    private final static int EDIT_ACT = 2; // 编辑
    private static final int SCAN = 3; // 二维码

    /**
     * Set by every execute call and used by every later success or error, so a result that arrives
     * after a newer call goes to the newer caller.
     */
    private CallbackContext callbackContext = null;
    /**
     * Points at the camera's temporary output file; it is saved and restored with the plugin state
     * so it survives if the host activity is recreated while the camera is open.
     */
    private Uri imageUri = null; // Uri of the captured picture
    /**
     * Resolves relative paths from the script into full paths and holds the output file chosen by
     * initPath; it is cleared at the start of each execute.
     */
    private PictureFileHelper mFileHelper = null; // 文件处理类
    /**
     * Upper bounds in pixels for decoding; zero or less means no limit on that side.
     * getScaledBitmap swaps them to match the image's orientation and the out-of-memory retry
     * shrinks them, so they can differ from the values passed in.
     */
    private int targetWidth = -1; // desired width of the image
    private int targetHeight = -1; // desired height of the image
    /**
     * JPEG compression quality; capture calls clamp it into 10..100 before use.
     */
    private int quality = 80; // Integer between 0 and 100
    /**
     * Read by both result processors; when false, the EXIF rotation is not applied.
     */
    private boolean correctOrientation = true; // Should the pictures orientation be corrected

    // views
    private Button btn_take_photo;
    private Button btn_pick_photo;
    private Button btn_cancel;
    /**
     * Bottom sheet offering camera, album or cancel; built once in initialize and shown only for
     * the takePicture action.
     */
    private Dialog selectPicDialog;

    // 加载框
    private ProgressDialog dialogLoading = null;

    // 加载框
    private ProgressDialog dialogProgress = null;

    // 临时文件
    private static final String TEMP_PIC = "Pic.jpg";

    /**
     * Builds the file helper and all dialogs up front against the Cordova activity, so later
     * actions only show them; the spinner cannot be cancelled by the user because its dismissal is
     * driven by the background work.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        mFileHelper = new PictureFileHelper();

        // 初始化加载框
        dialogLoading = new ProgressDialog(cordova.getActivity());
        dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogLoading.setIndeterminate(false);
        dialogLoading.setCanceledOnTouchOutside(false);
        dialogLoading.setCancelable(false);
        dialogLoading.setMessage("正在处理");

        // 初始化加载对话框
        dialogProgress = new ProgressDialog(cordova.getActivity());
        // With a maximum of 100, setProgress takes a percentage.
        dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogProgress.setCancelable(false);
        dialogProgress.setMessage("正在加载...");
        dialogProgress.setMax(100);

        // 初始化选择pic对话框
        initSelectPicDialog();
    }

    /**
     * Only imageUri is stored, since processResultFromCamera needs it to find the camera's
     * temporary file.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putParcelable("imageUri", imageUri);
        return savedInstanceState;
    }

    /**
     * Counterpart of onSaveInstanceState: puts imageUri back before the pending camera result is
     * delivered.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        imageUri = (Uri) state.getParcelable("imageUri");
    }

    /**
     * 初始化选择pic的弹出框
     */
    private void initSelectPicDialog() {
        // Layout and ids are looked up by name through RES; the three buttons each dismiss the
        // sheet and then launch an activity or report 'cancel'.
        View selectPicView = View.inflate(cordova.getActivity(), RES.layout("m_picture_select"), null);
        btn_take_photo = (Button) selectPicView.findViewById(RES.id("btn_take_photo"));
        btn_pick_photo = (Button) selectPicView.findViewById(RES.id("btn_pick_photo"));
        btn_cancel = (Button) selectPicView.findViewById(RES.id("btn_cancel"));
        selectPicDialog = new Dialog(cordova.getActivity(), R.style.dialog);
        selectPicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectPicDialog.setContentView(selectPicView);

        //获取屏幕分辨率
        DisplayMetrics metric = new DisplayMetrics();
        // Screen metrics give a sheet as wide as the display and one third of its height, e.g. a
        // 1080x1920 screen gives 1080x640.
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // 宽度（PX）
        int height = metric.heightPixels;   // 高度（PX）

        // 设置dialog width
        selectPicDialog.getWindow().setLayout(width, height/3);

        // 点击外部和按后退键都会消失
        selectPicDialog.setCanceledOnTouchOutside(true);
        // Fires for outside touches and the back key; the buttons use dismiss, which does not call
        // this listener, so a button press sends only its own callback.
        selectPicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                failCallback("cancel");
            }
        });
        // window 属性
        Window window = selectPicDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 全屏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Dims the activity behind to 60 percent; the flag added after it turns the dimming on.
        lp.dimAmount=0.6f;
        window.setAttributes(lp);
        // 背景阴影
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 设置位置
        window.setGravity(Gravity.BOTTOM);

        // 取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
                failCallback("cancel");
            }
        });

        // 拍照
        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the camera opens; a launch failure is reported as
                // an error instead of escaping the click handler.
                selectPicDialog.dismiss();
                try {
                    takePicture();
                } catch(Exception e) {
                    failCallback("start up error");
                }
            }
        });

        // 从相册选择
        btn_pick_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
                try {
                    pickPicture();
                } catch(Exception e) {
                    failCallback("start up error");
                }
            }
        });
    }

    /**
     * Entry point for script calls; returns true for every known action, including those that end
     * in an error callback, and false for unknown actions so Cordova reports them as invalid.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Replaces any earlier callback; every result below, including those from later activity
        // results, goes to this one.
        this.callbackContext = callbackContext;
        this.mFileHelper.clear();


        // 动态权限请求
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On Android 6 and later the camera permission is requested if missing; the request is
            // asynchronous and this method goes on with the action in the same call.
            int permission = ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        // The three capture actions share one argument layout: base64 flag, folder, file name,
        // album maximum, width, height, quality, watermark text and save-to-gallery flag.
        if (action.equals("takePicture") ||
                action.equals("takeCameraPicture") ||
                action.equals("takeAlbumPicture")
                ) {
            args_base64 = 0;
            args_filedir = "";
            args_filename = "";
            args_maxdcim = 1;
            args_watermarkText = "";
            args_saveToPhotoAlbum = 0;
            // 默认不是base64字符串
            args_base64 = getArgument(args, 0, 0);
            // 默认保存文件的相对路径
            args_filedir = getArgument(args, 1, "");
            // 默认图片文件名称
            args_filename = getArgument(args, 2, System.currentTimeMillis() + ".jpg");
            // 默认可以选择最多1张
            args_maxdcim = getArgument(args, 3, 1);
            // 默认宽度没有限制
            this.targetWidth = getArgument(args, 4, -1);
            // 默认高度没有限制
            this.targetHeight = getArgument(args, 5, -1);
            // 默认照片质量80%
            this.quality = getArgument(args, 6, 80);
            // 默认没有水印
            args_watermarkText = getArgument(args, 7, "");
            // 默认没有拍照后放到相册
            args_saveToPhotoAlbum = getArgument(args, 8, 0);

            // Clamps the inputs: an album maximum below 1 becomes 1, and quality outside 10..100
            // is pulled to the nearest bound, e.g. 5 becomes 10 and 150 becomes 100.
            if(args_maxdcim<1) {
                args_maxdcim = 1;
            }

            if(this.quality<10) {
                this.quality = 10;
            }

            if(quality>100) {
                this.quality = 100;
            }

            // 处理路径是否结尾包含文件分隔符
            if(args_filedir.length()>0 && !args_filedir.endsWith(File.separator)) {
                // Appends the separator so folder and name join into one path, e.g. 'photos' and
                // 'a.jpg' give 'photos/a.jpg'.
                args_filedir += File.separator;
            }
            // 处理文件名称是否为空, 是否结尾包含格式
            if(args_filename.length()>0 && !args_filename.endsWith(".jpg")) {
                // Any other ending gets .jpg added, e.g. 'a' becomes 'a.jpg' and 'a.png' becomes
                // 'a.png.jpg', matching the JPEG format that saveBitmap writes.
                args_filename += ".jpg";
            }

            // A '..' segment anywhere in the relative path ends the call with an error before any
            // file is touched.
            if(hasParentSegment(args_filedir + args_filename)) {
                failCallback("start up error");
                return true;
            }

            // Fixes the output location that processResultFromCamera and processResultFromAlbum
            // write to, so it has to run before any activity is started.
            mFileHelper.initPath(args_filedir, args_filename);
            // 参数初始化结束

            try {
                // takePicture lets the user choose through the sheet; the other two go straight to
                // the camera or the album.
                if (action.equals("takePicture")) {
                    selectPicDialog.show();
                } else if (action.equals("takeCameraPicture")) {
                    takePicture();
                } else if (action.equals("takeAlbumPicture")) {
                    pickPicture();
                }
            } catch(Exception e) {
                failCallback("start up error");
            }
            return true;
        } else if(action.equals("scanPicture")) {
            args_base64 = 0;
            // 默认不是base64字符串
            args_base64 = getArgument(args, 0, 0);
            // 默认保存文件的相对路径
            String filedir = getArgument(args, 1, "");
            // 默认保存文件的名称
            String filename = getArgument(args, 2, "");
            // 处理路径是否结尾包含文件分隔符
            if(filedir.length()>0 && !filedir.endsWith(File.separator)) {
                filedir += File.separator;
            }
            // 文件名称是否为空
            if("".equals(filename)) {
                failCallback("file is empty");
                return true;
            }
            String filepath = filedir + filename;
            if(hasParentSegment(filepath)) {
                failCallback("file not exists!");
                return true;
            }
            filepath = mFileHelper.getCompletePath(filepath);
            File file = new File(filepath);
            if(file.exists() && file.isFile()) {
                if(file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
                    // When base64 is requested, PictureObject decodes and re-encodes the whole
                    // image in its constructor, here on the calling thread.
                    successCallback(new PictureObject(file, (args_base64 == 1)));
                } else {
                    failCallback("file not exists!");
                }
            } else {
                failCallback("file not exists!");
            }
            return true;

        } else if(action.equals("scanPictureDir")) {
            // Lists the images in one folder; a missing or empty folder is not an error and yields
            // an empty array.
            args_base64 = 0;
            // 默认不是base64字符串
            args_base64 = getArgument(args, 0, 0);
            // 默认保存文件的相对路径
            String filedir = getArgument(args, 1, "");
            // 文件名称是否为空
            if("".equals(filedir)) {
                failCallback("filedir is empty");
                return true;
            }
            // 处理路径是否结尾包含文件分隔符
            if(!filedir.endsWith(File.separator)) {
                filedir += File.separator;
            }
            String dirpath = filedir;
            if(hasParentSegment(dirpath)) {
                failCallback("file not exists!");
                return true;
            }
            dirpath = mFileHelper.getCompletePath(dirpath);
            final File dir = new File(dirpath);
            if(dir.exists() == false || dir.isDirectory() == false) {
                this.callbackContext.success(new JSONArray());
                return true;
            }

            // Only a non-empty folder goes to the thread pool, because building each PictureObject
            // may decode and encode an image; show and dismiss go through the handler, so the
            // dialog is driven from the handler's thread whichever thread asks.
            if(dir.list().length > 0) {
                this.showLoadingDialog();
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<PictureObject> list = new ArrayList<PictureObject>();
                        File[] listFiles = dir.listFiles();
                        for(int i=0; i<listFiles.length; i++) {
                            // Files are filtered by name only, so a folder that has entries but no
                            // .jpg or .png still succeeds with an empty array.
                            if(listFiles[i].getName().endsWith(".jpg") || listFiles[i].getName().endsWith(".png")) {
                                list.add(new PictureObject(listFiles[i], (args_base64 == 1)));
                            }
                        }
                        successCallback(list);
                        dismissLoadingDialog();
                    }
                });

            } else {
                this.callbackContext.success(new JSONArray());
            }

            return true;

        } else if(action.equals("openPicture")) {
            // 默认保存文件的相对路径
            String filedir = getArgument(args, 0, "");
            // 默认保存文件的名称
            String filename = getArgument(args, 1, "");
            getArgument(args, 2, 0);
            // 始终使用内置的图片查看页面
            int isSystem = 0;
            // 处理路径是否结尾包含文件分隔符
            if(filedir.length()>0 && !filedir.endsWith(File.separator)) {
                filedir += File.separator;
            }
            // 文件名称是否为空
            if("".equals(filename)) {
                failCallback("file is empty");
                return true;
            }

            String filepath = filedir + filename;
            if(hasParentSegment(filepath)) {
                failCallback("file not exists!");
                return true;
            }
            filepath = mFileHelper.getCompletePath(filepath);
            File file = new File(filepath);
            if(file.exists() && file.isFile()) {
                if(file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
                    // isSystem is fixed at 0 above, so this opens the built-in viewer.
                    openPicture(filepath, (isSystem==1));
                } else {
                    failCallback("file not exists!");
                }
            } else {
                failCallback("file not exists!");
            }
            return true;
        } else if(action.equals("editPicture")) {
            // 默认保存文件的相对路径
            String filedir = getArgument(args, 0, "");
            // 默认保存文件的名称
            String filename = getArgument(args, 1, "");
            // 处理路径是否结尾包含文件分隔符
            if(filedir.length()>0 && !filedir.endsWith(File.separator)) {
                filedir += File.separator;
            }
            // 文件名称是否为空
            if("".equals(filename)) {
                failCallback("file is empty");
                return true;
            }


            String filepath = filedir + filename;
            if(hasParentSegment(filepath)) {
                failCallback("file not exists!");
                return true;
            }
            filepath = mFileHelper.getCompletePath(filepath);
            // The path is handed to the edit activity without an existence check; the EDIT_ACT
            // result in onActivityResult decides between success and error.
            editPicture(filepath);

            return true;
        } else if(action.equals("scanCode")) {
            boolean support = true;
            PackageManager pm = cordova.getActivity().getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) //判断是否有前置摄像头
                    && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                    && Build.VERSION.SDK_INT <= 9 //判断API 9一下是否有摄像头
                    && Camera.getNumberOfCameras() <= 0) { //判断API 9以上是否有摄像头
                support = false;
            }
            if(!support) {
                failCallback("camera is not exits");
            } else {
                Intent intent = new Intent(cordova.getActivity(), MScanCodeActivity.class);
                cordova.startActivityForResult(this, intent, SCAN);
            }

            return true;
        } else if(action.equals("deleteFile")) {

            // 默认保存文件的相对路径
            String filedir = getArgument(args, 0, "");
            // 默认保存文件的名称
            String filename = getArgument(args, 1, "");
            // 文件名称是否为空
            if("".equals(filedir) && "".equals(filename)) {
                failCallback("file is empty");
                return true;
            }
            // 处理路径是否结尾包含文件分隔符
            if(filedir.length()>0 && !filedir.endsWith(File.separator)) {
                filedir += File.separator;
            }
            String filepath = filedir + filename;
            if(hasParentSegment(filepath)) {
                failCallback("file not exists!");
                return true;
            }
            deleteFile(mFileHelper.getCompletePath(filepath));
            this.callbackContext.success(filepath);

            return true;

        } else if(action.equals("takeOCRCameraPicture")) {

            // 默认图片文件名称
            args_filename = getArgument(args, 0, "");

            // 默认照片质量80%
            this.quality = getArgument(args, 1, 80);

            // 处理文件名称是否为空, 是否结尾包含格式
            if(args_filename.length()>0 && !args_filename.endsWith(".jpg")) {
                // The OCR capture takes only a name and quality; the folder is args_filedir as
                // left by the previous capture call, or empty if there was none.
                args_filename += ".jpg";
            }

            if(hasParentSegment(args_filedir + args_filename)) {
                failCallback("start up error");
                return true;
            }

            mFileHelper.initPath(args_filedir, args_filename);

            // 拍照
            Intent OCRIntent = new Intent(cordova.getActivity(), MOCRCameraActivity.class);
            OCRIntent.putExtra("args_filename", args_filename);
            OCRIntent.putExtra("quality", this.quality);
            // 拍照结果与编辑结果相同: 返回文件路径
            this.cordova.startActivityForResult(this, OCRIntent, EDIT_ACT);
            return true;
        }

        return false;
    }

    // 相对路径中是否包含上级目录
    private static boolean hasParentSegment(String path) {
        // Splits on both slash and backslash, so 'a/../b' and 'a\..\b' are caught while a name
        // such as 'a..b' is not; null counts as having no parent segment.
        if(path == null) {
            return false;
        }
        for(String part : path.split("[/\\\\]")) {
            if("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the default when the index is past the end or the element is empty or the text
     * 'null', which optString gives for a JSON null.
     */
    private static String getArgument(JSONArray args, int position, String defaultString) {
        String arg = defaultString;
        if(args.length()>position) {
            arg = args.optString(position);
            if(arg == null || "".equals(arg) || "null".equals(arg)) {
                arg = defaultString;
            }
        }
        return arg;
    }

    /**
     * optInt gives 0 for a value that is not a number, so a non-numeric entry yields 0 rather than
     * the default.
     */
    private static int getArgument(JSONArray args, int position, int defaultInteger) {
        int arg = defaultInteger;
        if(args.length()>position) {
            try {
                arg = args.optInt(position);
            } catch (Exception e) {
            }
        }
        return arg;
    }

    // 显示加载框
    private void showLoadingDialog() {
        // Message 1 shows and -1 hides the spinner; sending through the handler lets pool threads
        // request it too.
        this.handler.sendEmptyMessage(1);
    }

    // 消失加载框
    private void dismissLoadingDialog() {
        this.handler.sendEmptyMessage(-1);
    }


    // 进入相册选择
    // args_maxdcim: 可以选择的图片数量
    private void pickPicture() {
        // The album activity is told how many images may be picked and returns their paths in the
        // 'list' extra.
        Intent intent = new Intent(cordova.getActivity(), MPictureAlbumActivity.class);
        intent.putExtra("maxdcim", args_maxdcim);
        if (this.cordova != null) {
            this.cordova.startActivityForResult(this, intent, ALBUM);
        }
    }

    // 进入系统相机拍照
    private void takePicture() {
        // Camera output goes to a fixed temporary file in the cache folder; deleting it first
        // keeps an old capture from being read as the new one.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 拍照结果先保存到cache目录的临时文件
        File photo = new File(Plugins.getCachePath(), TEMP_PIC);
        if(photo.exists()) {
            photo.delete();
        }
        // Kept in a field because the returned Intent is not used to locate the image;
        // processResultFromCamera reads this URI.
        imageUri = Uri.fromFile(photo);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("autofocus", true);
        intent.putExtra("fullScreen", false);
        intent.putExtra("showActionIcons", false);

        if (this.cordova != null) {
            this.cordova.startActivityForResult(this, intent, CAMERA);
        }
    }

    // 打开图片
    private void openPicture(String filepath, boolean isSystem) {
        // isSystem hands the file to any viewer through ACTION_VIEW, otherwise the plugin's own
        // MPictureActivity shows it; success is sent right after the launch, not when the viewer
        // closes.
        if(isSystem==true) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filepath)), "image/*");
            cordova.getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(cordova.getActivity(), MPictureActivity.class);
            intent.putExtra("path", filepath);
            if (this.cordova != null) {
                cordova.getActivity().startActivity(intent);
            }
        }

        callbackContext.success();
    }

    /**
     * Starts the edit activity with the full path; the edited file's path comes back in the 'path'
     * extra of the EDIT_ACT result.
     */
    private void editPicture(String filepath) {
        Intent intent = new Intent(cordova.getActivity(), MPictureEditActivity.class);
        intent.putExtra("path", filepath);
        if (this.cordova != null) {
            this.cordova.startActivityForResult(this, intent, EDIT_ACT);
        }
    }

    /**
     * Every error path ends here, so the message goes to the callback of the latest execute call.
     */
    private void failCallback(String err) {
        callbackContext.error(err);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Routes by request code; camera and album decoding runs on the pool with the spinner
        // shown, while edit and scan results are answered directly on this thread.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == CAMERA) {
            // If image available
            if (resultCode == Activity.RESULT_OK) {
                showLoadingDialog();

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processResultFromCamera(intent);
                        } catch (Exception e) {
                            failCallback("Error capturing image : " + e.getMessage());
                        }
                        // Dismissal follows both success and failure, because the catch keeps any
                        // exception inside run.
                        dismissLoadingDialog();
                    }
                });

            } else if (resultCode == Activity.RESULT_CANCELED) {
                failCallback("Camera cancelled.");

            } else {
                failCallback("Did not complete!");
            }
        } else if(requestCode == ALBUM) {

            // If image available
            if (resultCode == Activity.RESULT_OK) {
                showLoadingDialog();

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processResultFromAlbum(intent);
                        } catch (Exception e) {
                            failCallback("Error album image : " + e.getMessage());
                        }
                        dismissLoadingDialog();
                    }
                });

            } else if (resultCode == Activity.RESULT_CANCELED) {
                failCallback("Album cancelled.");
            } else {
                failCallback("Did not complete!");
            }

        } else if(requestCode == EDIT_ACT) {
            // If image available
            if (resultCode == Activity.RESULT_OK) {
                // The returned path is kept in the path field and wrapped as a single result, with
                // base64 if the last capture or scan call asked for it.
                path = intent.getStringExtra("path");
                File file = new File(path);
                if(file.exists() && file.isFile()) {
                    successCallback(new PictureObject(file, (args_base64 == 1)));
                } else {
                    failCallback("file not exists!");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                failCallback("Edit cancelled.");

            } else {
                failCallback("Did not complete!");
            }

        } else if(requestCode == SCAN) {
            // A null Intent sends no callback; a missing 'result' extra is reported as a scan
            // failure.
            if (null != intent) {
                String result = intent.getStringExtra("result");
                if(result != null) {
                    callbackContext.success(result);
                } else {
                    failCallback("扫描失败,请重试");
                }

            }
        }
    }

    // 从Album获取图像后的方法
    private void processResultFromAlbum(Intent intent) throws Exception {
        // Each returned path is decoded, rotated, watermarked and saved on its own, and all
        // results are answered together in one array at the end.
        List<String> paths = intent.getStringArrayListExtra("list");

        List<PictureObject> pictureCallbacks = new ArrayList<PictureObject>();
        for(String path:paths) {
            Bitmap bitmap = null;
            // Screen size is read for each image because the retry below may need it to seed an
            // unset limit.
            int[] screenSize = this.getScreenSize(cordova.getActivity());
            // Retry loop: each out-of-memory error shrinks the targets and tries again, and only a
            // completed save leaves the loop.
            while(true) {
                try {
                    int rotate = 0;
                    ExifHelper exif = new ExifHelper();
                    try {
                        // An EXIF read error leaves rotate at 0, so an unreadable header means no
                        // rotation rather than a failure.
                        exif.createInFile(FileHelper.stripFileProtocol(path));
                        exif.readExifData();
                        rotate = exif.getOrientation();
                    } catch(IOException e) {
                    }
                    // 获取缩放图片
                    bitmap = this.getScaledBitmap(FileHelper.stripFileProtocol(path));
                    // A null bitmap stops the whole batch with an error, so images already saved
                    // in this loop are not reported.
                    if(bitmap == null) {
                        failCallback("Unable to create bitmap!");
                        return;
                    }

                    // If an image rotate was detected
                    if (rotate != 0 && this.correctOrientation) {
                        // 获取旋转后图片
                        bitmap = this.getRotatedBitmap(rotate, bitmap, exif);
                    }

                    // 添加水印
                    if(args_watermarkText != null && args_watermarkText.equals("")==false) {
                        bitmap = addWatermarkToPicture(this.cordova.getActivity(), bitmap, args_watermarkText);
                    }

                } catch (OutOfMemoryError e) {
                    if(bitmap != null) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                    System.gc();
                    System.runFinalization();
                    // An unset limit is seeded with twice the screen size and then cut by 20
                    // percent, truncated to int; on a 1080x1920 screen with no targets the first
                    // retry allows 1728 wide and 3072 high, the next 1382 and 2457.
                    if(this.targetHeight <= 0 ) {
                        this.targetHeight = screenSize[0]*2;
                    }

                    if(this.targetHeight > 0) {
                        // These limits are fields, so the reduced size also applies to the rest of
                        // the batch and to later decodes until a capture call sets them again.
                        this.targetHeight *= 0.8;
                    }

                    if(this.targetWidth <= 0) {
                        this.targetWidth = screenSize[1]*2;
                    }

                    if(this.targetWidth > 0) {
                        this.targetWidth *= 0.8;
                    }
                    continue;
                }

                // 写入文件
                String dir = mFileHelper.getCompleteDir();
                // The output keeps the source file's name inside the helper's folder, so two picks
                // with the same name write the same file.
                File file = new File(dir, new File(path).getName());
                saveBitmap(file, bitmap, this.quality);
                pictureCallbacks.add(new PictureObject(file, (args_base64 == 1)));
                break;
            }
        }
        successCallback(pictureCallbacks);
    }

    // 从Camera拍照获取图像后的方法
    private void processResultFromCamera(Intent intent) throws Exception {
        // Unlike the album path, EXIF is read once before the retry loop, since a retry only
        // decodes the pixels again.
        int rotate = 0;
        ExifHelper exif = new ExifHelper();
        try {
            exif.createInFile(FileHelper.stripFileProtocol(imageUri.toString()));
            exif.readExifData();
            rotate = exif.getOrientation();
        } catch (IOException e) {
        }

        Bitmap bitmap = null;

        // The destination comes from the helper set up in execute; the temporary camera file at
        // imageUri is only read.
        Uri uriTeamp = Uri.fromFile(mFileHelper.getFile());
        int[] screenSize = this.getScreenSize(cordova.getActivity());
        while(true) {
            try {
                // 获取缩放图片
                bitmap = this.getScaledBitmap(FileHelper.stripFileProtocol(imageUri.toString()));
                if(bitmap == null) {
                    failCallback("Unable to create bitmap!");
                    return;
                }
                // 按Exif方向旋转
                if (rotate != 0 && this.correctOrientation) {
                    bitmap = this.getRotatedBitmap(rotate, bitmap, exif);
                }
                // 添加水印
                if(args_watermarkText != null && args_watermarkText.equals("")==false) {
                    bitmap = addWatermarkToPicture(this.cordova.getActivity(), bitmap, args_watermarkText);
                }

            } catch (OutOfMemoryError e) {
                if(bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = null;
                System.gc();
                System.runFinalization();
                if(this.targetHeight <= 0 ) {
                    this.targetHeight = screenSize[0]*2;
                }

                if(this.targetHeight > 0) {
                    this.targetHeight *= 0.8;
                }

                if(this.targetWidth <= 0) {
                    this.targetWidth = screenSize[1]*2;
                }

                if(this.targetWidth > 0) {
                    this.targetWidth *= 0.8;
                }
                continue;
            }

            File file = new File(FileHelper.stripFileProtocol(uriTeamp.toString()));
            if(file.exists()) {
                file.delete();
            }
            // 写入文件
            saveBitmap(file, bitmap, this.quality);
            // 保存相册
            if(args_saveToPhotoAlbum == 1) {
                // Saving to the gallery is best effort: any failure there is swallowed and the
                // saved file is still returned.
                try {
                    saveAlbum(bitmap, this.quality);
                } catch (Exception e1) {
                }
            }
            // The descriptor points at the helper's output file, not at the temporary camera file.
            successCallback(new PictureObject(file, (args_base64 == 1)));
            break;
        }
    }

    // 保存bitmap
    private void saveBitmap(File file, Bitmap bitmap, int quality) throws Exception {
        // Deleting first and then opening a new stream replaces any earlier file of that name with
        // the JPEG at the given quality.
        if(file.exists()){
            file.delete();
        }
        OutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        os.close();
    }

    // 保存相册
    private void saveAlbum(Bitmap bitmap, int quality) throws Exception {
        // Writes a separate JPEG named by timestamp under DCIM/MPicture on external storage; mkdir
        // creates only that last folder.
        File appDir = new File(Environment.getExternalStorageDirectory(), "DCIM"+File.separator+"MPicture");
        appDir.mkdir();
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        fos.flush();
        fos.close();
        // 通知图库更新: the media scan registers the saved file itself, so no second copy is inserted.
        cordova.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    // 获取屏幕大小
    private int[] getScreenSize(Activity act) {
        // Returns height first and width second, which is why the retry code pairs screenSize[0]
        // with targetHeight.
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        return new int[]{mScreenHeight, mScreenWidth};
    }

    // 根据传入的TargetWidth TargetHeight获取缩放图片
    // 注意:返回的Bitmap失去了Exif信息
    private Bitmap getScaledBitmap(String imageUrl) throws Exception, OutOfMemoryError {
        Bitmap bitmap = null;
        // With no limits the stream is decoded at full size; otherwise a bounds-only pass reads
        // the dimensions first, so the real decode can use a sample size.
        if (this.targetWidth <= 0 && this.targetHeight <= 0) {
            InputStream fileStream = FileHelper.getInputStreamFromUriString(imageUrl, cordova);
            try {
                bitmap = BitmapFactory.decodeStream(fileStream);
            } finally {
                fileStream.close();
            }

        } else {
                // figure out the original width and height of the image
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream fileStream = FileHelper.getInputStreamFromUriString(imageUrl, cordova);
                try {
                    BitmapFactory.decodeStream(fileStream, null, options);
                } finally {
                    fileStream.close();
                }

                // A zero size from the bounds pass means the data could not be read as an image,
                // and null is returned.
                if(options.outWidth != 0 && options.outHeight != 0) {
                    // 按图片横竖方向交换目标宽高
                    int tempWidth = this.targetWidth;
                    int tempHeight = this.targetHeight;
                    // Swaps the limits to follow the picture's orientation: targets 600x800 on a
                    // 4000x3000 photo become width 800 and height 600. With one limit set, e.g.
                    // 800 and -1, the 800 goes to the longer side and -1 to the shorter. The swap
                    // writes back to the fields, so it lasts.
                    if (options.outWidth > options.outHeight) {
                        this.targetWidth = Math.max(tempWidth, tempHeight);
                        this.targetHeight = Math.min(tempWidth, tempHeight);
                    } else {
                        this.targetWidth = Math.min(tempWidth, tempHeight);
                        this.targetHeight = Math.max(tempWidth, tempHeight);
                    }

                    // determine the correct aspect ratio
                    int[] widthHeight = calculateAspectRatio(options.outWidth, options.outHeight);

                    // Load in the smallest bitmap possible that is closest to the size we want
                    options.inJustDecodeBounds = false;
                    // The sample size decodes a smaller bitmap cheaply; createScaledBitmap then
                    // brings it to the exact size from calculateAspectRatio.
                    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, this.targetWidth, this.targetHeight);
                    Bitmap unscaledBitmap;
                    fileStream = FileHelper.getInputStreamFromUriString(imageUrl, cordova);
                    try {
                        unscaledBitmap = BitmapFactory.decodeStream(fileStream, null, options);
                    } finally {
                        fileStream.close();
                    }
                    if (unscaledBitmap != null) {
                        // A null decode leaves bitmap null, which the callers report as 'Unable to
                        // create bitmap!'.
                        bitmap = Bitmap.createScaledBitmap(unscaledBitmap, widthHeight[0], widthHeight[1], true);
                    }
                }
        }
        return bitmap;
    }

    // 获取旋转角度,根据Exif信息旋转Bitmap
    private Bitmap getRotatedBitmap(int rotate, Bitmap bitmap, ExifHelper exif) throws OutOfMemoryError {
        Matrix matrix = new Matrix();
        // 180 degrees turns about the origin and other angles about the center; createBitmap with
        // the matrix computes the new bounds, so 90 and 270 give a bitmap with width and height
        // swapped.
        if (rotate == 180) {
            matrix.setRotate(rotate);
        } else {
            matrix.setRotate(rotate, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Bitmap可能设置新的宽度和高度
        exif.resetOrientation();
        return rotatedBitmap;
    }

    // 比例不一样根据TargetWidth的值修改,并返回[targetWidth, targetHeight]
    private int[] calculateAspectRatio(int origWidth, int origHeight) {
        // Fits the image inside the targets while keeping its ratio; integer division truncates
        // each derived side.
        int newWidth = this.targetWidth;
        int newHeight = this.targetHeight;

        // With no limits the original size is kept; with one limit the other side follows the
        // ratio, e.g. width 800 on a 4000x3000 image gives height 600.
        if (newWidth <= 0 && newHeight <= 0) {
            newWidth = origWidth;
            newHeight = origHeight;
        } else if (newWidth > 0 && newHeight <= 0) {
            newHeight = (newWidth * origHeight) / origWidth;
        } else if (newWidth <= 0 && newHeight > 0) {
            newWidth = (newHeight * origWidth) / origHeight;
        } else {
            // With both set, the side that would overflow decides: targets 800x600 (ratio 1.33) on
            // a 4000x2000 image (ratio 2.0) give 800x400, and equal ratios keep both targets.
            double newRatio = newWidth / (double) newHeight;
            double origRatio = origWidth / (double) origHeight;
            if (origRatio > newRatio) {
                newHeight = (newWidth * origHeight) / origWidth;
            } else if (origRatio < newRatio) {
                newWidth = (newHeight * origWidth) / origHeight;
            }
        }

        int[] retval = new int[2];
        retval[0] = newWidth;
        retval[1] = newHeight;
        return retval;
    }

    // Figure out what ratio we can load our image into memory at while still being bigger than
    // our desired width and height
    private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;

        // The side that is relatively longer than the target decides the integer sample factor.
        // For a 4000x3000 source and an 800x600 target, the aspects match, so the result is 3000 /
        // 600 = 5. A target larger than the source gives 0, and the decoder treats anything below
        // 1 as full size. An unset side (<= 0) is left out, and the other side decides.
        if (dstHeight <= 0 || (dstWidth > 0 && srcAspect > dstAspect)) {
            return srcWidth / dstWidth;
        } else {
            return srcHeight / dstHeight;
        }
    }

    // 向图片中添加文字水印
    private Bitmap addWatermarkToPicture(Activity act, Bitmap src, String text) throws OutOfMemoryError {
        if(src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        // The text is drawn on a new ARGB_8888 copy, so the caller gets a new bitmap and the
        // source pixels are not changed.
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        if (text != null) {
            // Lines split on newlines are laid out bottom-up, the last line nearest the bottom
            // edge.
            String[] split = text.split("\n");
            for (int i = 0, size = split.length; i < size; ++i) {
                // 设置画笔
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                float paddingLeft = 10;
                float paddingBottom = 5;
                // Font size is one fiftieth of the width and line spacing is that plus 5 pixels;
                // for a 1000x800 picture with two lines the size is 20 and the baselines are at y
                // 750 and 775, both at x 30.
                int fontPix = w / 50;
                p.setTextSize(fontPix);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setColor(Color.WHITE);
                p.setShadowLayer(1f, 0f, 0f, act.getResources().getColor(android.R.color.background_dark));
                // 画上去
                cv.drawText(split[i], paddingLeft+fontPix, h - (paddingBottom+fontPix) * (size - i), p);
            }
        }
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();// 存储

        return newb;
    }

    /**
     * Returns null when there is no bitmap or compression fails; NO_WRAP keeps the base64 text on
     * one line.
     */
    private String base64Image(Bitmap bitmap, int quality) {
        String base64 = null;
        ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
        if (bitmap != null) {
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg_data)) {
                byte[] code = jpeg_data.toByteArray();
                byte[] output = Base64.encode(code, Base64.NO_WRAP);
                base64 = new String(output);
            }
        }
        return base64;
    }

    /**
     * Decodes the file at full size and re-encodes it as JPEG at quality 100, so the base64 is of
     * a re-encoded JPEG, not of the stored bytes, even for a .png file.
     */
    private String base64File(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return base64Image(bitmap, 100);
    }

    // 成功后返回
    private void successCallback(PictureObject pictureCallback) {
        // Wraps a single result so single and multiple results share one array format.
        List<PictureObject> pictureCallbacks = new ArrayList<PictureObject>();
        pictureCallbacks.add(pictureCallback);
        successCallback(pictureCallbacks);
    }

    // 成功后统一返回成功
    private void successCallback(List<PictureObject> pictureCallbacks) {
        // Any failure while building the JSON becomes an error carrying the exception's message
        // instead of a success.
        try {
            JSONArray success = successArray(pictureCallbacks);
            callbackContext.success(success);
        } catch (Exception e) {
            failCallback(e.getMessage());
        }
    }

    // 转换成JSONArray String
    private JSONArray successArray(List<PictureObject> pictureCallbacks) throws Exception {
        JSONArray array = new JSONArray();
        for(PictureObject pictureCallback:pictureCallbacks) {
            array.put(successObject(pictureCallback));
        }
        return array;
    }

    // 转化成JSONObject String
    private JSONObject successObject(PictureObject pictureCallback) throws Exception {
        // Name, size and relative path come from a fresh PictureFileHelper, separate from the
        // plugin's own helper; type is always image/jpg and base64 is an empty string unless it
        // was requested.
        JSONObject json = new JSONObject();
        PictureFileHelper fileHelper = new PictureFileHelper();
        fileHelper.initFile(pictureCallback.file);
        json.put("filePath", fileHelper.getRelativePath());
        json.put("fileName", fileHelper.getName());
        json.put("fileSize", fileHelper.getFileSize());
        json.put("type", "image/jpg");
        json.put("base64", pictureCallback.base64);
        return json;
    }


    /**
     * Pairs a file with its base64 text; the encoding runs in the constructor, so creating one for
     * a large image costs a full decode.
     */
    private class PictureObject {
        public String base64 = "";
        public File file = null;
        public PictureObject(File file, boolean isBase64) {
            this.file = file;
            if(isBase64 == true) {
                this.base64 = base64File(file);
            }
        }
    }

    /**
     * Deletes a file, or a folder after recursively deleting its contents; null, empty or missing
     * paths do nothing and every exception is swallowed, so the caller gets no failure signal.
     */
    static public void deleteFile(String fullpath){
        try{
            if(fullpath != null && fullpath.equals("") == false) {
                File file = new File(fullpath);
                if(file.exists()){
                    if(file.isFile()){
                        file.delete();
                    }else if(file.isDirectory()){
                        File[] fl = file.listFiles();
                        if(fl != null && fl.length>0) {
                            for (File f : fl) {
                                deleteFile(f.getAbsolutePath());
                            }
                        }
                        if (file != null) {
                            file.delete();
                        }
                    } else {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public static final class RequestContext {
        String source;
        String target;
        File targetFile;
        CallbackContext callbackContext;
        HttpURLConnection connection;
        boolean aborted;
        RequestContext(String source, String target, CallbackContext callbackContext) {
            this.source = source;
            this.target = target;
            this.callbackContext = callbackContext;
        }
        void sendPluginResult(PluginResult pluginResult) {
            synchronized (this) {
                if (!aborted) {
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        }
    }

    /**
     * Per-call arguments parsed in execute and read later when activity results arrive; for base64
     * and save-to-gallery, 1 means yes.
     */
    private int args_base64 = 0;
    private String args_filedir = "";
    private String args_filename = "";
    private int args_maxdcim = 1;
    private String args_watermarkText = "";
    private int args_saveToPhotoAlbum = 0;
    /**
     * Last path returned by the edit or OCR activity.
     */
    private String path;

    /**
     * Codes 1 and -1 show and hide the spinner, 11 resets the progress bar to 0 and shows it, 13
     * hides it, and other codes are ignored; the null checks cover messages that arrive before
     * initialize has built the dialogs.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 1) {
                if(dialogLoading != null) {
                    dialogLoading.show();
                }
            } else if(msg.what == -1) {
                if(dialogLoading != null) {
                    dialogLoading.dismiss();
                }
            } else if(msg.what == 11) {
                if(dialogProgress != null) {
                    dialogProgress.setMessage("正在加载...");
                    dialogProgress.setProgress(0);
                    dialogProgress.show();
                }
            } else if(msg.what == 13) {
                if(dialogProgress != null) {
                    dialogProgress.dismiss();
                }
            }

        }
    };
}
