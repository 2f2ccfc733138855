/*
 * Zips .jpg and .png images for the web side and returns where the archive was written. execute
 * reads the arguments for "zipDir" (every image in one directory) or "zipFile" (a comma-separated
 * path list) into the args_zipname and args_zippaths fields. zipPicture then copies those fields
 * and the callback into locals and builds the archive on Cordova's thread pool. The archive goes
 * under PictureFileHelper.getRoot(), which isInsideRoot enforces. A spinner is shown and hidden by
 * posting messages to the handler, which runs them on the Looper of the thread that created the
 * plugin.
 */
package com.fenrimex.cmf.cordova.plugins.cmffile;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.fenrimex.cmf.cordova.plugins.picture.PictureFileHelper;
import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MFile extends CordovaPlugin {

	private static final String TAG = MFile.class.getSimpleName();
	private CallbackContext callbackContext = null;
	private String args_zipname = ""; // (压缩)压缩文件名称
	private List<String> args_zippaths = null; // (压缩)文件路径列表
	private ProgressDialog dialogLoading = null;
	private ProgressDialog dialogProgress = null;
	/**
	 * Message what 1 shows the spinner and -1 hides it; the null checks cover messages that arrive
	 * before initialize has built the dialogs.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 显示/隐藏loading
			if (msg.what == 1 && dialogLoading != null) {
				dialogLoading.show();
			} else if (msg.what == -1 && dialogLoading != null) {
				dialogLoading.dismiss();
			}
			// 更新进度框
			if (msg.what == 12 && dialogProgress != null && dialogProgress.isShowing()) {
				int hasUpload = msg.arg1;
				int totle = msg.arg2;
				dialogProgress.setMessage(hasUpload + " KB / " + totle + " KB");
				int value = 100 * hasUpload / totle;
				dialogProgress.setProgress(value);
			}
		}
	};

	// 初始化插件
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// loading...
		dialogLoading = new ProgressDialog(cordova.getActivity());
		dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogLoading.setIndeterminate(false);
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogLoading.setCancelable(false);
		dialogLoading.setMessage("正在处理");
		// progress...
		dialogProgress = new ProgressDialog(cordova.getActivity());
		dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialogProgress.setCancelable(false);
		dialogProgress.setMessage("正在加载...");
		dialogProgress.setMax(100);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// 初始化
		boolean result = true;
		// Kept in a field so that failCallback can reach it; only the most recent execute call's
		// callback is held here.
		this.callbackContext = callbackContext;

		// 压缩图片
		if (action.equals("zipDir")) {
			// Reset on every call so that names and paths from an earlier request never carry into
			// this one.
			args_zipname = "";
			args_zippaths = new ArrayList<String>();
			final String tempdir = Plugins.getImagePath(); // 获取缓存文件夹
			// A missing, empty or "null" argument falls back to the image cache path; a separator
			// is then appended, so "/a/b" becomes "/a/b/" and zipdir + name forms a full path.
			String zipdir = getArgument(args, 0, tempdir); // 位置0:获取压缩文件夹
			if (!zipdir.endsWith(File.separator)) { // 确保以分隔符结尾
				zipdir += File.separator;
			}
			// The suffix check is case-sensitive: "photos" becomes "photos.zip", but "a.ZIP"
			// becomes "a.ZIP.zip".
			args_zipname = getArgument(args, 1, System.currentTimeMillis() + ".zip"); // 位置1:获取压缩文件名称
			if (args_zipname.length() > 0 && !args_zipname.endsWith(".zip")) {
				args_zipname += ".zip";
			}
			File dir = new File(zipdir);
			// list() returns null when the path is not a readable directory; the list then stays
			// empty and the caller gets "zip file is empty".
			String[] arr = dir.list();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					if (arr[i].length() > 0) {
						// Only lowercase .jpg and .png names are kept; a subdirectory with such a
						// name is added here but later skipped by the isFile check in zipFiles.
						if (arr[i].endsWith(".jpg") || arr[i].endsWith(".png")) {
							args_zippaths.add(zipdir + arr[i]);
						}
					}
				}
			}
			if (args_zippaths.size() > 0) {
				zipPicture();
			} else {
				failCallback("zip file is empty");
			}

		} else if (action.equals("zipFile")) {
			args_zipname = "";
			args_zippaths = new ArrayList<String>();
			args_zipname = getArgument(args, 1, System.currentTimeMillis() + ".zip"); // 位置1:获取压缩文件名称
			if (args_zipname.length() > 0 && !args_zipname.endsWith(".zip")) {
				args_zipname += ".zip";
			}
			// 位置0:文件路径列表(逗号分隔),如为空,则使用默认文件
			String filenames = getArgument(args, 0, "");
			if (filenames.equals("")) { // 使用默认文件
				filenames = Plugins.getImagePath() + "image.jpg";
			}
			// Entries are not trimmed: "a.jpg,,b.gif,c.png" keeps a.jpg and c.png, while " d.png"
			// is kept with its leading space.
			String[] filenamearray = filenames.split(",");

			for (int i = 0; i < filenamearray.length; i++) {
				if (filenamearray[i].length() > 0) {
					if (filenamearray[i].endsWith(".jpg") || filenamearray[i].endsWith(".png")) {
						args_zippaths.add(filenamearray[i]);
					}
				}
			}
			if (args_zippaths.size() > 0) {
				zipPicture();
			} else {
				failCallback("zip file is empty");
			}

		} else {
			// Returning false makes Cordova report the action as not found.
			result = false;
		}
		return result;
	}

	// 压缩文件
	private void zipPicture() {
		showLoadingDialog();
		// 文件名、文件列表与回调在调用时取定, 后一次调用不会改写它们
		final String args_zipname = this.args_zipname;
		final List<String> args_zippaths = this.args_zippaths;
		final CallbackContext callbackContext = this.callbackContext;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					PictureFileHelper fileHelper = new PictureFileHelper();
					// The name is resolved against the picture root, so a name such as "../x.zip"
					// canonicalizes outside the root and is rejected through the error callback.
					File zipFile = new File(PictureFileHelper.getRoot(), args_zipname);
					if (!isInsideRoot(zipFile)) {
						throw new Exception("zip name is wrong !!!");
					}
					if (zipFile.exists()) {
						zipFile.delete();
					}
					zipFile = zipFiles(args_zippaths, zipFile);
					fileHelper.initFile(zipFile);
					callbackContext.success(fileHelper.getRelativePath());
				} catch (Exception e) {
					callbackContext.error("Error zip file : " + e.getMessage());
				}
				// Runs after both success and failure, because the catch does not rethrow.
				dismissLoadingDialog();
			}
		});
	}

	// 判断文件是否位于根目录之内
	private static boolean isInsideRoot(File file) throws IOException {
		// Canonical paths resolve "..", and the trailing separator stops "/root" from matching a
		// sibling such as "/rootx/a.zip"; a null root resolves to the current working directory.
		String root = PictureFileHelper.getRoot();
		File rootDir = new File(root == null ? "" : root);
		String base = rootDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	// 批量压缩文件
	private File zipFiles(List<String> srcfile, File zipfile) throws IOException {
		if (zipfile.exists()) {
			zipfile.delete();
		}
		ZipOutputStream out = null; // 打包对象
		byte[] buf = new byte[4 * 1024]; // 缓冲区
		try {
			zipfile.createNewFile();
			out = new ZipOutputStream(new FileOutputStream(zipfile));
			for (int i = 0; i < srcfile.size(); i++) {
				// Entries use only the file's base name, so two sources with the same name in
				// different folders raise a ZipException for a duplicate entry.
				File tempFile = new File(srcfile.get(i));
				// Missing paths and paths that are not regular files are skipped; if every path is
				// skipped, the archive is still written, with no entries.
				if (tempFile.exists() && tempFile.isFile()) {
					FileInputStream in = new FileInputStream(tempFile);
					try {
						out.putNextEntry(new ZipEntry(tempFile.getName()));
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			}
			out.close(); // 写完目录, 失败时报告给调用者
		} finally {
			// The second close releases the file when writing an entry fails; any error from it is
			// ignored so that it does not replace the original exception.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return zipfile;
	}

	// 删除目录(文件夹)或单个文件
	public static void deleteFile(String path) {
		try {
			if (path != null && !path.equals("")) {
				File file = new File(path);
				if (file.exists()) {
					// Children are deleted before their directory, because File.delete removes
					// only empty directories; failed deletes and all exceptions are ignored.
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						File[] fl = file.listFiles();
						if (fl != null && fl.length > 0) {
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

	private static String getArgument(JSONArray args, int position, String defaultString) {
		String arg = defaultString;
		if (args.length() > position) {
			arg = args.optString(position);
			// A JSON null read through optString arrives as the text "null", so it is treated like
			// a missing value.
			if (arg == null || "".equals(arg) || "null".equals(arg)) {
				arg = defaultString;
			}
		}
		return arg;
	}

	private static int getArgument(JSONArray args, int position, int defaultInteger) {
		int arg = defaultInteger;
		if (args.length() > position) {
			try {
				arg = args.optInt(position);
			} catch (Exception e) {
			}
		}
		return arg;
	}

	// 显示loading
	private void showLoadingDialog() {
		handler.sendEmptyMessage(1);
	}

	// 隐藏loading
	private void dismissLoadingDialog() {
		handler.sendEmptyMessage(-1);
	}

	// 处理错误结果
	private void failCallback(String err) {
		callbackContext.error(err);
	}

}
