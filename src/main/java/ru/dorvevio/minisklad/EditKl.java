/*
 * Edits one client row in the "klients" table, chosen by the "SelID" intent extra, and, when the
 * extra layout is shown, the row with the same id in the "bank" table. onCreate binds the views,
 * opens a writable database, and uses accountType and the device language to decide the layout and
 * flagDopInfo before loadKl fills the fields. The save button runs saveKl, which updates each row
 * or inserts it if none exists, then returns RESULT_OK; cancel returns RESULT_CANCELED without
 * writing. flagDopInfo is set once in onCreate and read by both loadKl and saveKl, so the "bank"
 * table is only read and written when its fields are visible.
 */
package ru.dorvevio.minisklad;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class EditKl extends AppCompatActivity {

    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    private EditText edName;
    private EditText edPrim;
    /**
     * Stays -1 when no existing client was passed; saveKl replaces it with the id returned by the
     * insert.
     */
    private Integer selID = -1;
    /**
     * onCreate checks the values 1, 2 and 10: 2 only changes the title, 10 shows only the extra
     * fields, and 1 shows them on a Russian-language device.
     */
    private Integer accountType = 1;
    /**
     * When true, loadKl and saveKl also handle the "bank" row with the same id as the client.
     */
    private Boolean flagDopInfo = false;
    private EditText edFullName;
    private EditText edBName;
    private EditText edKs;
    private EditText edRs;
    private EditText edBik;
    private EditText edInn;
    private EditText edKpp;
    private EditText edAdres;
    private EditText edTel;
    private EditText edOkpo;
    private EditText edOgrn;
    private EditText edOkpd;
    private EditText edDir;
    private EditText edGbuh;
    private final ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_kl);

        edName = findViewById(R.id.editNameKl);
        edPrim = findViewById(R.id.editPrimKl);
        edFullName = findViewById(R.id.editFullName);
        edBName = findViewById(R.id.editBName);
        edKs = findViewById(R.id.editKs);
        edRs = findViewById(R.id.editRs);
        edBik = findViewById(R.id.editBik);
        edInn = findViewById(R.id.editInn);
        edKpp = findViewById(R.id.editKpp);
        edAdres = findViewById(R.id.editAdres);
        edTel = findViewById(R.id.editTel);
        edOkpo = findViewById(R.id.editOkpo);
        edOgrn = findViewById(R.id.editOgrn);
        edOkpd = findViewById(R.id.editOkpd);
        edDir = findViewById(R.id.editDir);
        edGbuh = findViewById(R.id.editGbuh);
        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);

        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);

        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The database stays open for the life of the activity; onDestroy closes it through the
        // helper.
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        selID = intent.getIntExtra("SelID", -1);

// определим счет ЮЛ или ИП
        accountType = intent.getIntExtra("accountType", 1);
        if(accountType == 2) setTitle(getString(R.string.stLab33));
// дополнительные реквизиты
        LinearLayout layoutDopInfo = findViewById(R.id.layoutDopInfo);
        Locale cl = Locale.getDefault();
        String curPl = cl.getLanguage();

        // For example, type 1 on a device whose default language is "en" hides the extra fields
        // and leaves flagDopInfo false, so no "bank" row is loaded or saved.
        if((accountType == 1) && curPl.equalsIgnoreCase("ru")){
            layoutDopInfo.setVisibility(View.VISIBLE);
            flagDopInfo = true;
        }else{
            layoutDopInfo.setVisibility(View.GONE);
            flagDopInfo = false;
        }
        // Runs after the branch above and overrides it for type 10. The main layout is hidden, but
        // edName and edPrim are still filled by loadKl and written by saveKl.
        if(accountType == 10){
            setTitle(getString(R.string.stLab54));
            layoutDopInfo.setVisibility(View.VISIBLE);
            LinearLayout layoutMainInfo = findViewById(R.id.layoutMainInfo);
            layoutMainInfo.setVisibility(View.GONE);
            flagDopInfo = true;
        }

        loadKl();

        edName.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyDBHelper.close();
    }

    private void loadKl() {

        // The same clause and argument are used for both tables, because the "bank" row shares its
        // id with the client row.
        String Where = "(" + "id" + " = ?)";
        String[] WhereArg = { selID.toString() };

        Cursor cursor = MyDB.query("klients", null, Where, WhereArg, null, null, null);
        // No matching row, as with selID -1, leaves the fields empty.
        if (cursor.moveToFirst()) {
            edName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            edPrim.setText(cursor.getString(cursor.getColumnIndexOrThrow("prim")));
        }else{
            edName.setText("");
            edPrim.setText("");
        }
        cursor.close();
        if(flagDopInfo)
        {
            Cursor cursorK = MyDB.query("bank", null, Where, WhereArg, null, null, null);
            if (cursorK.moveToFirst()) {
                edFullName.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("name")));
                edBName.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("bname")));
                edKs.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("ks")));
                edRs.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("rs")));
                edBik.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("bik")));
                edInn.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("inn")));
                edKpp.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("kpp")));
                edAdres.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("adres")));
                edTel.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("tel")));
                edOkpo.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("okpo")));
                edOgrn.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("ogrn")));
                edOkpd.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("okpd")));
                edDir.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("dir")));
                edGbuh.setText(cursorK.getString(cursorK.getColumnIndexOrThrow("gbuh")));
            }else{
                edFullName.setText("");
                edBName.setText("");
                edKs.setText("");
                edRs.setText("");
                edBik.setText("");
                edInn.setText("");
                edKpp.setText("");
                edAdres.setText("");
                edTel.setText("");
                edOkpo.setText("");
                edOgrn.setText("");
                edOkpd.setText("");
                edDir.setText("");
                edGbuh.setText("");
            }
            cursorK.close();
        }
    }

    /**
     * Updates first and inserts only when no row matched, so the same method handles both new and
     * existing clients.
     */
    private void saveKl(){

        ContentValues cv = new ContentValues();
        cv.put("name", edName.getText().toString());
        // Stores an upper-cased copy of the name, converted with the default locale.
        cv.put("upname", edName.getText().toString().toUpperCase());
        cv.put("prim", edPrim.getText().toString());

//--- Update record
        String sWhere = "(" + "id" + " = ?)";
        String[] sArg = { selID.toString() };
        Log.i("selID update 1", selID.toString());
        Log.i("selID update 1", cv.toString());
        // update returns the number of rows changed; zero means no client has this id yet.
        int np = MyDB.update("klients", cv, sWhere, sArg);

        if (np == 0) {
            // type_kl is only set on insert, so saving an existing client never changes its type.
            cv.put("type_kl", accountType);
            // A given id that has no row yet is inserted under that id. With -1, the database
            // assigns the id.
            if(selID.compareTo(-1) != 0) cv.put("id", selID.toString());
            // The row id returned by insert, narrowed to int, becomes selID so the "bank" row
            // below is stored under it.
            selID = Long.valueOf(MyDB.insert("klients", null, cv)).intValue();
        }

        Log.i("selID", selID.toString());
// сохраняем дополнительные реквизиты
        if(flagDopInfo)
        {
            ContentValues cvK = new ContentValues();
            cvK.put("id", selID);
            cvK.put("name", edFullName.getText().toString());
            cvK.put("bname", edBName.getText().toString());
            cvK.put("ks", edKs.getText().toString());
            cvK.put("rs", edRs.getText().toString());
            cvK.put("bik", edBik.getText().toString());
            cvK.put("inn", edInn.getText().toString());
            cvK.put("kpp", edKpp.getText().toString());
            cvK.put("adres", edAdres.getText().toString());
            cvK.put("tel", edTel.getText().toString());
            cvK.put("okpo", edOkpo.getText().toString());
            cvK.put("ogrn", edOgrn.getText().toString());
            cvK.put("okpd", edOkpd.getText().toString());
            cvK.put("dir", edDir.getText().toString());
            cvK.put("gbuh", edGbuh.getText().toString());

            // sArg was built before any insert, so for a new client it still holds the old selID
            // string. cvK carries the new selID, so the insert below stores the "bank" row under
            // that id.
            np = MyDB.update("bank", cvK, sWhere, sArg);

            if (np == 0) {
                MyDB.insert("bank", null, cvK);
            }
            Log.i("selID update", selID.toString());
            Log.i("selID update", cvK.toString());
        }
    }

    private final View.OnClickListener listSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Writes before finishing, so the caller sees the saved data when it handles
            // RESULT_OK.
            saveKl();

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private final View.OnClickListener listCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is written; the fields are dropped and the caller gets RESULT_CANCELED.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
}
