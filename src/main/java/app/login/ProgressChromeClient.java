/*
 * Chrome client that feeds the WebView's load progress, from 0 to 100, into the activity's loading
 * bar, and answers file chooser requests by returning true.
 */
package app.login;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.telmevio.ilearn263.olevel.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ProgressChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = this.activity.loadingProgressBar;
        if (progressBar != null) {
            // Only the value changes here; showing and hiding the bar is left to
            // MainWebViewClient's page-start and page-finish events.
            progressBar.setProgress(newProgress);
        } else {
            // An unset bar is handed by field name to throwUninitializedPropertyAccessException and is never updated.
            Intrinsics.throwUninitializedPropertyAccessException("loadingProgressBar");
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        return true;
    }
}
