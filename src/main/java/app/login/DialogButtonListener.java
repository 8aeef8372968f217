/*
 * Dispatches button clicks from the activity's license, trial and login dialogs. Each instance
 * holds one dialog, the activity and an integer action code chosen at construction. The code
 * selects dismissing the dialog together with opening a URL, finishing the activity, starting the
 * trial, clearing stored credentials or opening another dialog. Code 7 builds the login dialog and
 * wires its buttons back to this class with codes 13 and 14, so the flow stays inside one listener
 * type.
 */
package app.login;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telmevio.ilearn263.olevel.MainActivity;
import com.telmevio.ilearn263.olevel.R;

// Button listener for the activity's dialogs; the action code selects what the button does.
public final class DialogButtonListener implements View.OnClickListener {
    public final int action;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public DialogButtonListener(AlertDialog alertDialog, MainActivity mainActivity, int action) {
        this.action = action;
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    /**
     * This constructor always selects action 10, the trial-start path.
     */
    public DialogButtonListener(MainActivity mainActivity, AlertDialog alertDialog) {
        this.action = 10;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                {
                    // Clears the stored activation and account data.
                    this.dialog.dismiss();
                    // Mode 0 is Context.MODE_PRIVATE. Clearing both files resets activation and
                    // account state before the license dialog opens again.
                    SharedPreferences activationPrefs = this.activity.getSharedPreferences("ActivationPrefs", 0);
                    SharedPreferences accountPrefs = this.activity.getSharedPreferences("AccountPrefs", 0);
                    activationPrefs.edit().clear().apply();
                    accountPrefs.edit().clear().apply();
                    this.activity.showLicenseDialog();
                    return;
                }
            case 1:
                {
                    this.dialog.dismiss();
                    this.activity.openUrl("https://license-portal.example/renew_license/");
                    return;
                }
            case 2:
                {
                    this.dialog.dismiss();
                    this.activity.finish();
                    return;
                }
            case 3:
                {
                    this.dialog.dismiss();
                    this.activity.openUrl("https://license-portal.example/purchase_license/");
                    return;
                }
            case 4:
                {
                    this.dialog.dismiss();
                    this.activity.showLicenseDialog();
                    return;
                }
            case 5:
                {
                    this.dialog.dismiss();
                    this.activity.startTrial();
                    return;
                }
            case 6:
                {
                    this.dialog.dismiss();
                    this.activity.showCreateAccountDialog();
                    return;
                }
            case 7:
                {
                    // Shows the login dialog.
                    this.dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    LayoutInflater layoutInflater = this.activity.getLayoutInflater();
                    View loginView = layoutInflater.inflate(R.layout.dialog_login, null);
                    builder.setView(loginView);
                    AlertDialog loginDialog = builder.create();
                    // With cancelling disabled, back presses and outside touches do not close the
                    // dialog. Only its three buttons do.
                    loginDialog.setCancelable(false);
                    EditText phoneInput = loginView.findViewById(R.id.phone_input);
                    Button loginButton = loginView.findViewById(R.id.login_button);
                    Button createAccountButton = loginView.findViewById(R.id.create_account_button);
                    Button cancelButton = loginView.findViewById(R.id.cancel_button);
                    // The login button gets the phone field and the new dialog, with action 1 of
                    // LicenseDialogClickListener.
                    loginButton.setOnClickListener(new LicenseDialogClickListener(phoneInput, this.activity, loginDialog, 1));
                    createAccountButton.setOnClickListener(new DialogButtonListener(loginDialog, this.activity, 13));
                    // Code 14 has no case of its own, so it reaches the default branch and reports
                    // the cancelled login to the activity.
                    cancelButton.setOnClickListener(new DialogButtonListener(loginDialog, this.activity, 14));
                    loginDialog.show();
                    return;
                }
            case 8:
                {
                    this.dialog.dismiss();
                    this.activity.finish();
                    return;
                }
            case 9:
                {
                    this.dialog.dismiss();
                    this.activity.openUrl("https://license-portal.example/purchase_license/");
                    return;
                }
            case 10:
                {
                    // Before the trial starts, the isTrialVersionUsed flag is set in
                    // ActivationPrefs, written asynchronously by apply.
                    SharedPreferences.Editor editor = this.activity.getSharedPreferences("ActivationPrefs", 0).edit();
                    editor.putBoolean("isTrialVersionUsed", true);
                    editor.apply();
                    this.dialog.dismiss();
                    this.activity.startTrial();
                    return;
                }
            case 11:
                {
                    // cancel rather than dismiss also fires any cancel listener attached to the
                    // dialog before it closes.
                    this.dialog.cancel();
                    this.activity.finish();
                    return;
                }
            case 12:
                {
                    this.dialog.dismiss();
                    this.activity.finish();
                    return;
                }
            case 13:
                {
                    this.dialog.dismiss();
                    this.activity.showCreateAccountDialog();
                    return;
                }
            // This branch covers code 14 and any code without a case. Codes 2, 8 and 12 behave the
            // same, as do 3 and 9, and 6 and 13.
            default:
                {
                    this.dialog.dismiss();
                    this.activity.onLoginCancelled();
                    return;
                }
        }
    }
}
