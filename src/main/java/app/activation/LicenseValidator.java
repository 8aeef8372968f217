/*
 * Posts the license key and device id as a JSON object to the license server and reads a JSON
 * reply. When the reply reports valid, it saves the activation with an expiry that many days ahead
 * through ActivationPrefs.saveActivation. invoke returns the boolean from invokeSuspend, and every
 * failure, from network errors to a malformed reply, is logged and reported as false. execute
 * blocks the calling thread until the reply arrives.
 */
package app.activation;

import android.content.Context;
import android.util.Log;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function2;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.io.CloseableKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

// Checks the license key and device id with the license server and stores the activation when it is valid.
public final class LicenseValidator extends SuspendLambda implements Function2<Object, Object, Object> {
   public final String $licenseKey;
   public final String $deviceId;
   public final Context $context;

   public LicenseValidator(String $licenseKey, String $deviceId, Context $context, Continuation $completion) {
      super(2, $completion);
      this.$licenseKey = $licenseKey;
      this.$deviceId = $deviceId;
      this.$context = $context;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new LicenseValidator(this.$licenseKey, this.$deviceId, this.$context, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((LicenseValidator) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      String licenseKey = this.$licenseKey;
      String deviceId = this.$deviceId;
      ResultKt.throwOnFailure($result);
      // Stays false unless the whole request, parse and save path completes without an exception.
      boolean valid = false;
      try {
         OkHttpClient client = new OkHttpClient();
         JSONObject requestBody = new JSONObject();
         requestBody.put("licenseKey", licenseKey);
         requestBody.put("deviceId", deviceId);
         MediaType mediaType = MediaType.get("application/json; charset=utf-8");
         String requestText = requestBody.toString();
         Intrinsics.checkNotNullExpressionValue(requestText, "toString(...)");
         RequestBody requestBodyRb = RequestBody.create(requestText, mediaType);
         Request.Builder request = new Request.Builder();
         request.url("https://activation.example/license.php");
         request.method("POST", requestBodyRb);
         Request builtRequest = request.build();
         Response response = client.newCall(builtRequest).execute();
         Context context = this.$context;
         boolean activated;
         try {
            // A non-2xx status becomes an IOException, so it takes the same logged-failure path as
            // a network error.
            if (!response.isSuccessful()) {
               throw new IOException("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            String responseText;
            if (body != null) {
               responseText = body.string();
            } else {
               responseText = null;
            }
            // A missing body throws here, and the outer catch turns that into false.
            Intrinsics.checkNotNull(responseText);
            JSONObject responseJson = new JSONObject(responseText);
            // getBoolean throws when the reply has no valid key, so such a reply counts as a
            // failure rather than as an invalid license.
            if (responseJson.getBoolean("valid")) {
               // Without a duration field the license runs 120 days. Calendar field 5 is the day
               // of month, so add moves the current time forward by whole days: a duration of 30
               // puts the expiry exactly 30 days from now.
               int duration = responseJson.optInt("duration", 120);
               Calendar timer = Calendar.getInstance();
               Date activationDate = timer.getTime();
               timer.add(5, duration);
               Date expiryDate = timer.getTime();
               Intrinsics.checkNotNull(deviceId);
               Intrinsics.checkNotNull(activationDate);
               Intrinsics.checkNotNull(expiryDate);
               ActivationPrefs.saveActivation(context, licenseKey, deviceId, activationDate, expiryDate);
               activated = true;
            } else {
               activated = false;
            }
         } catch (Throwable failure) {
            // Close the response, keeping the original failure.
            CloseableKt.closeFinally(response, failure);
            throw failure;
         }
         // Closes the response on the success path too, so the connection is released whether or
         // not the activation was saved.
         CloseableKt.closeFinally(response, null);
         valid = activated;
      } catch (Exception e) {
         Log.e("LicenseManager", "Error validating license", e);
      }
      return valid;
   }
}
