/*
 * Two buttons write the mode password, and both finish the screen after writing. Save accepts the
 * new password only when the first field is not empty and both fields match exactly. Clear writes
 * an empty string.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets or clears the password that guards the change of the work mode. It is kept in the
 * "options" preferences under "password_mode"; an empty string means no password.
 */
public class PasOptions extends AppCompatActivity {

    /**
     * The two entries are compared as typed, without trimming, so "abc" and "abc " count as a
     * mismatch.
     */
    private EditText edPasNew;
    private EditText edPasRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pas_options);

        edPasNew = (EditText)findViewById(R.id.edPasNew);
        edPasRepeat = (EditText)findViewById(R.id.edPasRepeat);
        Button butPasSave = (Button)findViewById(R.id.butPasSave);
        Button butPasClear = (Button)findViewById(R.id.butPasClear);
        butPasSave.setOnClickListener(listSave);
        butPasClear.setOnClickListener(listClear);
    }

    // Сохранение нового пароля: оба ввода должны совпасть
    private final View.OnClickListener listSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = edPasNew.getText().toString();
            String passRepeat = edPasRepeat.getText().toString();
            // The empty check comes first: an empty password is refused here, since an empty
            // stored value means no password.
            if (password.equals("")) {
                Toast.makeText(PasOptions.this, getString(R.string.pas_mesEmpty),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!password.equals(passRepeat)) {
                Toast.makeText(PasOptions.this, getString(R.string.pas_mesMismatch),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The screen closes only after a successful save; a refused entry keeps it open with
            // the fields as typed.
            savePassword(password);
            Toast.makeText(PasOptions.this, getString(R.string.pas_mesSaved),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    };

    // Удаление пароля: режим меняется без запроса пароля
    private final View.OnClickListener listClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            savePassword("");
            Toast.makeText(PasOptions.this, getString(R.string.pas_mesCleared),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    };

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the new value is readable right after the call.
     */
    private void savePassword(String password) {
        SharedPreferences.Editor ed;
        ed = getSharedPreferences("options", Context.MODE_PRIVATE).edit();
        ed.putString("password_mode", password);
        ed.apply();
    }

}
