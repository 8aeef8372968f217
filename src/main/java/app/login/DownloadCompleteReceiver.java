/*
 * Waits for one DownloadManager download to finish, then asks the media scanner to index the saved
 * file under the given MIME type. The receiver holds the download id, the manager used to look it
 * up and the activity that registered it. onReceive matches the broadcast's id, reads the row's
 * local URI and passes its path to MediaScannerConnection with a MediaScanListener. It then closes
 * the cursor and unregisters itself from the activity, so it acts on at most one matching
 * broadcast.
 */
package app.login;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.telmevio.ilearn263.olevel.MainActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public static final int DEFAULT_MODE = 0;
    public final MainActivity activity;
    public final String mimeType;
    public final long downloadId;
    public final DownloadManager downloadManager;

    public DownloadCompleteReceiver(long downloadId, DownloadManager downloadManager, MainActivity activity, String mimeType) {
        this.downloadId = downloadId;
        this.downloadManager = downloadManager;
        this.activity = activity;
        this.mimeType = mimeType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts for other downloads are ignored and leave this receiver registered.
        if (intent != null && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == this.downloadId) {
            DownloadManager.Query query = new DownloadManager.Query();
            long id = this.downloadId;
            DownloadManager downloadManager = this.downloadManager;
            // Filtering by id gives at most one row; an empty cursor skips the scan but still
            // reaches close and unregister.
            Cursor cursorQuery = downloadManager.query(query.setFilterById(id));
            MainActivity mainActivity = this.activity;
            if (cursorQuery.moveToFirst()) {
                int columnIndex = cursorQuery.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                if (columnIndex == -1) {
                    Log.e("Download", "COLUMN_LOCAL_URI not found in cursor");
                } else {
                    String string = cursorQuery.getString(columnIndex);
                    if (string == null) {
                        Log.e("Download", "Local URI string is null");
                    } else {
                        Uri uri = Uri.parse(string);
                        String path = uri.getPath();
                        // Throws a NullPointerException if the parsed local URI has no path.
                        Intrinsics.checkNotNull(path);
                        MediaScannerConnection.scanFile(mainActivity.getApplicationContext(), new String[]{new File(path).getAbsolutePath()}, new String[]{this.mimeType}, new MediaScanListener(1));
                    }
                }
            }
            cursorQuery.close();
            mainActivity.unregisterReceiver(this);
        }
    }
}
