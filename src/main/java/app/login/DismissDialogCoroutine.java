package app.login;

import android.app.AlertDialog;

import com.telmevio.ilearn263.olevel.MainActivity;

/**
 * Closes the given dialog, then asks the activity to show its welcome dialog.
 */
public final class DismissDialogCoroutine extends v4.g_2 implements a5.p_2 {
    public final MainActivity $activity;
    public final AlertDialog $dialog;

    public DismissDialogCoroutine(AlertDialog alertDialog, MainActivity mainActivity, t4.e_2 continuation) {
        super(2, continuation);
        this.$dialog = alertDialog;
        this.$activity = mainActivity;
    }

    @Override
    public final t4.e_2 e(Object value, t4.e_2 continuation) {
        return new DismissDialogCoroutine(this.$dialog, this.$activity, continuation);
    }

    @Override
    public final Object g(Object scope, Object continuation) {
        // k always runs on a fresh copy built by e, so each run carries its own continuation.
        return ((DismissDialogCoroutine) e(scope, (t4.e_2) continuation)).k(p4.h_2.a);
    }

    @Override
    public final Object k(Object result) {
        u4.a_2 suspended = u4.a_2.COROUTINE_SUSPENDED;
        q2.n_2.A(result);
        // The dismissal comes first, so the given dialog is already closed when showWelcomeDialog
        // runs.
        this.$dialog.dismiss();
        int i = MainActivity.DEFAULT_VALUE;
        this.$activity.showWelcomeDialog();
        return p4.h_2.a;
    }
}
