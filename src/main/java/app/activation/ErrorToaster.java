/*
 * Turns a server error message about account creation into a long toast. It maps three known
 * phrases to friendlier text and shows any other message unchanged. Like the other coroutine
 * bodies here, invoke copies the lambda through create, runs invokeSuspend straight away and
 * returns Unit.
 */
package app.activation;

import android.content.Context;
import android.widget.Toast;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

// Shows a readable toast for an account creation error message.
public final class ErrorToaster extends SuspendLambda implements Function2<Object, Object, Object> {
   public final String $errorMessage;
   public final Context $context;

   public ErrorToaster(Context $context, String $errorMessage, Continuation $completion) {
      super(2, $completion);
      this.$errorMessage = $errorMessage;
      this.$context = $context;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new ErrorToaster(this.$context, this.$errorMessage, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ErrorToaster toaster = (ErrorToaster) this.create((CoroutineScope) scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      toaster.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      ResultKt.throwOnFailure($result);
      String message = this.$errorMessage;
      // Throws NullPointerException if the captured message is null, so a null error never reaches
      // the phrase checks.
      Intrinsics.checkNotNullExpressionValue(message, "$errorMessage");
      // Matching is a case-sensitive substring search, tested in this order, and the first hit
      // wins. A message containing both the agent code phrase and the duplicate phone phrase shows
      // only the agent code text.
      if (message.contains("phone number must start with 07")) {
         Toast.makeText(this.$context, "Phone number must start with 07 and be 10 digits long", Toast.LENGTH_LONG).show();
      } else if (message.contains("Invalid agent code")) {
         Toast.makeText(this.$context, "Invalid agent code. Please enter 0 if you don't have an agent code.", Toast.LENGTH_LONG).show();
      } else if (message.contains("phone number already exists")) {
         Toast.makeText(this.$context, "Account with this phone number already exists", Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(this.$context, this.$errorMessage, Toast.LENGTH_LONG).show();
      }

      return Unit.INSTANCE;
   }
}
