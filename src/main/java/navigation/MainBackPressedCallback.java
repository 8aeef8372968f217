package navigation;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.telmevio.ilearn263.olevel.MainActivity;

// Back goes back in the web view's history; with no history, or no web view yet, it closes the activity.
public final class MainBackPressedCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public MainBackPressedCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = this.activity.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            this.activity.finish();
        }
    }
}
