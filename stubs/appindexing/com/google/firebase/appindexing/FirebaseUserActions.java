// Stand-in for firebase-appindexing (not served by the registry): there is no on-device index
// here, so an ended action is only logged.
package com.google.firebase.appindexing;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance(Context context) {
        return instance;
    }

    public Task<Void> end(Action action) {
        Log.i("FirebaseUserActions", "end " + action.actionToken + " " + action.actionStatus);
        return Tasks.forResult(null);
    }
}
