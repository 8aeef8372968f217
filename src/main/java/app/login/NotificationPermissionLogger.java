package app.login;

import android.util.Log;

/**
 * Result callback for the notification permission request. It only logs the outcome.
 */
public final class NotificationPermissionLogger extends b5.h_2 implements a5.l_2 {
    public static final NotificationPermissionLogger INSTANCE = new NotificationPermissionLogger(1);

    public NotificationPermissionLogger(int arity) {
        super(arity);
    }

    @Override
    public final Object h(Object granted) {
        // granted must be a Boolean. Any other type throws ClassCastException, and null throws
        // NullPointerException.
        Log.d("MainActivity", ((Boolean) granted).booleanValue() ? "Notification permission granted" : "Notification permission not granted");
        return p4.h_2.a;
    }
}
