package com.dravovo.crp;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmService extends FirebaseInstanceIdService {

    // Called if InstanceID token is updated.
    @Override
    public void onTokenRefresh() {
        // Each token refresh runs MainActivity.getFcmToken again.
        MainActivity.getFcmToken();
    }
}
