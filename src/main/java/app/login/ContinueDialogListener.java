package app.login;

import android.content.DialogInterface;

public final class ContinueDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final a5.a_2 onContinue;

    public ContinueDialogListener(a5.a_2 onContinue, int action) {
        this.action = action;
        this.onContinue = onContinue;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        a5.a_2 continueAction = this.onContinue;
        switch (this.action) {
            case 0:
                {
                    dialog.dismiss();
                    // Action 0 allows a null callback and always dismisses the dialog.
                    if (continueAction != null) {
                        continueAction.a();
                    }
                    return;
                }
            default:
                {
                    // This branch does not dismiss the dialog and calls the callback without a
                    // null check, so it needs a non-null callback.
                    continueAction.a();
                    return;
                }
        }
    }
}
