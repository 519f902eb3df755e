package ru.dorvevio.minisklad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.text.DateFormat;

/**
 * Uploads the database copy named by the copyFileName extra to Dropbox after OAuth login, then
 * deletes the local copy. The twin of SendToDropBox for the service menu of SBMiniSklad.
 */
public class UserActivity extends DropboxActivity {

    private static final String TAG = "DropBox ";

    // имя копии базы во временной папке
    private String copyFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_drop_box);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Auth.startOAuth2Authentication(UserActivity.this, getString(R.string.app_key));
            }
        });
        findViewById(R.id.upload_file).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG,"copyFileName " + copyFileName);
                uploadFileDB();
            }
        });
        Intent intent = getIntent();
        // Пустая строка - копию базы сделать не удалось
        copyFileName = intent.getStringExtra("copyFileName");
        if (copyFileName == null) copyFileName = "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hasToken()) {
            findViewById(R.id.login_button).setVisibility(View.GONE);
            findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            findViewById(R.id.type_text).setVisibility(View.VISIBLE);
            findViewById(R.id.upload_file).setEnabled(true);
        } else {
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.email_text).setVisibility(View.GONE);
            findViewById(R.id.name_text).setVisibility(View.GONE);
            findViewById(R.id.type_text).setVisibility(View.GONE);
            findViewById(R.id.upload_file).setEnabled(false);
        }
    }

    @Override
    protected void loadData() {
        (new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                ((TextView) findViewById(R.id.name_text)).setText(result.getName().getDisplayName());
                ((TextView) findViewById(R.id.type_text)).setText(result.getAccountType().name());
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        })).execute();
    }

    // загружаем копию базы на ДропБокс
    private void uploadFileDB() {
        if (copyFileName.equalsIgnoreCase("")) {
            Toast.makeText(UserActivity.this, getString(R.string.stMes17),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.fromFile(new File(copyFileName));
        Log.i(TAG,"URI " + uri.toString());
        uploadFile(uri.toString());
    }

    // удаляем копию базы из папки
    private void deleteTempFile() {
        Log.i(TAG,"copyFileName 2 " + copyFileName);
        File file = new File(copyFileName);
        file.delete();
    }

    private void uploadFile(String fileUri) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Uploading");
        dialog.show();
        (new UploadFileTask(this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                dialog.dismiss();

                String message = result.getName() + " size " + result.getSize() + " modified " +
                        DateFormat.getDateTimeInstance().format(result.getClientModified());
                Toast.makeText(UserActivity.this, message, Toast.LENGTH_SHORT).show();

                // копия удаляется только после успешной загрузки
                deleteTempFile();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();

                Log.e(TAG, "Failed to upload file.", e);
                Toast.makeText(UserActivity.this,
                        "An error has occurred",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        })).execute(fileUri, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drop_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_del_token:
                getSharedPreferences("dropbox", MODE_PRIVATE)
                        .edit()
                        .remove("access-token")
                        .apply();
                Toast.makeText(this, "Delete access token.", Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
