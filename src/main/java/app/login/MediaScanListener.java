/*
 * Scan-completion callback that writes the scanned path and the media-store URI to the debug log.
 * Both variant branches log the same two lines, and the URI logs as null when the scan failed.
 */
package app.login;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final int variant;

    public MediaScanListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        switch (this.variant) {
            case 0:
                Log.d("MediaScanner", "Scanned " + path);
                Log.d("MediaScanner", "-> uri=" + uri);
                return;
            default:
                Log.d("MediaScanner", "Scanned " + path);
                Log.d("MediaScanner", "-> uri=" + uri);
                return;
        }
    }
}
