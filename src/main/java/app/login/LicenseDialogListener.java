package app.login;

import android.content.DialogInterface;

import com.telmevio.ilearn263.olevel.MainActivity;

public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final boolean isSuccess;
    public final MainActivity activity;

    public LicenseDialogListener(MainActivity mainActivity, boolean isSuccess) {
        this.isSuccess = isSuccess;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A successful activation goes straight to the web view, and a failed one reopens the
        // license dialog. The dialog is dismissed in both cases.
        if (this.isSuccess) {
            this.activity.initWebView();
        } else {
            this.activity.showLicenseDialog();
        }
        dialog.dismiss();
    }
}
