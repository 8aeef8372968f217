package app.login;

import com.telmevio.ilearn263.olevel.YourApplication;

// Notifies the analytics service when the lifecycle callback fires.
public final class AnalyticsLifecycleObserver implements androidx.lifecycle.e_2 {
    public final YourApplication application;

    public AnalyticsLifecycleObserver(YourApplication application) {
        this.application = application;
    }

    /**
     * Each time the lifecycle owner triggers this callback, the analytics service is told that the
     * app has stopped.
     */
    @Override
    public final void c(androidx.lifecycle.v_2 owner) {
        this.application.getAnalyticsService().onAppStopped();
    }
}
