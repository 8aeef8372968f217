/*
 * Validates the account-creation form and starts the registration. On click it reads and trims the
 * text fields, takes the spinner's current item as the level, and stops with a toast if a required
 * field is empty or the phone has the wrong format. Otherwise it shows the activity's progress
 * dialog, if it has one, and launches RegistrationSubmitTask in the activity's lifecycle scope
 * with every value and the form dialog.
 */
package app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telmevio.ilearn263.olevel.MainActivity;

import androidx.lifecycle.LifecycleOwnerKt;

import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class RegistrationSubmitListener implements View.OnClickListener {
    public final EditText nameInput;
    public final EditText phoneInput;
    public final EditText schoolInput;
    public final EditText cityInput;
    public final Spinner levelSpinner;
    public final EditText referenceInput;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public RegistrationSubmitListener(EditText nameInput, EditText phoneInput, EditText schoolInput, EditText cityInput, Spinner levelSpinner, EditText referenceInput, MainActivity mainActivity, AlertDialog alertDialog) {
        this.nameInput = nameInput;
        this.phoneInput = phoneInput;
        this.schoolInput = schoolInput;
        this.cityInput = cityInput;
        this.levelSpinner = levelSpinner;
        this.referenceInput = referenceInput;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Trimming makes input made only of spaces count as empty in the required-field check
        // below.
        String name = StringsKt.trim(this.nameInput.getText().toString()).toString();
        String phone = StringsKt.trim(this.phoneInput.getText().toString()).toString();
        String school = StringsKt.trim(this.schoolInput.getText().toString()).toString();
        String city = StringsKt.trim(this.cityInput.getText().toString()).toString();
        String level = this.levelSpinner.getSelectedItem().toString();
        String reference = StringsKt.trim(this.referenceInput.getText().toString()).toString();
        // Only these four fields are required. The reference may be empty, and the level always
        // comes from the spinner selection.
        if (name.length() == 0 || phone.length() == 0 || school.length() == 0 || city.length() == 0) {
            Toast.makeText(this.activity, "Please fill in all required fields", Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone must be exactly "07" followed by eight digits. For example 0712345678 passes,
        // while 712345678 (nine digits) and 07 1234 5678 (with spaces) fail.
        Pattern phonePattern = Pattern.compile("^07\\d{8}$");
        if (!phonePattern.matcher(phone).matches()) {
            Toast.makeText(this.activity, "Phone number must start with 07 and be 10 digits long", Toast.LENGTH_LONG).show();
            return;
        }
        // The progress dialog may be null, in which case the submission runs without one.
        Dialog progressDialog = this.activity.getProgressDialog();
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Submits the registration in the activity's lifecycle scope.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RegistrationSubmitTask(this.activity, name, phone, school, city, level, reference, this.dialog));
    }
}
