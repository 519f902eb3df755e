/*
 * Edits one goods record. onCreate reads the record id from the "SelID" extra, where -1 means a
 * new record, fills the form from the goods table and lists the non-zero stock rows for that id.
 * An optional photo is kept as a document URI in the photo table, keyed by goods id, and is
 * decoded on a background task. Saving updates the row, or inserts it and moves the -1 photo row
 * to the new id. Scan and photo-pick results come back through onActivityResult, and onDestroy
 * closes the adapter cursor and the helper opened in onCreate.
 */
package ru.dorvevio.minisklad;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileDescriptor;

public class EditGood extends AppCompatActivity {

    /**
     * Id of the goods row being edited, and also the key for its photo rows. It stays -1 for a new
     * good, so a new good's photo is stored under -1 until saveGood re-keys it.
     */
    private Integer selID = -1;
    private EditText edName,edPCen,edPack,edNds,edDopCode,edBarCode;
    private ListView listOst;
    private Button butPhoto;
    private ImageView tovPhoto;
    private DBHelper MyDBHelper; // Объект на уровне класса
    private SQLiteDatabase MyDB;

    private SimpleCursorAdapter adpOst;
    /**
     * Current photo URI. Null means no photo, and that is what makes the photo button open the
     * picker instead of deleting.
     */
    private Uri linkPhoto = null;

    private final ComMod comMod = new ComMod();

    /**
     * Only REQUEST_PHOTO gets its own branch in onActivityResult. REQUEST_CAMERA is used only as
     * the permission request code.
     */
    final int REQUEST_CAMERA = 70;
    final int REQUEST_PHOTO  = 71;
    final int REQUEST_FULL_PHOTO  = 72;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_good);

        edName = findViewById(R.id.editNameTov);
        edPCen = findViewById(R.id.editPCen);
        edPack = findViewById(R.id.editPack);
        edNds = findViewById(R.id.editNds);
        edDopCode = findViewById(R.id.editDopCode);
        edBarCode = findViewById(R.id.editBarCode);
        listOst = findViewById(R.id.listOst);

        Button butCancel = findViewById(R.id.labFind);
        Button butOk = findViewById(R.id.butSave);
        Button butScan = findViewById(R.id.butScan);
        butPhoto = findViewById(R.id.butFoto);
        tovPhoto = findViewById(R.id.imageViewGood);

        butOk.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);
        butScan.setOnClickListener(listScan);
        butPhoto.setOnClickListener(listPhoto);
        tovPhoto.setOnClickListener(listTovPhoto);

        // The writable database is held for the whole activity lifetime and is closed through the
        // helper in onDestroy.
        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        // Without the extra the default -1 is used, so the screen opens as a new-good form.
        selID = intent.getIntExtra("SelID",-1);

        // Besides filling the fields, loadGood builds adpOst through loadInfo, which onDestroy
        // later dereferences.
        loadGood();
        // A fresh new-good form drops the -1 photo row that a cancelled new form left behind.
        if ((savedInstanceState == null) && (selID == -1)) {
            delPhotoUri();
        }
        // Photo controls work only on Lollipop and later. On earlier devices both controls are
        // hidden and linkPhoto stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Restores the saved URI from the photo table. With no row, the button gets the
            // stLabRep52 label and the image view is hidden.
            linkPhoto = getPhotoUri();
            if (linkPhoto == null) {
                butPhoto.setText(getString(R.string.stLabRep52));
                tovPhoto.setVisibility(View.GONE);
            } else {
                loadPhoto();
            }
        } else {
            butPhoto.setVisibility(View.GONE);
            tovPhoto.setVisibility(View.GONE);
        }
        edName.requestFocus();

        // The banner loads only when comMod.testYandexAd() returns true; otherwise its view is
        // hidden.
        if (comMod.testYandexAd()) {
            final String adUnitId = "YOUR_AD_BLOCK_ID";
            // Создание экземпляра класса BannerAdView.
            BannerAdView mAdView = findViewById(R.id.banner_view_tov);
            mAdView.setBlockId(adUnitId);
            // Установка размера баннера.
            mAdView.setAdSize(AdSize.BANNER_320x100);
            // Создание рекламного запроса.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Загрузка объекта AdRequest.
            mAdView.loadAd(adRequest);
        } else {
            ((BannerAdView) findViewById(R.id.banner_view_tov)).setVisibility(View.GONE);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adpOst is always assigned at this point because onCreate runs loadGood, which runs
        // loadInfo.
        adpOst.getCursor().close();
        MyDBHelper.close();
    }

    private final View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            // The save runs before setResult, so the caller that receives RESULT_OK can read the
            // stored data.
            saveGood();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private final View.OnClickListener listCancel = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    private final View.OnClickListener listScan = new View.OnClickListener() {
        public void onClick(View v) {
            runScan();
        }
    };

    private final View.OnClickListener listPhoto = new View.OnClickListener() {
        public void onClick(View v) {
            selPhoto();
        }
    };

    private final View.OnClickListener listTovPhoto = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(EditGood.this,Photo.class);
            // The image view is visible only after loadPhoto and is hidden by delPhoto, so
            // linkPhoto is set whenever this can be tapped.
            intent.putExtra("photo_uri",linkPhoto.toString());
            startActivityForResult(intent, REQUEST_FULL_PHOTO);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    linkPhoto = data.getData();
                    // A persistable read grant lets the same URI be opened again in later
                    // sessions, where getPhotoUri reads it back from the table.
                    getContentResolver().takePersistableUriPermission(linkPhoto, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.i("Uri: ", linkPhoto.toString());
                    // The URI is stored before decoding starts, so the link is kept even if the
                    // bitmap later fails to load.
                    setPhotoUri();
                    loadPhoto();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Every other request code is handed to the zxing integrator. parseActivityResult
            // returns null for codes that are not its own, such as REQUEST_FULL_PHOTO, so those
            // results are ignored here.
            if (resultCode == RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
                if (scanResult != null) {
                    String upc = scanResult.getContents();
                    // Null contents mean the scanner returned no code. The field is then left
                    // unchanged and an error toast is shown.
                    if (upc != null) {
                        Toast.makeText(this, "Ok \n" + upc, Toast.LENGTH_LONG).show();
                        edBarCode.setText(upc);
                    } else {
                        Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void loadGood() {
        // For a new good, id -1 matches no row. Only name, extra code and barcode are then
        // cleared; price, pack and NDS keep whatever the layout holds.
        String str = "("+MyDBHelper.COL_ID+" = ?)";
        String[] args = new String[] { selID.toString() };
        Cursor cursor = MyDB.query(MyDBHelper.GOODS_TAB,null,str,args,null,null,null);
        if (cursor.moveToFirst()) {
            edName.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_NAME)));
            edPCen.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_PCEN)));
            edPack.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_PACK)));
            edNds.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_NDS)));
            edDopCode.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_CODE)));
            edBarCode.setText(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_BARCODE)));
        } else {
            edName.setText("");
            edDopCode.setText("");
            edBarCode.setText("");
        }
        cursor.close();
        loadInfo();
   }

    private void saveGood() {
        ContentValues cv = new ContentValues();
        cv.put(MyDBHelper.COL_NAME,edName.getText().toString());
        // An upper-cased copy of the name, using the default locale, is stored next to the
        // original text.
        cv.put(MyDBHelper.COL_UPNAME,edName.getText().toString().toUpperCase());
        cv.put(MyDBHelper.COL_PCEN,edPCen.getText().toString());
        cv.put(MyDBHelper.COL_PACK,edPack.getText().toString());
        cv.put(MyDBHelper.COL_NDS,edNds.getText().toString());
        cv.put(MyDBHelper.COL_CODE,edDopCode.getText().toString());
        // This column is set to an empty string on every save, so an update overwrites any value
        // it had.
        cv.put(MyDBHelper.COL_PRIM,"");
        // Only the barcode is trimmed, so stray spaces from typing or scanning do not end up
        // stored.
        cv.put(MyDBHelper.COL_BARCODE,edBarCode.getText().toString().trim());
        if (selID != -1) {
            String str = "("+MyDBHelper.COL_ID+" = ?)";
            String[] args = new String[] { selID.toString() };
            MyDB.update(MyDBHelper.GOODS_TAB, cv, str, args);
        } else {
            ContentValues cvPhoto = new ContentValues();
            // insert returns the new row id, or -1 on failure. With -1 the update below rewrites
            // -1 to -1 and changes nothing.
            cvPhoto.put(MyDBHelper.COL_ID_GOODS, MyDB.insert(MyDBHelper.GOODS_TAB, null, cv));
            // Moves the photo row saved under -1 while the form was new onto the newly inserted
            // goods id.
            MyDB.update(MyDBHelper.PHOTO_TAB, cvPhoto, "("+MyDBHelper.COL_ID_GOODS+" = ?)", new String[] { selID.toString() });
        }
     }

    private void loadInfo() {
        // Stock rows with a zero quantity are left out of the list.
        String str = "("+MyDBHelper.COL_ID_GOODS+" = ?)AND("+MyDBHelper.COL_OST_KOL+" <> 0)";
        String[] args = new String[] { selID.toString() };
        Cursor cursor = MyDB.query(MyDBHelper.OST_VIEW,null,str,args,null,null,null);
        // COL_ZCEN is listed twice so that the third view, the sum, gets a binding call.
        // InfoBinder then replaces its text with price times quantity.
        String[] from = new String[] { MyDBHelper.COL_OST_KOL, MyDBHelper.COL_ZCEN, MyDBHelper.COL_ZCEN };
        int[] to = new int[] { R.id.textOstKol, R.id.textOstZCen, R.id.textOstZSum };

        adpOst = new SimpleCursorAdapter(this, R.layout.ost_row, cursor, from, to);
        listOst.setAdapter(adpOst);
        adpOst.setViewBinder(new InfoBinder());
    }

    /**
     * Returning true marks a view as filled by the binder; false leaves any other view to the
     * adapter's default text binding.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
            if (view.getId() == R.id.textOstKol) {
                ((TextView) view).setText(ComMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_OST_KOL))));
                return true;
            }
            if (view.getId() == R.id.textOstZCen) {
                ((TextView) view).setText(ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_ZCEN))));
                return true;
            }
            // The sum is computed from both columns of the current row, for example quantity 2.5
            // and price 40 give 100, formatted with fSum.
            if (view.getId() == R.id.textOstZSum) {
                ((TextView) view).setText(ComMod.fSum.format(
                        cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_ZCEN))*
                                cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_OST_KOL))));
                return true;
            }
            return false;
        }
    }

    protected void runScan() {
        try {
            // When camera permission is missing, this only asks for it; the request alone does not
            // start a scan here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA);
            } else {
                IntentIntegrator ii = new IntentIntegrator(this);
                // Extras passed to the scanner app that set the scan window size, how long the
                // result is shown and the prompt text.
                ii.addExtra("SCAN_WIDTH", 800);
                ii.addExtra("SCAN_HEIGHT", 300);
                ii.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                ii.addExtra("PROMPT_MESSAGE", "Scan");
                ii.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            }
        } catch (Exception anfe) {
            Toast.makeText(this, anfe.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void selPhoto() {
        // The same button toggles: with no photo it opens the document picker for images, and with
        // a photo it removes the link.
        if (linkPhoto == null) {
            Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PHOTO);
        } else {
           delPhoto();
        }
    }

    private Uri getPhotoUri() {
        // Returns the URI from the first photo row for selID, or null when there is no row or the
        // database is closed.
        Uri uriPhoto = null;
        if (MyDB.isOpen()) {
            String str = "("+MyDBHelper.COL_ID_GOODS+" = ?)";
            String[] args = new String[] { selID.toString() };
            Cursor cursor = MyDB.query(MyDBHelper.PHOTO_TAB,null,str,args,null,null,null);
            if (cursor.moveToFirst()) {
                uriPhoto = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_URI)));
            }
            cursor.close();
        }
        return uriPhoto;
    }

    private void setPhotoUri() {
        // The old row is deleted first, so this path leaves at most one photo row per goods id.
        delPhotoUri();
        if (MyDB.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put(MyDBHelper.COL_ID_GOODS,selID);
            cv.put(MyDBHelper.COL_URI,linkPhoto.toString());
            MyDB.insert(MyDBHelper.PHOTO_TAB,null,cv);
        }
    }

    private void delPhotoUri() {
        if (MyDB.isOpen()) {
            String str = "("+MyDBHelper.COL_ID_GOODS+" = ?)";
            String[] args = new String[] { selID.toString() };
            MyDB.delete(MyDBHelper.PHOTO_TAB,str,args);
        }
    }

    private void delPhoto() {
        // Only the stored link and the on-screen state are cleared; the picked image document
        // itself is not touched.
        linkPhoto = null;
        butPhoto.setText(getString(R.string.stLabRep52));
        tovPhoto.setVisibility(View.GONE);
        delPhotoUri();
    }

    private void loadPhoto() {
        try {
            // Decoding runs asynchronously and any exception from starting it is swallowed. The
            // controls below switch to the shown state right away, before the bitmap arrives.
            new LoadPhotoTask().execute(linkPhoto.toString());
        } catch (Exception ignored) {
        }
        butPhoto.setText(getString(R.string.stLabRep53));
        tovPhoto.setVisibility(View.VISIBLE);
    }

    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Assigned on the background thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        Bitmap image;

        private Bitmap getBitmapFromUri(Uri uri) {
            try {
                // Any failure to open or decode the URI gives null, and the descriptor is closed
                // after decoding.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
                return image;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Boolean doInBackground(String... message) {

            image = getBitmapFromUri(Uri.parse(message[0]));

            // Always reports true; onPostExecute judges success by whether image is non-null.
            return true;

        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPreExecute(){
        }

        @Override
        public void onPostExecute(Boolean result) {
                // On a failed decode the view is left as loadPhoto set it, without a new bitmap.
                if (image != null) {
                Log.i("Uri: ", "Ok.");
                tovPhoto.setImageBitmap(image);
                tovPhoto.setVisibility(View.VISIBLE);
            }
        }
    }
}
