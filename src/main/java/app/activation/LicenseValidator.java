package app.activation;

import android.content.Context;
import android.util.Log;

import calls.HttpCall;

import checks.Checks;

import continuation.Resumable;

import core.UnitValue;

import coroutines.Scope;

import functions.BinaryFunction;

import http.HttpRequest;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import lambdas.CoroutineLambda;

import network.ContentType;
import network.HttpClient;
import network.HttpResponse;
import network.RequestBuilder;
import network.RequestPayload;
import network.ResponseBody;

import org.json.JSONObject;

import util.HttpSupport;

// Checks the license key and device id with the license server and stores the activation when it is valid.
public final class LicenseValidator extends CoroutineLambda implements BinaryFunction {
   public final String $licenseKey;
   public final String $deviceId;
   public final Context $context;

   public LicenseValidator(String $licenseKey, String $deviceId, Context $context, Resumable $completion) {
      super(2, $completion);
      this.$licenseKey = $licenseKey;
      this.$deviceId = $deviceId;
      this.$context = $context;
   }

   @Override
   public final Resumable create(Object value, Resumable completion) {
      return new LicenseValidator(this.$licenseKey, this.$deviceId, this.$context, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((LicenseValidator) this.create((Scope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      String licenseKey = this.$licenseKey;
      String deviceId = this.$deviceId;
      Checks.throwOnFailure($result);
      boolean valid = false;
      try {
         HttpClient client = new HttpClient();
         JSONObject requestBody = new JSONObject();
         requestBody.put("licenseKey", licenseKey);
         requestBody.put("deviceId", deviceId);
         ContentType mediaType = HttpSupport.contentType("application/json; charset=utf-8");
         String requestText = requestBody.toString();
         Checks.checkExpressionNotNull(requestText, "toString(...)");
         RequestPayload requestBodyRb = HttpSupport.createBody(requestText, mediaType);
         RequestBuilder request = new RequestBuilder();
         request.url("https://activation.example/license.php");
         request.method("POST", requestBodyRb);
         HttpRequest builtRequest = request.build();
         HttpResponse response = new HttpCall(client, builtRequest, false).execute();
         Context context = this.$context;
         boolean activated;
         try {
            if (!response.isSuccessful()) {
               throw new IOException("Unexpected code " + response);
            }
            ResponseBody body = response.body;
            String responseText;
            if (body != null) {
               responseText = body.string();
            } else {
               responseText = null;
            }
            Checks.checkNotNull(responseText);
            JSONObject responseJson = new JSONObject(responseText);
            if (responseJson.getBoolean("valid")) {
               int duration = responseJson.optInt("duration", 120);
               Calendar timer = Calendar.getInstance();
               Date activationDate = timer.getTime();
               timer.add(5, duration);
               Date expiryDate = timer.getTime();
               Checks.checkNotNull(deviceId);
               Checks.checkNotNull(activationDate);
               Checks.checkNotNull(expiryDate);
               ActivationPrefs.saveActivation(context, licenseKey, deviceId, activationDate, expiryDate);
               activated = true;
            } else {
               activated = false;
            }
         } catch (Throwable failure) {
            // Close the response, keeping the original failure.
            Checks.closeFinally(response, failure);
            throw failure;
         }
         Checks.closeFinally(response, null);
         valid = activated;
      } catch (Exception e) {
         Log.e("LicenseManager", "Error validating license", e);
      }
      return valid;
   }
}
