package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for play-services-gcm's GcmPubSub (not served): checks the token and the topic that a
 * subscription names, as no messaging service can be had here to subscribe to.
 */
public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only checks the arguments; it never subscribes or throws IOException, unlike the
        // library, which calls the server.
        if (registrationToken == null || registrationToken.isEmpty() || topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid token or topic: " + topic);
        }
    }
}
