package app.activation;

import android.content.Context;
import android.widget.Toast;

import checks.Checks;

import continuation.Resumable;

import core.UnitValue;

import coroutines.Scope;

import functions.BinaryFunction;

import lambdas.CoroutineLambda;

import text.Strings;

// Shows a readable toast for an account creation error message.
public final class ErrorToaster extends CoroutineLambda implements BinaryFunction {
   public final String $errorMessage;
   public final Context $context;

   public ErrorToaster(Context $context, String $errorMessage, Resumable $completion) {
      super(2, $completion);
      this.$errorMessage = $errorMessage;
      this.$context = $context;
   }

   @Override
   public final Resumable create(Object value, Resumable completion) {
      return new ErrorToaster(this.$context, this.$errorMessage, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      ErrorToaster toaster = (ErrorToaster) this.create((Scope) scope, (Resumable) completion);
      UnitValue unit = UnitValue.INSTANCE;
      toaster.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      Checks.throwOnFailure($result);
      String message = this.$errorMessage;
      Checks.checkExpressionNotNull(message, "$errorMessage");
      if (Strings.contains(message, "phone number must start with 07")) {
         Toast.makeText(this.$context, (CharSequence)"Phone number must start with 07 and be 10 digits long", 1).show();
      } else if (Strings.contains(message, "Invalid agent code")) {
         Toast.makeText(this.$context, (CharSequence)"Invalid agent code. Please enter 0 if you don't have an agent code.", 1).show();
      } else if (Strings.contains(message, "phone number already exists")) {
         Toast.makeText(this.$context, (CharSequence)"Account with this phone number already exists", 1).show();
      } else {
         Toast.makeText(this.$context, (CharSequence)this.$errorMessage, 1).show();
      }

      return UnitValue.INSTANCE;
   }
}
