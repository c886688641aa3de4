// Stand-in for Firebase's FirebaseInstanceId: there is no token service here, so getToken answers null.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Firebase gives the token once generated; this never does.
        return null;
    }
}
