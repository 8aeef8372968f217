/*
 * Orders notification ids by the timestamp saved with each one in SharedPreferences. Each id is
 * looked up under the key notification_ plus the id, parsed as JSON and read for its timestamp
 * field. Variant 0 sorts newest first, and any other variant sorts oldest first.
 */
package app.login;

import android.content.SharedPreferences;

import java.util.Comparator;

import org.json.JSONObject;

public final class NotificationTimestampComparator implements Comparator {
    public final SharedPreferences prefs;
    public final int variant;

    public NotificationTimestampComparator(SharedPreferences sharedPreferences, int variant) {
        this.variant = variant;
        this.prefs = sharedPreferences;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.variant) {
            case 0: {
                // Newest first
                long secondTimestamp;
                try {
                    String json = this.prefs.getString("notification_" + (String) second, null);
                    if (json != null) {
                        secondTimestamp = new JSONObject(json).optLong("timestamp", 0L);
                    } else {
                        secondTimestamp = 0L;
                    }
                } catch (Exception e) {
                    secondTimestamp = 0L;
                }
                long firstTimestamp = 0L;
                try {
                    String json = this.prefs.getString("notification_" + (String) first, null);
                    if (json != null) {
                        firstTimestamp = new JSONObject(json).optLong("timestamp", 0L);
                    }
                } catch (Exception e) {
                }
                return Long.compare(secondTimestamp, firstTimestamp);
            }
            default: {
                // Oldest first
                String firstJson = this.prefs.getString("notification_" + (String) first, null);
                long firstTimestamp;
                if (firstJson != null) {
                    try {
                        firstTimestamp = new JSONObject(firstJson).optLong("timestamp", 0L);
                    } catch (Exception e) {
                        firstTimestamp = 0L;
                    }
                } else {
                    firstTimestamp = 0L;
                }
                String secondJson = this.prefs.getString("notification_" + (String) second, null);
                long secondTimestamp = 0L;
                if (secondJson != null) {
                    try {
                        secondTimestamp = new JSONObject(secondJson).optLong("timestamp", 0L);
                    } catch (Exception e) {
                    }
                }
                return Long.compare(firstTimestamp, secondTimestamp);
            }
        }
    }
}
