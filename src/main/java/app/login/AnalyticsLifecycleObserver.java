/*
 * Reports the app going to the background: when the observed lifecycle owner stops, it tells the
 * application's analytics service through the application object it holds.
 */
package app.login;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.telmevio.ilearn263.olevel.YourApplication;

// Notifies the analytics service when the lifecycle callback fires.
public final class AnalyticsLifecycleObserver implements DefaultLifecycleObserver {
    public final YourApplication application;

    public AnalyticsLifecycleObserver(YourApplication application) {
        this.application = application;
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        // Only the stop transition is forwarded; the other DefaultLifecycleObserver callbacks keep
        // their empty default bodies.
        this.application.getAnalyticsService().onAppStopped();
    }
}
