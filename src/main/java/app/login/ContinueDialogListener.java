/*
 * Runs a continue callback when a dialog button is pressed, with an action code that decides
 * whether the dialog is closed first.
 */
package app.login;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class ContinueDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Function0 onContinue;

    public ContinueDialogListener(Function0 onContinue, int action) {
        this.action = action;
        this.onContinue = onContinue;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Function0 continueAction = this.onContinue;
        // Action 0 dismisses the dialog and allows a null callback. Any other action leaves the
        // dialog open and invokes the callback with no null check, so those callers must pass one.
        switch (this.action) {
            case 0:
                {
                    dialog.dismiss();
                    if (continueAction != null) {
                        continueAction.invoke();
                    }
                    return;
                }
            default:
                {
                    continueAction.invoke();
                    return;
                }
        }
    }
}
