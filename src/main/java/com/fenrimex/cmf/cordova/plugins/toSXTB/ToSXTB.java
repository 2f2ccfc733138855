/*
 * Cordova plugin that hands a JSON payload to an external service over a bound interface. The "Go"
 * action decodes the authentication field with AndroidDes3Util and encrypts the whole object with
 * SignUtils.encode. A worker thread then binds the service through an explicit intent, waits for
 * onServiceConnected, calls returnAppstore and posts a message whose handler unbinds. The worker
 * and the connection callback share mICpicAppstoreService and lock: the worker waits on lock while
 * the field is null, and the callback sets the field before notifying.
 */
package com.fenrimex.cmf.cordova.plugins.toSXTB;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.fenrimex.planbook.utils.AndroidDes3Util;
import com.returntoappstore.ICpicAppstoreService;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToSXTB extends CordovaPlugin {
	private static final String TAG = "Rowe";
	private static final String SCRECT_KEY = "YOUR_SECRET_KEY";
	/**
	 * Set in onServiceConnected and cleared on disconnect and after the handler unbinds.
	 */
	private ICpicAppstoreService mICpicAppstoreService = null;
	private Object lock = new Object();

	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		if(action.equals("Go")){
			args.getString(0);
			JSONObject dObject = args.getJSONObject(0);
			// A missing authentication field throws JSONException out of execute before anything
			// is sent.
			String pwd = dObject.getString("authentication");
			try{
				// If decoding fails, the original value is put back unchanged.
				pwd = AndroidDes3Util.decode(pwd);
			}catch(Exception e){
				e.printStackTrace();
			}
			dObject.put("authentication", pwd);
			String obString = dObject.toString(); 
			// Returns true at once; the binding and call finish asynchronously, and
			// callbackContext is never answered.
			toST(obString);
			return true;
		}
		return false;
	}
	/**
	 * 绑定service,返回数据
	 */
	private void toST(String data) {
		Log.d(TAG, "========toST=======");
		// Encryption happens on the calling thread; the worker only captures the result.
		final String encryptCode = SignUtils.encode(data);

		new Thread() {
			public void run() {
				Intent service = new Intent(
						"com.returntoappstore.CpicAppstoreService");
				Log.d(TAG, "========绑定AIDL=======");
				// bindService rejects implicit intents from Android 5.0 on, so the action is first
				// resolved to one component; a null result means nothing is bound or sent.
				Intent eintent = createExplicitFromImplicitIntent(cordova.getActivity(),
								service);

				if (eintent == null) {
					Log.d(TAG, "current intent is null");
				} else {
					Log.d(TAG, "========bindService  start=======");
					boolean start = cordova.getActivity().bindService(eintent, connection, Context.BIND_AUTO_CREATE);
					Log.d(TAG, "========start=======" + start);
					Log.d(TAG, "========bindService  end=======");

					// The check and the wait share the lock that onServiceConnected notifies on.
					// If the connection arrives before this check, the field is already set and
					// the wait is skipped, so no notification is lost. A failed bind skips the
					// wait.
					synchronized (lock) {
						if (start && mICpicAppstoreService == null) {
							Log.d(TAG, "========mICpicAppstoreService == null==========");
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					try {
						Log.d(TAG, "========returnAppstore  start=======");
						mICpicAppstoreService.returnAppstore(encryptCode);
						Log.d(TAG, "========returnAppstore  end=======");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// arg1 records whether bindService succeeded, so the handler unbinds only
						// an existing binding; the message is sent even when the call throws.
						handler.obtainMessage(0, start ? 1 : 0, 0).sendToTarget();
					}
				}
			}

		}.start();
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mICpicAppstoreService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			mICpicAppstoreService = ICpicAppstoreService.Stub.asInterface(service);

			synchronized (lock) {
				// Wakes the worker blocked in lock.wait so it can call returnAppstore.
				lock.notifyAll();
			}
		}

	};

	/**
	 * Created with no Looper argument, so messages run on the thread that constructed the plugin,
	 * not on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A bound connection is released even when the service has disconnected meanwhile.
				if (msg.arg1 == 1) {
					cordova.getActivity().unbindService(connection);
					mICpicAppstoreService = null;
				}
			}
		}
	};

	private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

		// Zero matches or more than one both give null, because the target component would be
		// missing or ambiguous.
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}

		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		// The copy keeps the action and extras of the implicit intent and adds the resolved
		// component.
		Intent explicitIntent = new Intent(implicitIntent);

		if (explicitIntent != null)
			explicitIntent.setComponent(component);

		return explicitIntent;
	}
}
