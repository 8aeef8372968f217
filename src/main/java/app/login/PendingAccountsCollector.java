/*
 * Flow collector that starts SyncService when a non-empty list of pending accounts arrives. Every
 * emitted value is cast to List. An empty list does nothing, while a non-empty one logs its size
 * and asks the activity to start the service, once per emission.
 */
package app.login;

import android.content.Intent;
import android.util.Log;

import app.sync.SyncService;

import com.telmevio.ilearn263.olevel.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class PendingAccountsCollector implements FlowCollector {
    public final MainActivity activity;

    public PendingAccountsCollector(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        List list = (List) value;
        if (!list.isEmpty()) {
            Log.d("MainActivity", "Found " + list.size() + " pending accounts to sync");
            MainActivity mainActivity = this.activity;
            mainActivity.startService(new Intent(mainActivity, SyncService.class));
        }
        return Unit.INSTANCE;
    }
}
