/*
 * Edits one line of a receipt document. onCreate opens the database, and videoItems reads the
 * prh_tl row chosen by the SelID extra, joined with its goods row, then fills the piece quantity,
 * pack quantity and price fields. Two text watchers keep the piece and pack quantities in step
 * through the shared pack factor, each acting only when the other field lacks focus. On Ok,
 * saveItems parses and rounds the input, checks that the ostKol counts for the good stay
 * non-negative, updates the row and returns RESULT_OK. loadPhoto runs after videoItems so that
 * idGood is set, finds the good's photo URI and decodes the image off the main thread.
 */
package ru.dorvevio.minisklad;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileDescriptor;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DocPrhItems extends AppCompatActivity {

    // виджеты
    private ImageButton
            butHelp;
    private Button
            butYes,
            butNo;
    private EditText
            editKol,
            editKolMip,
            editZCen;
    private TextView
            textInfoTov;
    private ImageView
            tovPhoto;
    // **************************************************

    //объекты
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private ComMod comMod = new ComMod();
    // **************************************************

    private Double
            kol = 0.0,
            zcen = 0.0;

    private String
            name = "";

    /**
     * Pieces per pack, used to convert between editKol and editKolMip; videoItems replaces 0 with
     * 1.0 so the kol / pack conversions never divide by zero.
     */
    private Double pack = 1.0;
    /**
     * The quantity and price as read from the database; saveItems uses them to take the old values
     * out of the stock check.
     */
    private Double
            oldKol = 0.0,
            oldZCen = 0.0;

    /**
     * The good referenced by the row, or 0 when no row matched; loadPhoto and the ostKol calls use
     * it as their key.
     */
    private Long idGood = 0L;

    /**
     * The id of the prh_tl row being edited, taken from the SelID extra, or -1 when the extra is
     * absent.
     */
    private Long selID = -1L;

    private String stUri = ""; // uri файла фото в хранилище

    final int REQUEST_CODE_HELP = 20; // вызов окна помощи
    final int REQUEST_FULL_PHOTO = 21; // вызов окна показа фото на весь экран

    // *************************************************************
    // обработчики событий
    // *************************************************************

    // кнопка Ok
    private View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            // A false result covers both a failed stock check, where saveItems has already shown
            // stMes01, and a number that does not parse; in either case the screen stays open.
            if (saveItems()) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish(); // уничтожаем текущий экран
            } else {
               Toast.makeText(DocPrhItems.this, getString(R.string.stMes02),
                                Toast.LENGTH_LONG).show();
            }
        }
    };

    // кнопка Отмена
    private View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish(); // уничтожаем текущий экран
        }
    };


    // кнопка помощь
    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 6);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // при изменении кол-ва в МИПах
    private TextWatcher mipTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Converts only while the user types in editKolMip. When editKol has focus, the change
            // came from kolTextWatcher, and skipping it stops the two watchers from retriggering
            // each other.
            if (!editKol.hasFocus()) {
                Double kolTmp;
                try {
                    kolTmp = Double.parseDouble(s.toString().trim().replace(",", "."));
                    // For example, 2 packs with pack = 12 give kol = 24, which is written back to
                    // editKol with the cursor moved to the end.
                    kol = kolTmp * pack;
                    editKol.setText(comMod.fInput.format(kol));
                    editKol.setSelection(editKol.getText().toString().length());
                } catch (Exception e) {
                    // An empty or non-numeric entry clears the piece quantity.
                    kol = 0.0;
                    editKol.setText("");
                }
            }
        }
    };

    // нажатие на фото - показ на весь экран
    private View.OnClickListener listTovPhoto = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                                .setClass(DocPrhItems.this, Photo.class);
            // Photo receives the URI string that loadPhoto found, which is empty when the good has
            // no photo.
            intent.putExtra("photo_uri", stUri);
            startActivityForResult(intent, REQUEST_FULL_PHOTO);
        }
    };

    // при изменении кол-ва штучно
    private TextWatcher kolTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Mirror of mipTextWatcher. It acts only when the user types in editKol, and it does
            // not update the kol field, because saveItems parses editKol again.
            if (!editKolMip.hasFocus()) {
                Double kolTmp;
                try {
                    kolTmp = Double.parseDouble(s.toString().trim().replace(",", "."));
                    // Pieces divided by pack, formatted by comMod.fInput; for example, 30 pieces
                    // with pack = 12 give 2.5.
                    editKolMip.setText(comMod.fInput.format(kolTmp / pack));
                    editKolMip.setSelection(editKolMip.getText().toString().length());
                } catch (Exception e) {
                    editKolMip.setText("");
                }
            }
        }
    };

    // *************************************************************
    // стандартные процедуры
    // *************************************************************
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prh_doc_items);

        butYes = findViewById(R.id.butYes);
        butNo = findViewById(R.id.butNo);
        butHelp = findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        editKol = findViewById(R.id.editKol);
        editKolMip = findViewById(R.id.editKolMip);
        editZCen = findViewById(R.id.editZCen);

        textInfoTov = findViewById(R.id.textInfoTov);
        tovPhoto = findViewById(R.id.tovPhotoPrh);
        tovPhoto.setOnClickListener(listTovPhoto);

        // открываем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // Writable because saveItems updates prh_tl through MyDB; the helper is closed in
        // onDestroy.
        MyDB = MyDBHelper.getWritableDatabase();

        // получаем параметры
        selID = getIntent().getLongExtra("SelID", -1L);

        setTitle(getString(R.string.stLab05));

        // Fills the fields before the watchers below are attached, so setting both quantities here
        // fires no conversion.
        videoItems();

        // управление фокусами
        editKol.addTextChangedListener(kolTextWatcher);
        editKolMip.addTextChangedListener(mipTextWatcher);

        // Must follow videoItems, which sets the idGood used by the photo lookup.
        loadPhoto(); // вывод фото на экран
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes MyDB, so no query can run after this point.
        MyDBHelper.close();
    }


    // вывод данных записи на экран
    public void videoItems() {
        String [] sWhere = new String [1];
        sWhere[0] = selID.toString();

        String [] cols = {
                "t.[_id]",
                "t.[id]",
                "t.[id_z]",
                "t.[id_goods]",
                "t.[kol]",
                "t.[zcen]",
                "g.[name]",
                "g.[upname]",
                "g.[pack]"
        };
        // Implicit join of prh_tl with goods on id_goods; if the good is missing, the query
        // returns no row and the reset branch runs.
        Cursor cur = MyDB.query("prh_tl t, goods g", cols,
                "(t.[id] = ?)AND(t.[id_goods] = g.[id])", sWhere,
                null,null,null);

        if (cur.moveToFirst()) {
            kol = cur.getDouble(cur.getColumnIndexOrThrow("kol"));
            zcen = cur.getDouble(cur.getColumnIndexOrThrow("zcen"));
            pack = cur.getDouble(cur.getColumnIndexOrThrow("pack"));
            name = cur.getString(cur.getColumnIndexOrThrow("name"));
            oldKol = kol;
            oldZCen = zcen;
            idGood = cur.getLong(cur.getColumnIndexOrThrow("id_goods"));
            // A zero pack size is treated as 1 so that pack quantities equal piece quantities.
            if (pack.compareTo(0.0) == 0)
                pack = 1.0;
        } else {
            kol = 0.0;
            zcen = 0.0;
            pack = 1.0;
            name = "";
            oldKol = 0.0;
            oldZCen = 0.0;
            idGood = 0L;
        }
        cur.close();

        // A zero quantity leaves both boxes empty instead of showing 0.
        if (kol.compareTo(0.0) == 0) {
            editKol.setText("");
            editKolMip.setText("");
        }
        else {
            editKol.setText(comMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
            editKolMip.setText(comMod.fInput.format(kol / pack));
            editKolMip.setSelection(editKolMip.getText().toString().length());
        }
        editZCen.setText(comMod.fInput.format(zcen));
        // Shows the good's name and, on a second line, the pack size after the stLab06 label.
        textInfoTov.setText(name + "\n" + getString(R.string.stLab06) + " " + pack);
    }

    // сохранение записи
    private Boolean saveItems() {
        // Returns true only after the row is updated. Any parse failure, such as an empty price
        // box, falls into the catch and returns false without a toast.
        try {
            if (editKol.getText().toString().trim().equalsIgnoreCase(""))
                kol = 0.0;
            else {
                kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
                // Rounds to 3 decimals half-up; for example, 1.2346 becomes 1.235.
                kol = new BigDecimal(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }

            // цена прихода
            zcen = Double.parseDouble(editZCen.getText().toString().replace(",", "."));
            // Rounds the price to 2 decimals; for example, 10.456 becomes 10.46.
            zcen = new BigDecimal(zcen).setScale(2, RoundingMode.HALF_UP).doubleValue();

            // flag becomes true only if the stock check below passes.
            Boolean flag = false;
            // расчет остатка
            if (zcen.compareTo(oldZCen) == 0) {
                // если старая цена = новой
                Double kolost = MyDBHelper.ostKol(idGood, oldZCen); // остаток по старой цене
                // With an unchanged price, the new quantity replaces the old one in that price's
                // count. For example, count 5, oldKol 3 and kol 1 give 3, which is accepted; count
                // 2, oldKol 3 and kol 0 give -1, which is rejected.
                kolost = kolost - oldKol + kol;
                if (kolost.compareTo(0.0) >= 0)
                    flag = true;
            } else {
                // With a changed price, the new quantity is added to the new price's count and the
                // old quantity is removed from the old price's count; both results must be zero or
                // more.
                Double ostNew, ostOld;
                ostNew = MyDBHelper.ostKol(idGood, zcen); // под новой ценой
                ostOld = MyDBHelper.ostKol(idGood, oldZCen); //под старой ценой
                ostNew = ostNew + kol;
                ostOld = ostOld - oldKol;

                if ((ostNew.compareTo(0.0) >= 0) && (ostOld.compareTo(0.0) >= 0))
                    flag = true;
            }
            if (flag) {
                ContentValues cv = new ContentValues();
                cv.put("kol", kol);
                cv.put("zcen", zcen);
                String strFil = "(" + "id" + " = ?)";
                String[] tovID = new String[1];
                tovID[0] = selID.toString();
                // Updates by prh_tl.id, the same key videoItems read the row by.
                MyDB.update("prh_tl", cv, strFil, tovID);

                return true;
            }
            else {
                Toast.makeText(this, getString(R.string.stMes01),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    // ***********************************************************************
    // вывод фото на экран
    // ***********************************************************************
    private void loadPhoto() {
        stUri = "";
        // The view stays hidden until a photo row is found, so a good without a photo shows no
        // image area.
        tovPhoto.setVisibility(View.GONE);
        if (MyDB.isOpen()) {
            String strFil = "(" + "id_goods" + " = ?)";
            String[] tovID = new String[1];
            tovID[0] = idGood.toString();
            Cursor cur = MyDB.query("photo", null, strFil, tovID, null, null, null);
            // Only the first photo row for the good is used.
            if (cur.moveToFirst()) {
                stUri = cur.getString(cur.getColumnIndexOrThrow("uri_photo"));
                Uri uri = Uri.parse(stUri);
                try {
                    // Decoding runs on a background thread. The view becomes visible at once and
                    // receives the bitmap later in onPostExecute.
                    new LoadPhotoTask().execute(uri.toString());
                    tovPhoto.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
            cur.close();
        }
    }

    // фоновое чтение фото
    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
         * after the background step finishes.
         */
        Bitmap image;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            image = getBitmapFromUri(Uri.parse(params[0]));
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null image, from a URI that cannot be opened or data that cannot be decoded,
            // leaves the visible view without a picture.
            if (image != null) {
                tovPhoto.setImageBitmap(image);
            }
        }
    }

    // преобразование в bitmap
    private Bitmap getBitmapFromUri(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            // Opens the URI read-only through the content resolver; any failure returns null.
            parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception e) {
            return null;
        }
        Bitmap bitmap;
        try {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // decodeFileDescriptor returns null for data it cannot decode; the descriptor is
            // closed only after decoding.
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }
}
