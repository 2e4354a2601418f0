/*
 * Asks Firebase for the instance-id token and reports the outcome to
 * AMTRoot.onRegisterPushNotification on the game thread, handing the caller's completeCallback
 * back unchanged. On success the token is passed; on failure the exception message is passed
 * instead. If the request cannot even be started, failure is reported with an empty string.
 * Nothing is reported when no activity exists.
 */
package com.evriren.notifications;

import androidx.annotation.NonNull;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class PushNotification {
    private static String TAG = "PushNotification";

    /**
     * Returns at once; the result arrives later through the completion listener. completeCallback
     * is not interpreted here, only passed through.
     */
    public static void register(final long completeCallback) {
        //register for push
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            try {
                                final boolean result = task.isSuccessful();
                                // One string carries either the token or the error text, and the
                                // result flag tells the receiver which it is.
                                final String tokenOrError = result ? task.getResult().getToken() : task.getException().getMessage();

                                if (!result) {
                                    AMTActivity.log(TAG, "Register for push failed: " + task.getException().getLocalizedMessage());
                                }
                                // Delivery goes through the activity's game thread, so with no
                                // activity the outcome is only logged, if at all.
                                AMTActivity activity = AMTActivity.get();
                                if (activity != null) {
                                    activity.runInGameThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AMTRoot.onRegisterPushNotification(result, tokenOrError, completeCallback);
                                        }
                                    });
                                }
                            } catch (Exception error) {
                                // A failure while handling the result is only logged, and no
                                // report reaches AMTRoot.
                                AMTActivity.log(TAG, "Fail to send registration result: "+ error.getLocalizedMessage());
                            }
                        }
                    });
        } catch (Exception error) {
            // A synchronous failure still produces a completion, with false and an empty string,
            // so the caller is not left waiting.
            AMTActivity.log(TAG, "Fail to register for push: "+ error.getLocalizedMessage());
            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onRegisterPushNotification(false, "", completeCallback);
                    }
                });
            }
        }
    }

}
