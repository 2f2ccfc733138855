package com.returntoappstore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app store's service (action com.returntoappstore.CpicAppstoreService), which
 * lives in the app store, another app: so it is not declared in this app's manifest, and ToSXTB
 * finds it only where the store is installed (tests register it with the package manager). It
 * keeps and logs what returnAppstore receives.
 */
public class CpicAppstoreService extends Service {

    public final List<String> received = new CopyOnWriteArrayList<String>();

    private final ICpicAppstoreService.Stub binder = new ICpicAppstoreService.Stub() {
        @Override
        public void returnAppstore(String data) {
            Log.d("CpicAppstoreService", "returnAppstore " + data);
            received.add(data);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
