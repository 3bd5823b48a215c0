/*
 * On each instance-ID token refresh, reads the new token, logs it and passes it to
 * sendRegistrationToServer.
 */
package com.ralmelio.pattweatherapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    /**
     * The tag uses FirebaseInstanceId's simple name, not this class's.
     */
    private static final String TAG = FirebaseInstanceId.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }
}
