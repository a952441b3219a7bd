package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: the push token of this app instance, made once.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * A random UUID fixed for the process and never null, unlike Firebase's getToken, which can
     * return null before a token has been issued.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
