/*
 * Builds a file view intent whose type comes from the path and, when a package was given, limits
 * it to that app.
 */
package com.fenrimex.cmf.cordova.plugins.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.libraries.LogUtils;

import java.io.File;

/**
 * Opens a file in a given app: ACTION_VIEW with the file's type.
 */
public class CmfOpener {

	private final Activity activity;
	private String packageName = null;

	private CmfOpener (Activity activity) {
		this.activity = activity;
	}

	public static CmfOpener with (Activity activity) {
		return new CmfOpener(activity);
	}

	public CmfOpener packageName (String val) {
		packageName = val;

		return this;
	}

	public void open (String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), CmfHttp.getMimeType4URLConnection(path));
		// While packageName is still null, the intent is not tied to one app and the system picks
		// a handler.
		intent.setPackage(packageName);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can take the intent, the failure is only logged, so the caller gets no
			// sign that nothing opened.
			LogUtils.log("CmfOpener", "open Exception : " + e.getMessage(), e);
		}
	}

}
