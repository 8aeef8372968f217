/*
 * Handles the navigation buttons of the web view screen, with the action code chosen at
 * construction. Back only moves when there is history. Home picks the bundled start page based on
 * the stored activation state, and any other code finishes the activity.
 */
package app.login;

import android.view.View;
import android.webkit.WebView;

import app.activation.ActivationPrefs;
import com.telmevio.ilearn263.olevel.MainActivity;

// Action 0 goes back in the web view, 1 loads the start page, others close the activity.
public final class WebViewNavigationListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public WebViewNavigationListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                {
                    WebView webView = this.activity.webView;
                    // On the first page there is no history, so the press does nothing instead of
                    // leaving the screen.
                    if (webView.canGoBack()) {
                        this.activity.webView.goBack();
                    }
                    return;
                }
            case 1:
                {
                    // Without an active license the trial start page is shown.
                    String url;
                    if (!ActivationPrefs.isActivated(this.activity)) {
                        url = "file:///android_asset/trial/index.html";
                    } else {
                        url = "file:///android_asset/index.html";
                    }
                    WebView webView = this.activity.webView;
                    webView.loadUrl(url);
                    return;
                }
            default:
                {
                    // This covers every code other than 0 and 1.
                    this.activity.finish();
                    return;
                }
        }
    }
}
