package ru.dorvevio.minisklad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Uploads the database copy named by the copyFileName extra to Dropbox: the screen of SendToDropBox
 * (login, account, upload, forget the token) for the service menu of SBMiniSklad.
 */
public class UserActivity extends SendToDropBox {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SendToDropBox выгружает файл из "repFile": здесь это копия базы
        Intent intent = getIntent();
        String copyFileName = intent.getStringExtra("copyFileName");
        intent.putExtra("repFile", copyFileName == null ? "" : copyFileName);
        super.onCreate(savedInstanceState);
        // Пустая строка - копию базы сделать не удалось
        if (intent.getStringExtra("repFile").equals("")) {
            findViewById(R.id.upload_file).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(UserActivity.this, getString(R.string.stMes17),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
