/*
 * Suspend lambda that closes a captured dialog and then asks the activity to show its welcome
 * dialog. create copies the dialog and activity into a new instance for each run, and
 * invokeSuspend does both steps in that order, finishes with Unit and never suspends.
 */
package app.login;

import android.app.AlertDialog;

import com.telmevio.ilearn263.olevel.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class DismissDialogCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity $activity;
    public final AlertDialog $dialog;

    public DismissDialogCoroutine(AlertDialog alertDialog, MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.$dialog = alertDialog;
        this.$activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DismissDialogCoroutine(this.$dialog, this.$activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invokeSuspend always runs on a fresh copy built by create, so each run carries its own continuation.
        return ((DismissDialogCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown here, so neither the dismiss nor the welcome dialog happens.
        ResultKt.throwOnFailure(result);
        this.$dialog.dismiss();
        this.$activity.showWelcomeDialog();
        return Unit.INSTANCE;
    }
}
