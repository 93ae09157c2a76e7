// Stand-in for Firebase's FirebaseInstanceId (Firebase is not served here):
// the device token is made once and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here, unlike Firebase's, which gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
