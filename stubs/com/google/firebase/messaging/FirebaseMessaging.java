// Stand-in for firebase-messaging's FirebaseMessaging (its token needs Google's push service, which can't be had
// here): the device's push token is issued once and kept for the life of the process. The rest of firebase-messaging
// (FirebaseMessagingService, RemoteMessage) is the real library.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "fcm-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
