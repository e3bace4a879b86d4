package android.support.v4.a;

import android.app.Activity;

/**
 * Stand-in for the support library's helper that closes the app: the activity and its task.
 */
public class a_2 {
    public static void a(Activity activity) {
        activity.finishAndRemoveTask();
    }
}
