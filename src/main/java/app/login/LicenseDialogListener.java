package app.login;

import android.content.DialogInterface;

import com.telmevio.ilearn263.olevel.MainActivity;

public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final boolean isTrial;
    public final MainActivity activity;

    public LicenseDialogListener(MainActivity mainActivity, boolean isTrial) {
        this.isTrial = isTrial;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // A trial goes straight to the web view, and anything else reopens the license dialog. The
        // dialog is dismissed in both cases.
        if (this.isTrial) {
            this.activity.initWebView();
        } else {
            this.activity.showLicenseDialog();
        }
        dialog.dismiss();
    }
}
