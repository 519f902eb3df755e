package ru.dorvevio.minisklad;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base of the Dropbox screens. Keeps the access token in the "dropbox" preferences under
 * "access-token", sets up the shared client and asks the subclass to load its data.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    // Результат входа живёт в Auth до конца процесса: взятый однажды, после удаления токена
    // он не берётся снова
    private static String takenAuthToken;

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            // токена нет - берём результат входа в Dropbox, если он был
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null && !accessToken.equals(takenAuthToken)) {
                takenAuthToken = accessToken;
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
    }

    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    protected abstract void loadData();

    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }
}
