/*
 * Lets the user edit one line of a document: it loads the nkl_tl row chosen by the "SelID" extra,
 * joined with its goods row, and shows the quantity in units and in packs, the price, the
 * available stock and an optional photo. onCreate opens the database and reads selID, then calls
 * videoItems, then attaches the text watchers, then calls loadPhoto, which needs the idGood that
 * videoItems fills in. The two watchers keep the unit and pack fields in step with each other.
 * Pressing yes runs saveItems, which writes kol and rcen back only if the stock does not go
 * negative, and then closes the screen with RESULT_OK.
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
import android.util.Log;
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

public class DocNklItems extends AppCompatActivity {
    private final ComMod comMod = new ComMod();
    // Обрабатываем кнопки экрана
    private EditText editKol, editKolMip, editRCen;    //наденем потом текст на экран
    private TextView textInfoTov;
    // База данных
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB = null;
    // Раздел переменных
    // Данные, считанные из базы
    private Double kol = 0.000D, rcen = 0.00D, pack = 1.0000D, oldKol = 0.000D, ostKol = 0.000D, zcen=0.00D;
    private String name = "";
    /**
     * selID stays -1 when the extra is missing, and then the query normally finds no row and
     * videoItems falls back to empty defaults.
     */
    private Long idGood = 0L, selID = -1L;        // Внутренний идентификатор выбранной строки в базе
    private String stUri = ""; //адрес файла с фото
    private ImageView tovPhoto; //отображение фото

    final int REQUEST_CODE_HELP = 20; // Код для активити экрана помощи
    final int REQUEST_FULL_PHOTO = 21; // Код для получения полноразмерного фото

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nkl_doc_items);
        // Кнопки экрана
        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);
        // Обработчики кнопок
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);
        //цена
        editRCen = findViewById(R.id.editRCen);
        //количество в единицах
        editKol = findViewById(R.id.editKol);
        //количество в упаковках
        editKolMip = findViewById(R.id.editKolMip);
        //информация о товаре
        textInfoTov = findViewById(R.id.textInfoTov);
        //фотография
        tovPhoto = findViewById(R.id.tovPhotoNkl);
        tovPhoto.setOnClickListener(listTovPhoto);
        //подключить базу данных
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();
        // Must be read before videoItems, because its query filters on selID.
        selID = getIntent().getLongExtra("SelID", -1); // Запоминаем выбранную в прошлом активити строку. Если вдруг не задано, то -1.
        setTitle(getString(R.string.stLab05)); // Заголовок экрана.
        videoItems();
        // The watchers are attached only after videoItems has filled the fields, so that initial
        // setText does not start a recalculation.
        editKol.addTextChangedListener(kolTextWatcher);               // Применяем к EditText форматирование в реальном времени
        editKolMip.addTextChangedListener(mipTextWatcher);               // Применяем к EditText форматирование в реальном времени
        // Загружаем фото
        loadPhoto();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyDBHelper.close();
    }

    public void videoItems() {
        String sId = selID.toString();                                           // ID строки накладной
        String[] whereArgs = { sId };
        String[] columns = { "t.[_id]", "t.[id]", "t.[id_z]", "t.[id_goods]", "t.[kol]", "t.[zcen]", "t.[rcen]", "g.[name]", "g.[upname]", "g.[pack]" };
        // Comma join of the line and goods tables; the WHERE both selects the line by id and
        // matches its id_goods to the goods row.
        Cursor c = MyDB.query("nkl_tl t, goods g", columns, "(t.[id] = ?)AND(t.[id_goods] = g.[id])", whereArgs, null, null, null);
        if (c.moveToFirst()) {
            kol = c.getDouble(c.getColumnIndexOrThrow("kol"));
            rcen = c.getDouble(c.getColumnIndexOrThrow("rcen"));
            pack = c.getDouble(c.getColumnIndexOrThrow("pack"));
            name = c.getString(c.getColumnIndexOrThrow("name"));
            oldKol = kol;
            //остаток по этому приходу и товару
            zcen = c.getDouble(c.getColumnIndexOrThrow("zcen"));
            idGood = c.getLong(c.getColumnIndexOrThrow("id_goods"));
            // Stock left for this good at this purchase price, not counting the quantity this line
            // already holds.
            ostKol = MyDBHelper.ostKol(idGood, zcen);
            // A zero pack size becomes 1 so that kol / pack below and in the watchers never
            // divides by zero; for example, with pack 0 and kol 12 the pack field shows 12.
            if ( (pack.compareTo(0.0000D)) == 0) pack = 1.0000D;
        } else {
            kol = 0.000D;
            rcen = 0.00D;
            pack = 1.0000D;
            name = "";
            oldKol = kol;
            zcen = 0.00D;
            idGood = 0L;
            ostKol = 0.0000D;
        }
        c.close();
        // A zero quantity leaves both fields blank so the user types into an empty box; otherwise
        // the cursor is moved to the end of each field.
        if ( (kol.compareTo(0.000D)) == 0) {
            editKol.setText("");
            editKolMip.setText("");
        } else {
            editKol.setText(ComMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
            editKolMip.setText(ComMod.fInput.format(kol / pack));
            editKolMip.setSelection(editKolMip.getText().toString().length());
        }
        //цена
        editRCen.setText(ComMod.fInput.format(rcen));
        // The available total is ostKol + oldKol, since this line's own quantity can be reused;
        // with ostKol 5 and oldKol 3 the info line reads "8 (5 + 3)".
        textInfoTov.setText(name+"\n"+getString(R.string.stLab06)+" "+pack+"\n"+getString(R.string.stLab07)+" "+ComMod.fCount.format(ostKol+oldKol)+" ("+ComMod.fCount.format(ostKol)+" + "+ComMod.fCount.format(oldKol)+")");
    }

    //сохранить данные по документу
    private Boolean     saveItems() {
        try  {
            if (editKol.getText().toString().trim().equalsIgnoreCase(""))
                kol = 0.000D;
            else {
                // A comma is accepted as the decimal point, and the quantity is rounded half-up to
                // 3 decimals, so 2.0004 is saved as 2.000.
                kol = Double.parseDouble( editKol.getText().toString().replace(",", ".") );
                BigDecimal myBigD1 = new BigDecimal(kol);
                myBigD1 = myBigD1.setScale(3, RoundingMode.HALF_UP);
                kol = myBigD1.doubleValue();
            }
            // The price is parsed without an empty check, so a blank price throws and ends in the
            // catch block with stMes02.
            rcen = Double.parseDouble( editRCen.getText().toString().replace(",", ".") );
            BigDecimal myBigD2 = new BigDecimal(rcen);
            myBigD2 = myBigD2.setScale(2, RoundingMode.HALF_UP);
            rcen = myBigD2.doubleValue();
            //проверка остатка
            Double newKol = ostKol+oldKol-kol;
            //для отладки
            Log.i("Control ostKol", ostKol.toString());
            Log.i("Control oldKol", oldKol.toString());
            Log.i("Control kol", kol.toString());
            Log.i("Control newKol", newKol.toString());
            if ( (newKol.compareTo(0.0D)) >= 0 ) {
                //запись, если остаток приемлем
                ContentValues cv = new ContentValues();
                cv.put("kol", kol);
                cv.put("rcen", rcen);
                String whereStr = "("+"id"+" = ?)";
                String[] idWheres = { selID.toString() };
                // Only kol and rcen are written, to the single row whose id is selID; the number
                // of rows changed is not checked.
                MyDB.update("nkl_tl", cv, whereStr, idWheres);
                return true;
            }
        }
        catch (Exception e) {
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            return false;
        }      //Обработка ошибок
        // Reached only when newKol is negative, because every other path returns earlier.
        Toast.makeText(this, getString(R.string.stMes01), Toast.LENGTH_LONG).show(); //превышение остатка
        return false;
    }

    // Основные кнопки. Пользователь нажал "ДА"
    private View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            if (saveItems()) {
                // Выходим
                Intent resultIntent = new Intent();
                // RESULT_OK tells the caller that the line changed; the intent carries no extras.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    };

    // Основные кнопки. Пользователь нажал "НЕТ"
    private View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    };

    // Основные кнопки. Пользователь нажал "ПОМОЩЬ"
    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass( getApplicationContext(), HelpInfo.class );
            intent.putExtra("codeHelp", 3);
            // Help topic code 3 selects which text HelpInfo shows for this screen.
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // Пересчёт количества в упаковках при вводе количества в единицах товара
    private TextWatcher kolTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void afterTextChanged(Editable s) {
            // When the pack field has focus, this change came from mipTextWatcher writing into
            // editKol, so returning here stops the two watchers from updating each other
            // endlessly.
            if (editKolMip.hasFocus())  return;
            try {
                Double vKol = Double.parseDouble( s.toString().trim().replace(",", ".") );
                editKolMip.setText( ComMod.fInput.format(vKol / pack) );
                editKolMip.setSelection(editKolMip.getText().toString().length());
            }
            catch (Exception e) {
                // Empty or unparsable input clears the pack field rather than leaving a stale
                // value there.
                editKolMip.setText("");
            };                      //Обработка ошибок
        }
    };

    // Пересчёт количества в единицах при вводе количества в упаковках товара
    private TextWatcher mipTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void afterTextChanged(Editable s) {
            // Same guard as in kolTextWatcher: text set by the unit watcher is ignored while the
            // unit field has focus.
            if (editKol.hasFocus())  return;
            try {
                Double vKol = Double.parseDouble( s.toString().trim().replace(",", ".") );
                // Units are packs times the pack size, for example 2.5 packs with pack 12 gives
                // 30; saveItems reads editKol again anyway, so this field value is not what gets
                // saved.
                kol = vKol * pack;
                editKol.setText(ComMod.fInput.format(kol));
                editKol.setSelection(editKol.getText().toString().length());

            }
            catch (Exception e) {
                // A blank or bad pack entry resets the quantity and clears the unit field.
                kol = 0.000D;
                editKol.setText("");
            };                      //Обработка ошибок
        }
    };

    // Обработка фото
    private void loadPhoto() {
        // The photo view stays hidden unless a photo row exists for idGood.
        stUri = "";
        tovPhoto.setVisibility(View.GONE);
        //поиск фото
        if(MyDB.isOpen()) {
            String whereStr = "("+"id_goods"+" = ?)";
            String[] idWheres = { idGood.toString() };
            // Only the first matching photo row is used.
            Cursor cursor = MyDB.query("photo", null, whereStr, idWheres, null, null, null);
            if (cursor.moveToFirst()) {
                stUri = cursor.getString(cursor.getColumnIndexOrThrow("uri_photo"));
                Uri imgUri = Uri.parse(stUri);
                try {
                    LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
                    loadPhotoTask.execute(imgUri.toString());
                    // The view is shown at once, while the bitmap arrives later in onPostExecute;
                    // if decoding fails, the view stays visible but empty.
                    tovPhoto.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
            cursor.close();
        }
    }

    // Обрабатываем нажатие на изображение фото товара
    private View.OnClickListener listTovPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocNklItems.this, Photo.class);
            // stUri may be an empty string when no photo was found.
            intent.putExtra("photo_uri", stUri);
            startActivityForResult(intent, REQUEST_FULL_PHOTO);
        }
    };

    // Класс для загрузки картинки в статическом изображении из другого потока
    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {
        Bitmap image;
        @Override
        protected Boolean doInBackground(String... params) {
            Uri uri = Uri.parse(params[0]);
            image = getBitmapFromUri(uri);
            return true;
        }
        @Override
        public void onPreExecute() { }
        @Override
        public void onProgressUpdate(Integer... param) { }
        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the view can be updated safely here.
            if (image!=null) tovPhoto.setImageBitmap(image);
        }

        private Bitmap getBitmapFromUri(Uri uri) {
            Bitmap  bitmap;
            try {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
            }
            catch (Exception e) {
                // Any failure, such as a missing file, no permission or a null descriptor, gives
                // null instead of an error.
                return null;
            }
            return bitmap;
        }
    }

}
