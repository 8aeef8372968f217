/*
 * Reads and writes activation and account state in two SharedPreferences files. saveActivation
 * stores the activation flag, key, device id and both dates, and isActivated and getDaysRemaining
 * read them back; saveAccountDetails records the account fields in a separate file. Dates pass
 * through the shared DATE_FORMAT pattern in both directions, so getDaysRemaining can only parse an
 * expiry written in that same pattern.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ActivationPrefs {
   /**
    * The pattern has no zone and no milliseconds, so dates are written and read in the device's
    * default time zone and lose their milliseconds.
    */
   public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

   public static final long getDaysRemaining(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      SharedPreferences prefs = context.getSharedPreferences("ActivationPrefs", 0);
      String expiryDateStr = prefs.getString("expiryDate", (String)null);
      // With no stored expiry, as before any activation, the result is zero days left.
      if (expiryDateStr == null) {
         return 0L;
      } else {
         Date expiryDate;
         try {
            expiryDate = DATE_FORMAT.parse(expiryDateStr);
         } catch (ParseException e) {
            // Passed on unchecked, as this method declares no exceptions.
            throw sneakyThrow(e);
         }
         Date now = new Date();
         // The milliseconds left are divided by the 86,400,000 in a day using integer division. So
         // 36 hours left gives 1, less than a day gives 0, and a past expiry gives a negative
         // count.
         return expiryDate != null ? (expiryDate.getTime() - now.getTime()) / (1000L * 60 * 60 * 24) : 0L;
      }
   }

   public static final boolean isActivated(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      return context.getSharedPreferences("ActivationPrefs", 0).getBoolean("isActivated", false);
   }

   public static final void saveAccountDetails(Context context, String name, String phone, String schoolName, String city, String level, String reference) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(phone, "phone");
      Intrinsics.checkNotNullParameter(schoolName, "schoolName");
      Intrinsics.checkNotNullParameter(city, "city");
      Intrinsics.checkNotNullParameter(level, "level");
      Intrinsics.checkNotNullParameter(reference, "reference");
      SharedPreferences.Editor editor = context.getSharedPreferences("AccountPrefs", 0).edit();
      editor.putBoolean("isAccountCreated", true);
      editor.putString("accountName", name);
      editor.putString("accountPhone", phone);
      editor.putString("accountSchool", schoolName);
      editor.putString("accountCity", city);
      editor.putString("accountLevel", level);
      editor.putString("accountReference", reference);
      // apply writes to disk in the background, while readers of the same preferences see the new
      // values at once.
      editor.apply();
   }

   public static final void saveActivation(Context context, String licenseKey, String deviceId, Date activationDate, Date expiryDate) {
      SharedPreferences.Editor editor = context.getSharedPreferences("ActivationPrefs", 0).edit();
      editor.putBoolean("isActivated", true);
      editor.putString("licenseKey", licenseKey);
      editor.putString("deviceId", deviceId);
      DateFormat format = DATE_FORMAT;
      editor.putString("activationDate", format.format(activationDate));
      editor.putString("expiryDate", format.format(expiryDate));
      editor.apply();
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
