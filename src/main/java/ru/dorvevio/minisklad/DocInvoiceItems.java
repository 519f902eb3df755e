/*
 * Edits one invoice line: it finds the line by the "SelID" extra in invoice_tl, joined with goods.
 * It shows the quantity both in units and in packages, plus the retail price, and writes kol and
 * rcen back when confirmed. onCreate fills the fields and state through videoItems before it
 * attaches the text watchers, so that first setText does not start the unit/package conversion.
 * loadPhoto runs last because it needs idGood, which videoItems sets. The product photo is decoded
 * on an AsyncTask and placed in the ImageView on the UI thread.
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

public class DocInvoiceItems extends AppCompatActivity {

	private final ComMod comMod   = new ComMod();
	private DBHelper     MyDBHelper;
	private SQLiteDatabase MyDB;
	private EditText     editKol, editKolMip, editRCen;
	private TextView     textInfoTov;
	private ImageView    tovPhoto;
	private Double       kol = 0.0, rcen = 0.0;
	private String       name = "";
	/**
	 * pack is the number of units per package and is the divisor between the two quantity fields;
	 * oldKol keeps the quantity already stored on this line for the stock summary.
	 */
	private Double       pack = 1.0, oldKol = 0.0, ostKol = 0.0, zcen = 0.0;
	private Long         idGood = 0L;

	/**
	 * Stays -1 when the intent has no "SelID"; the query then matches no row and videoItems falls
	 * back to zeroed values.
	 */
	private Long    selID = -1L;
	private String stUri = "";

	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_FULL_PHOTO = 21;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_doc_items);
		Button butYes = findViewById(R.id.butYes);
		Button butNo = findViewById(R.id.butNo);
		ImageButton butHelp = findViewById(R.id.butHelp);
		butYes.setOnClickListener(listYes);
		butNo.setOnClickListener(listNo);
		butHelp.setOnClickListener(listHelp);
		editKol = findViewById(R.id.editKol);
		editKolMip = findViewById(R.id.editKolMip);
		editRCen = findViewById(R.id.editRCen);
		textInfoTov = findViewById(R.id.textInfoTov);
		tovPhoto = findViewById(R.id.tovPhotoNkl);
		tovPhoto.setOnClickListener(listTovPhoto);
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB =        MyDBHelper.getWritableDatabase();

		Intent intent = getIntent();
		// The key is compared with invoice_tl.id, both when loading and when saving.
		selID    = intent.getLongExtra("SelID", -1);

		setTitle(getString(R.string.stLab05));
		videoItems();

		editKol.addTextChangedListener(kolTextWatcher);
		editKolMip.addTextChangedListener(mipTextWatcher);

		loadPhoto();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyDBHelper.close();
	}

	public void videoItems() {
		Cursor myCur;
		String columns[], where, args[];
		columns = new String[] {"t.[_id]", "t.[id]", "t.[id_z]", "t.[id_goods]",
				"t.[kol]", "t.[zcen]", "t.[rcen]", "g.[name]", "g.[upname]", "g.[pack]"};
		where = "(t.[id] = ?)AND(t.[id_goods] = g.[id])";
		args = new String[] { selID.toString() };
		myCur = MyDB.query("invoice_tl t, goods g", columns, where, args, null, null, null);
		if (myCur.moveToFirst()){
			kol = myCur.getDouble(myCur.getColumnIndexOrThrow("kol"));
			rcen = myCur.getDouble(myCur.getColumnIndexOrThrow("rcen"));
			pack = myCur.getDouble(myCur.getColumnIndexOrThrow("pack"));
			name = myCur.getString(myCur.getColumnIndexOrThrow("name"));
			oldKol = kol;
			zcen = myCur.getDouble(myCur.getColumnIndexOrThrow("zcen"));
			idGood = myCur.getLong(myCur.getColumnIndexOrThrow("id_goods"));
			// Uses the value MyDBHelper.ostKol returns for this good and purchase price; it is
			// shown next to oldKol below.
			ostKol = MyDBHelper.ostKol(idGood, zcen);
			// A pack of zero is forced to 1, so the divisions by pack here and in kolTextWatcher
			// cannot divide by zero; with kol 12 and pack 6 the package field shows 2.
			if (pack.compareTo(0.0) == 0) pack = 1.0;
		} else {
			kol = 0.0;  rcen = 0.0;  pack = 1.0;
			name = "";  oldKol = 0.0;  zcen = 0.0;
			idGood = 0L;  ostKol = 0.0;
		}
		myCur.close();
		// A zero quantity leaves both quantity fields empty instead of showing 0.
		if (kol.compareTo(0.0) == 0){
			editKol.setText("");
			editKolMip.setText("");
		} else {
			editKol.setText(ComMod.fInput.format(kol));
			editKol.setSelection(editKol.getText().toString().length());
			editKolMip.setText(ComMod.fInput.format(kol/pack));
			editKolMip.setSelection(editKolMip.getText().toString().length());
		}
		editRCen.setText(ComMod.fInput.format(rcen));
		String st = name;
		st += "\n" + getString(R.string.stLab06) + " " + pack;
		// The total shown is ostKol plus the line's own quantity, for example 10 + 4 prints 14 (10
		// + 4).
		st += "\n" + getString(R.string.stLab07) + " " + ComMod.fCount.format(ostKol + oldKol);
		st += " (" + ComMod.fCount.format(ostKol) + " + " + ComMod.fCount.format(oldKol) + ")";
		textInfoTov.setText(st);
	}

	private View.OnClickListener listYes = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If saving fails, the screen stays open with the user's input kept.
			if (saveItems()) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	private View.OnClickListener listNo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	private View.OnClickListener listHelp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent()
					.setClass(getApplicationContext(), HelpInfo.class);
			intent.putExtra("codeHelp", 0);
			startActivityForResult(intent, REQUEST_CODE_HELP);
		}
	};

	private Boolean saveItems(){
		try {
			// An empty quantity is saved as 0, while the price is parsed without such a check, so
			// an empty price ends in the catch and shows stMes02.
			if (editKol.getText().toString().trim().equalsIgnoreCase("")) kol = 0.0;
			else {
				kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
				// Commas are accepted as the decimal separator ("1,5" becomes 1.5), and the
				// quantity is rounded half-up to 3 decimals.
				kol = new BigDecimal(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
			}
			rcen = Double.parseDouble(editRCen.getText().toString().replace(",", "."));
			// The price is rounded half-up to 2 decimals, for example 9.999 becomes 10.00.
			rcen = new BigDecimal(rcen).setScale(2, RoundingMode.HALF_UP).doubleValue();
			ContentValues values = new ContentValues();
			values.put("kol",   kol);
			values.put("rcen",   rcen);
			String where = "(" + "id" + " = ?)";
			String[] args = new String[] { selID.toString() };
			MyDB.update("invoice_tl", values, where, args);
		}
		catch (Exception ignored) {Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show(); return false;}
		return true;
	}

	private TextWatcher kolTextWatcher = new TextWatcher() {
		// данный метод вызывается до того, как изменится текст в поле
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		// данный метод вызывается во время изменения текста в поле
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		// данный метод вызывается после изменения текста в поле
		public void afterTextChanged(Editable s) {
			// The other field is only rewritten when it lacks focus. Typing here updates
			// editKolMip, and its watcher then sees editKol focused and stops, so the two watchers
			// do not echo each other endlessly. For example, 12 with pack 6 puts 2 in the package
			// field.
			if (!editKolMip.hasFocus()) {
				try {
					Double d = Double.parseDouble(s.toString().trim().replace(",", "."));
					editKolMip.setText(ComMod.fInput.format(d / pack));
					editKolMip.setSelection(editKolMip.getText().toString().length());
				}
				catch (Exception e) {editKolMip.setText("");}
			}
		}
	};

	private TextWatcher mipTextWatcher = new TextWatcher() {
		// данный метод вызывается до того, как изменится текст в поле
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		// данный метод вызывается во время изменения текста в поле
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		// данный метод вызывается после изменения текста в поле
		public void afterTextChanged(Editable s) {
			if (!editKol.hasFocus()) {
				try {
					// Unlike the unit watcher, this one also updates the kol field, for example 2
					// packages times pack 6 gives 12; saveItems parses editKol again anyway.
					kol = Double.parseDouble(s.toString().trim().replace(",", "."));
					kol = kol * pack;
					editKol.setText(ComMod.fInput.format(kol));
					editKol.setSelection(editKol.getText().toString().length());
				}
				catch (Exception e) {kol = 0.0;
					editKol.setText("");
				}
			}
		}
	};

	/**
	 * The image is decoded in doInBackground, and onPostExecute places it in the view on the UI
	 * thread.
	 */
	private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {

		Bitmap image;

		private Bitmap getBitmapFromUri(Uri uri) {
			Bitmap bitmap = null;
			try {
				ParcelFileDescriptor parcelFileDescriptor =
						getContentResolver().openFileDescriptor(uri, "r");
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
				parcelFileDescriptor.close();
			} catch (Exception ignored) { }
			return bitmap;
        }

		@Override
		public void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
				image = getBitmapFromUri(Uri.parse(params[0]));
			return true;
		}

		@Override
		public void onProgressUpdate(Integer... arg) {
		}

		@Override
		public void onPostExecute(Boolean result) {
				if (image != null) {
					tovPhoto.setImageBitmap(image);
				}
		}
	}

	private View.OnClickListener listTovPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the full photo screen with the URI that loadPhoto stored, which is empty when
			// the good has no photo row.
			Intent intent = new Intent().setClass(
					DocInvoiceItems.this, Photo.class);
			intent.putExtra("photo_uri", stUri);
			startActivityForResult(intent, REQUEST_FULL_PHOTO);
		}
	};

	// подгрузка иконки товара
	private void loadPhoto(){
		Cursor cursor;
		stUri = "";
		// The icon stays hidden unless a photo row exists for the good.
		tovPhoto.setVisibility(View.GONE);
		if (MyDB.isOpen()){
			String where = "(" + "id_goods"      + " = ?)";
			String[] args = new String[] { idGood.toString() };
			cursor  = MyDB.query("photo", null, where, args, null, null, null);
			// Only the first photo row found for the good is used.
			if (cursor.moveToFirst()){
				stUri  = cursor.getString(cursor.getColumnIndexOrThrow("uri_photo"));
				Uri uri = Uri.parse(stUri);
				try {
					new LoadPhotoTask().execute(uri.toString());
					// The view becomes visible as soon as the task starts, before decoding
					// finishes.
					tovPhoto.setVisibility(View.VISIBLE);
				}
				catch (Exception ignored) { }
			}
			cursor.close();
		}
	}
}
