/*
 * Shows a toast on the main thread, cancelling the previous one first so that rapid calls replace
 * toasts instead of queuing them.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(final Context context,
            final String prompt, final int duration) {
        // Any duration other than LENGTH_SHORT or LENGTH_LONG is silently ignored.
        if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG){
            return;
        }

        try {
        	mainHandler.post(new Runnable() {
        		public void run() {
                    // toast is read and written only inside runnables on the main looper, so those
                    // accesses run one at a time.
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(context, prompt, duration);
                    toast.show();
        		};
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
