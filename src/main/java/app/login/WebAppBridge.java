/*
 * Methods exposed to page JavaScript through JavascriptInterface: one returns the device's
 * Settings.Secure ANDROID_ID, and one shows a short toast with the page's text.
 */
package app.login;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class WebAppBridge {
    public final Context context;

    public WebAppBridge(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @JavascriptInterface
    public final String getDeviceId() {
        String string = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from Settings throws here instead of reaching JavaScript.
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    @JavascriptInterface
    public final void showToast(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }
}
