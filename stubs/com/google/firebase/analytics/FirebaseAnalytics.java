// Stand-in for Firebase Analytics (not rebuilt here): logEvent sends nothing anywhere; it only
// writes the event to the debug log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * No name or parameter check is made here, while Firebase rejects invalid events such as
     * over-long names.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "not sent: " + name + " " + params);
    }

    public static final class Event {

        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    public static final class Param {

        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String LEVEL_NAME = "level_name";
        public static final String LEVEL = "level";

        private Param() {
        }
    }
}
