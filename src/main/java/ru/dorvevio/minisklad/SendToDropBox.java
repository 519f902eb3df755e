/*
 * Uploads a report file, whose path arrives in the "repFile" extra, to Dropbox. The login button
 * starts Dropbox OAuth, and onResume shows either that button or the account fields and enabled
 * upload button, depending on hasToken. loadData fills the account fields from
 * GetCurrentAccountTask. The upload button turns the path into a file URI for UploadFileTask,
 * which shows a blocking spinner and deletes the local file only after a successful upload. The
 * access token kept in the "dropbox" preferences can be removed from the options menu or through
 * the confirmation dialog in delToken.
 */
package ru.dorvevio.minisklad;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public class SendToDropBox extends DropboxActivity {

    private static final String TAG = "DropBox ";

    // имя файла в временной папке
    private String repFile = "";
    private String replaceGlobal;
    private ArrayList<FileMetadata> fileList = new ArrayList<FileMetadata>();
    private ListView listB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_drop_box);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the Dropbox sign-in flow with the app key; onResume runs again when the
                // user comes back from it.
                Auth.startOAuth2Authentication(SendToDropBox.this, getString(R.string.app_key));
            }
        });
        findViewById(R.id.upload_file).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG,"repFile " + repFile);
                uploadFileRep();
            }
        });
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, replacing the empty default.
        repFile = intent.getStringExtra("repFile");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only with a token can the upload be started; without one the account fields are hidden
        // and upload is disabled.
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

    // загружаем файл на ДропБокс
    private void uploadFileRep() {
        String selFile = repFile;
        Log.i(TAG,"selFile " + selFile);
        // An empty path means nothing was handed over, so no upload starts.
        if (!selFile.equalsIgnoreCase("")) {
            Uri uri = Uri.fromFile(new File(selFile));
            Log.i(TAG,"URI " + uri.toString());
            uploadFile(uri.toString());
        }
    }

    // удаляем файл отчета из папки
    private void deleteTempFile() {
        Log.i(TAG,"repFile 2 " + repFile);
        File file = new File(repFile);
        file.delete();
    }


    private void uploadFile(String fileUri) {
        // The dialog cannot be cancelled, so the user waits until one of the two callbacks
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Uploading");
        dialog.show();
        (new UploadFileTask(this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                dialog.dismiss();

                // The toast reports name, size and client-modified time from the metadata Dropbox
                // returns.
                String message = result.getName() + " size " + result.getSize() + " modified " +
                        DateFormat.getDateTimeInstance().format(result.getClientModified());
                Toast.makeText(SendToDropBox.this, message, Toast.LENGTH_SHORT).show();

                // The report is deleted only after a successful upload; on error it stays in place
                // so the upload can be retried.
                deleteTempFile();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();

                Log.e(TAG, "Failed to upload file.", e);
                Toast.makeText(SendToDropBox.this,
                        "An error has occurred",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        })).execute(fileUri, "");
    }

    // удаление токена
    private void delToken() {
        // Asks before removing the stored access token; confirming removes it and closes the
        // screen, cancelling only closes the dialog.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getString(R.string.stLab47));
        alt_bld.setMessage(getString(R.string.stMes29));
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences("dropbox", MODE_PRIVATE)
                                .edit()
                                .remove("access-token")
                                .apply();
                        finish();
                        dialog.cancel();

                    }
                });
        alt_bld.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drop_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_del_token:
                // Unlike delToken, this removes the token with no confirmation, and since it does
                // not touch the views, the signed-in layout stays until the next onResume.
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
