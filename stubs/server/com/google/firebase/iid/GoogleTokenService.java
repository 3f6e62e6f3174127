/*
 * Stand-in for Google's token service, which cannot be reached from here. The push service hands
 * the app a new token: Google's service has registered it for this app, so FirebaseInstanceId
 * (the served one) keeps it as the answer to its token request, and then the app is told through
 * its onNewToken. FirebaseInstanceId.getToken() then gives the token the app was last given.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.lang.reflect.Field;

public class GoogleTokenService {

    public static void newToken(FirebaseMessagingService app, String token) throws Exception {
        FirebaseApp firebase = FirebaseApp.getInstance();
        FirebaseInstanceId.getInstance(firebase);
        // What FirebaseInstanceId does with the answer to its request for the sender's token: it
        // keeps it in its store, for the default app, all scopes, this app version.
        Field store = FirebaseInstanceId.class.getDeclaredField("zzb");
        store.setAccessible(true);
        ((zzaz) store.get(null)).zza("", zzao.zza(firebase), "*", token, new zzao(firebase.getApplicationContext()).zzc());
        app.onNewToken(token);
    }
}
