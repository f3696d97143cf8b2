/*
 * Stand-in for Firebase's token refresh service (see FirebaseInstanceId): the host's part calls
 * onTokenRefresh when the push token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
