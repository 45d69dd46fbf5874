/*
 * Firebase instance-ID service that, on each token refresh, reads the current token, logs it and
 * forwards it to the shared Gcmjs2Module instance.
 */
package com.obnora.gcmjs2;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDListener extends FirebaseInstanceIdService {
    
    public InstanceIDListener () {
        // Firebase setup runs in the constructor, so it is done before any onTokenRefresh callback
        // on this instance.
        Gcmjs2Module.configureFirebaseForHop();
    }

    /**
     * Called if InstanceID token is updated; passes the new token on to the module.  */
    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Gcmjs2Module.logd("Refreshed token: " + refreshedToken);
            Gcmjs2Module.getInstance().onTokenRefresh(refreshedToken);
        } catch (Throwable t) {
            Gcmjs2Module.loge("[REG] InstanceIDListener.onTokenRefresh - failed to get firebase token: " + t.getMessage(), t);
        }
    }

}
