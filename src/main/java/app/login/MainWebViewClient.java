package app.login;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activation.ActivationPrefs;
import app.analytics.sync.AnalyticsService;
import app.analytics.sync.PageVisitTracker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import model.AnalyticsSession;

import com.telmevio.ilearn263.olevel.MainActivity;


public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Kotlin null checks: a null view or url throws here, before any view is touched.
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity mainActivity = this.activity;
        // Each activity field is checked before use; an unset one throws by field name rather than
        // as a plain NullPointerException.
        ProgressBar progressBar = mainActivity.loadingProgressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingProgressBar");
        }
        // Finishing hides the bar, shows the WebView and stops any pull-to-refresh spinner.
        progressBar.setVisibility(View.GONE);
        WebView webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
        }
        webView.setVisibility(View.VISIBLE);
        SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipeRefreshLayout;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity mainActivity = this.activity;
        ProgressBar progressBar = mainActivity.loadingProgressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingProgressBar");
        }
        // The WebView stays hidden from here until onPageFinished makes it visible again.
        progressBar.setVisibility(View.VISIBLE);
        WebView webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
        }
        webView.setVisibility(View.GONE);
        // A null url still toggles the views but records no visit.
        if (url != null) {
            AnalyticsService analyticsService = mainActivity.analyticsService;
            if (analyticsService == null) {
                Intrinsics.throwUninitializedPropertyAccessException("analyticsService");
            }
            // With no current session, the visit is not recorded at all.
            AnalyticsSession analyticsSession = analyticsService.getCurrentSession();
            if (analyticsSession != null) {
                // The job is launched in a new scope on the IO dispatcher and not awaited, so
                // onPageStarted returns at once.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PageVisitTracker(analyticsService, analyticsSession, url));
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Only a failed host lookup, connection or timeout loads an error page. Any other error
        // code, or a failed sub-resource of the page, leaves the page as it is.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame() && ((webResourceError != null && webResourceError.getErrorCode() == ERROR_HOST_LOOKUP) || ((webResourceError != null && webResourceError.getErrorCode() == ERROR_CONNECT) || (webResourceError != null && webResourceError.getErrorCode() == ERROR_TIMEOUT)))) {
            // Activation state picks the page: not activated gives the trial error page, activated
            // gives the standard one, and a null WebView loads nothing in either case.
            if (!ActivationPrefs.isActivated(this.activity)) {
                if (webView != null) {
                    webView.loadUrl("file:///android_asset/trial/error.html");
                }
            } else if (webView != null) {
                webView.loadUrl("file:///android_asset/error.html");
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (sslErrorHandler != null) {
            // Cancelling refuses the page with the bad certificate; the dialog offers no way to
            // proceed.
            sslErrorHandler.cancel();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("SSL Certificate Error");
        builder.setMessage("The website's security certificate is not trusted. For your security, the connection has been blocked.");
        // DialogClickListener variant 0 dismisses the dialog when OK is pressed.
        builder.setPositiveButton("OK", new DialogClickListener(0));
        builder.create().show();
        // Logs the primary error code, or null if no SslError was passed.
        Log.e("WebViewSSL", "SSL Error: " + (sslError != null ? Integer.valueOf(sslError.getPrimaryError()) : null));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri url = request.getUrl();
            // tel: and mailto: links go to an external app through ACTION_VIEW, and returning true
            // stops WebView from loading them, also when no app handles them. Returning false lets
            // WebView load all other URLs itself.
            if (url != null && (Intrinsics.areEqual(url.getScheme(), "tel") || Intrinsics.areEqual(url.getScheme(), "mailto"))) {
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        }
        return false;
    }
}
