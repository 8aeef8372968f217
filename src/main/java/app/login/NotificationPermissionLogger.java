/*
 * Kotlin lambda object with two uses. Called with one argument, it logs whether notification
 * permission was granted. Called with none, it acts as a dismiss action that may log a
 * notification's type. The shared INSTANCE serves the one-argument case, and the three-argument
 * constructor builds the no-argument form.
 */
package app.login;

import android.util.Log;

import com.telmevio.ilearn263.olevel.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NotificationPermissionLogger extends Lambda<Object> implements Function1<Object, Object>, Function0<Object> {
    /**
     * Arity 1 with variant 0 and no type, so calling invoke() on it logs nothing.
     */
    public static final NotificationPermissionLogger INSTANCE = new NotificationPermissionLogger(1);

    // The dismissed notification's type and the variant; the permission callback has neither.
    public final String type;
    public final int variant;
    public final MainActivity activity;

    public NotificationPermissionLogger(int arity) {
        super(arity);
        this.type = null;
        this.variant = 0;
        this.activity = null;
    }

    public NotificationPermissionLogger(String type, int variant, MainActivity activity) {
        super(0);
        this.type = type;
        this.variant = variant;
        this.activity = activity;
    }

    /**
     * Runs when the notification dialog's Dismiss button is pressed. Variant 1 logs the type of
     * the dismissed notification.
     */
    @Override
    public final Object invoke() {
        if (this.variant == 1) {
            Log.d("MainActivity", "Notification dismissed, type: " + this.type);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object granted) {
        // The argument must be a Boolean; any other type fails the cast, and null fails the
        // unboxing.
        Log.d("MainActivity", ((Boolean) granted).booleanValue() ? "Notification permission granted" : "Notification permission not granted");
        return Unit.INSTANCE;
    }
}
