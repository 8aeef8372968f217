/*
 * Shows a dialog with the captured title and message and a single OK button, run as a Kotlin
 * suspend lambda of two arguments. create copies the three captured values into a new instance
 * with the given continuation, and invokeSuspend builds and shows the dialog in one step without
 * ever suspending.
 */
package app.login;

import android.app.AlertDialog;

import com.telmevio.ilearn263.olevel.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class AlertDialogCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final String $message;
    public final String $title;

    public AlertDialogCoroutine(MainActivity mainActivity, String title, String message, Continuation continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$title = title;
        this.$message = message;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AlertDialogCoroutine(this.$activity, this.$title, this.$message, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invokeSuspend always runs on a fresh copy built by create, never on this instance, so each run carries
        // its own continuation.
        return ((AlertDialogCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown here, before any dialog is built.
        ResultKt.throwOnFailure(result);
        // The shown AlertDialog is the lambda's result; the OK button has no listener, so pressing
        // it only closes the dialog.
        return new AlertDialog.Builder(this.$activity).setTitle(this.$title).setMessage(this.$message).setPositiveButton("OK", null).show();
    }
}
