/*
 * Click listener for dialog buttons whose action depends on the variant: variant 0 dismisses the
 * dialog, and any other variant returns without doing anything.
 */
package app.login;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int variant;

    public DialogClickListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.variant) {
            case 0:
                break;
            default:
                return;
        }
        dialogInterface.dismiss();
    }
}
