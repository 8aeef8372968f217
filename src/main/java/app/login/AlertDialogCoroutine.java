package app.login;

import android.app.AlertDialog;

import com.telmevio.ilearn263.olevel.MainActivity;

/**
 * Shows an alert with the captured title and message and a single OK button.
 */
public final class AlertDialogCoroutine extends v4.g_2 implements a5.p_2 {
    public final MainActivity $activity;
    public final String $message;
    public final String $title;

    public AlertDialogCoroutine(MainActivity mainActivity, String title, String message, t4.e_2 continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$title = title;
        this.$message = message;
    }

    @Override
    public final t4.e_2 e(Object value, t4.e_2 continuation) {
        return new AlertDialogCoroutine(this.$activity, this.$title, this.$message, continuation);
    }

    @Override
    public final Object g(Object scope, Object continuation) {
        // k always runs on a fresh copy built by e, never on this instance, so each run carries
        // its own continuation.
        return ((AlertDialogCoroutine) e(scope, (t4.e_2) continuation)).k(p4.h_2.a);
    }

    @Override
    public final Object k(Object result) {
        u4.a_2 suspended = u4.a_2.COROUTINE_SUSPENDED;
        q2.n_2.A(result);
        // With a null listener, OK only closes the dialog. The shown AlertDialog is returned as
        // the result.
        return new AlertDialog.Builder(this.$activity).setTitle(this.$title).setMessage(this.$message).setPositiveButton("OK", null).show();
    }
}
