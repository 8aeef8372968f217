/*
 * Shows a long toast whose text is "Failed to create account: " followed by the captured
 * exception's message. It runs as a coroutine body with no suspension points: invoke builds a
 * fresh copy through create and runs invokeSuspend at once.
 */
package app.activation;

import android.content.Context;
import android.widget.Toast;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

// Shows a toast when creating the account failed.
public final class AccountErrorToaster extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Context $context;
   public final Exception $e;

   public AccountErrorToaster(Context $context, Exception $e, Continuation $completion) {
      super(2, $completion);
      this.$context = $context;
      this.$e = $e;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new AccountErrorToaster(this.$context, this.$e, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      AccountErrorToaster toaster = (AccountErrorToaster) this.create((CoroutineScope) scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      toaster.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      // Rethrows when the resumed result holds a failure, before any toast is shown.
      ResultKt.throwOnFailure($result);
      // String concatenation turns a null exception message into the literal text null, so the
      // toast still shows.
      String message = "Failed to create account: " + this.$e.getMessage();
      Toast.makeText(this.$context, message, Toast.LENGTH_LONG).show();
      return Unit.INSTANCE;
   }
}
