package app.activation;

import android.content.Context;
import android.widget.Toast;

import checks.Checks;

import continuation.Resumable;

import core.UnitValue;

import coroutines.Scope;

import functions.BinaryFunction;

import lambdas.CoroutineLambda;

// Shows a toast when creating the account failed.
public final class AccountErrorToaster extends CoroutineLambda implements BinaryFunction {
   public final Context $context;
   public final Exception $e;

   public AccountErrorToaster(Context $context, Exception $e, Resumable $completion) {
      super(2, $completion);
      this.$context = $context;
      this.$e = $e;
   }

   @Override
   public final Resumable create(Object value, Resumable completion) {
      return new AccountErrorToaster(this.$context, this.$e, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      AccountErrorToaster toaster = (AccountErrorToaster) this.create((Scope) scope, (Resumable) completion);
      UnitValue unit = UnitValue.INSTANCE;
      toaster.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      Checks.throwOnFailure($result);
      String message = "Failed to create account: " + this.$e.getMessage();
      Toast.makeText(this.$context, (CharSequence)message, 1).show();
      return UnitValue.INSTANCE;
   }
}
