/*
 * Opens a debug menu when its view is long-pressed. The menu lists one option, and the selection
 * is passed to DebugMenuListener with action 2, which builds the Firebase report.
 */
package app.login;

import android.app.AlertDialog;
import android.view.View;

import com.telmevio.ilearn263.olevel.MainActivity;

public final class DebugLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public DebugLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View v) {
        String[] options = {"Debug Firebase Data"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setTitle("Debug Options");
        // Returning true marks the long press as consumed.
        builder.setItems(options, new DebugMenuListener(this.activity, 2)).show();
        return true;
    }
}
