/*
 * Edits one invoice: a header row in invoice_z (date, client, note) and its lines in invoice_tl
 * joined with goods. onCreate reads the mode and document id from the intent, then fills the
 * header through videoDoc and the line list and totals through loadItems. Adding a line by picking
 * goods or scanning a barcode inserts an invoice_tl row with kol 0 and opens DocInvoiceItems; an
 * OK result from that screen reloads the list. A document with selID -1 gets its invoice_z row the
 * first time a line is added or it is saved, and selID then holds the new id for all later
 * queries. printDoc2 writes the invoice and its totals as an HTML file and opens HtmlRep on it.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocInvoice extends AppCompatActivity {
	
	/**
	 * Used here only to get the database version handed to DBHelper; the number formats come from
	 * ComMod's static members.
	 */
	private final ComMod    comMod = new ComMod();
	/**
	 * Document date: videoDoc sets it from the header row, the date picker changes it, and
	 * addNewDoc and saveOldDoc store it as yyyy-MM-dd text through dbDF.
	 */
	private final Calendar  docD = Calendar.getInstance();
	/**
	 * Client id of the header. 0 means no client chosen, and saveDoc refuses to save then.
	 * videoDoc falls back to 1 when no header row exists, and the client button then shows the
	 * stLab44 label instead of a name.
	 */
	private Long      codeKl = 0L;
    private String    nameKl = "";
    private String    prim   = "";
	/**
	 * Sum of kol * rcen over all lines, recomputed by each loadItems call and sent to DocPay as
	 * "sum".
	 */
	private Double    itSum  = 0.00d;
	
    private TextView  labInfoDoc;
    private EditText  editPrim;
    private Button    butKl, butDocDat;
    private ListView  listItems;

    private DBHelper                  MyDBHelper;
	private SQLiteDatabase    MyDB;
    private SimpleCursorAdapter       adpItems;
    private Cursor                    curItems;

    /**
     * List position captured when the context menu opens; onContextItemSelected moves curItems to
     * it to find the row being acted on.
     */
    private Integer                   selPosItems;
    /**
     * 1 makes the screen read-only (see onCreate); any other value allows editing. Defaults to 1
     * when the intent has no "modeInd".
     */
    private Long                      selMode = 1L;
    /**
     * invoice_z id of the edited document, or -1 while it has no stored row yet. addNewDoc
     * replaces -1 with the inserted id.
     */
    private Long                      selID   = -1L;
    /**
     * Read from the "options" preferences on every resume; only the value 0 lets the context menu
     * open the goods card.
     */
    private Integer                   selUserMode = 0;
    /**
     * localDF formats dates for the screen and the report, while dbDF gives the fixed text form
     * used in the docdate column; the two must not be swapped, or videoDoc's parse falls back to
     * today.
     */
    private final DateFormat  localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Request codes that onActivityResult uses to tell results apart. An OK result under a code it
     * does not test explicitly goes to the barcode branch.
     */
    final int REQUEST_CODE_SEL_KL = 10;
	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_CODE_SEL_TOV = 30;
	final int REQUEST_CODE_EDIT_TOV = 40;
	final int REQUEST_CODE_HTML = 50;
    final int REQUEST_CODE_CARD_GOOD = 60;
    final int REQUEST_CAMERA = 70;
    final int REQUEST_CODE_PRINT_OPTIONS = 80;


	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.invoice_doc);

    Button butYes = findViewById(R.id.butYes);
    Button butNo  = findViewById(R.id.butNo);

    ImageButton butHelp = findViewById(R.id.butHelp);
    ImageButton butPrintOptions = findViewById(R.id.butPrintOptions);

    butYes.setOnClickListener(listYes);
    butNo.setOnClickListener(listNo);
    butHelp.setOnClickListener(listHelp);
    butPrintOptions.setOnClickListener(listPrintOptions);

    butKl = findViewById(R.id.butKl);
    butDocDat = findViewById(R.id.butDD);
    Button butAdd = findViewById(R.id.butAdd);
    Button butAddBarCode = findViewById(R.id.butAddBarCode);

    butKl.setOnClickListener(listKl);
    butDocDat.setOnClickListener(listDocDat);
    butAdd.setOnClickListener(listAdd);
    butAddBarCode.setOnClickListener(listAddBarCode);

    final Button butPrint = findViewById(R.id.butPrint);
    butPrint.setOnClickListener(listPrint);

    final Button butMoney = findViewById(R.id.butMoney);
    butMoney.setOnClickListener(listMoney);

    editPrim  = findViewById(R.id.editPrim);
    labInfoDoc = findViewById(R.id.labInfoDoc);

    listItems  = findViewById(R.id.listItems);
    registerForContextMenu(listItems);

	
    // One writable connection is opened here and kept for the whole life of the activity; every
    // query and write below uses MyDB, and onDestroy closes it through the helper.
    MyDBHelper = new DBHelper(this, comMod.getVerDB());
    MyDB       = MyDBHelper.getWritableDatabase();
	
    Intent intent = getIntent();
    // With no extras the screen opens read-only (mode 1) on document -1, which has no header row,
    // so videoDoc shows defaults.
    selMode  = intent.getLongExtra("modeInd", 1);
    selID    = intent.getLongExtra("SelID", -1);

    // view mode: the document is read-only
    if (selMode == 1){
      butYes.setEnabled(false);
	  butKl.setEnabled(false);
      butDocDat.setEnabled(false);
	  editPrim.setEnabled(false);
      butAdd.setEnabled(false);
      butAddBarCode.setEnabled(false);
      unregisterForContextMenu(listItems);
	}     

	// Tapping a line opens its editor only in edit mode; in view mode the list has neither this
	// listener nor a context menu.
	if (selMode != 1){
	  listItems.setOnItemClickListener(myItemClickListener);
	}

	// Both loaders depend only on selID, which is already set. videoDoc fills the header widgets
	// and loadItems fills the list and the totals label.
	videoDoc();
    loadItems();
    listItems.requestFocus();
}

@Override
protected void onResume(){
	super.onResume();
	// Reading on each resume means a change made in the options screen applies as soon as the user
	// returns here.
	SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE );
	// getInt throws if "mode" was stored with another type; the catch then falls back to 0.
	try {
		selUserMode = prefs.getInt("mode", 0);
	} catch (Exception e) {
		selUserMode = 0;
	} 
}

@Override
protected void onDestroy(){
	super.onDestroy();
	MyDBHelper.close();
}

    public void videoDoc(){
	    // Header lookup by selID. For a new document (-1) no row matches, so the else branch gives
	    // today, client 1 and an empty note.
	    Cursor curHead = MyDB.query("invoice_z", null, "(id = ?)",  new String[] {selID.toString()}, null, null, null);
        if (curHead.moveToFirst()){
            try {
                // The stored date must be in yyyy-MM-dd form; text that cannot be parsed gives
                // today's date instead.
                docD.setTime( dbDF.parse(curHead.getString(curHead.getColumnIndexOrThrow("docdate"))) );
            } catch (ParseException e) {
                docD.setTime( Calendar.getInstance().getTime());
            }
            codeKl = curHead.getLong(curHead.getColumnIndexOrThrow("id_klients"));
            prim = curHead.getString(curHead.getColumnIndexOrThrow("prim"));
        }else{
            docD.setTime( Calendar.getInstance().getTime());
            codeKl = 1L;
            prim = "";
        }
        curHead.close();

        // The client name comes from a second query on klients; an unknown code leaves nameKl
        // empty.
        Cursor curKlInfo = MyDB.query("klients", null, "(id = ?)",  new String[] {codeKl.toString()}, null, null, null);
        if (curKlInfo.moveToFirst()){
            nameKl = curKlInfo.getString(curKlInfo.getColumnIndexOrThrow("name"));
	    }else{
	        nameKl = "";
	    }
        curKlInfo.close();
        // Client 1 is shown as the plain stLab44 label without a name; any other client as stLab27
        // followed by its name.
        if (codeKl == 1){
            butKl.setText(getString(R.string.stLab44));
        }else{
            butKl.setText(getString(R.string.stLab27)+": "+nameKl);
	    }
        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);
    }

    /**
     * Creates the header from the current in-memory fields. MyDB.insert returns -1 on failure, so
     * selID then stays -1 and the next call tries the insert again.
     */
    private void addNewDoc() {
	    ContentValues cv = new ContentValues();
		cv.put("docdate", dbDF.format(docD.getTime()));
		cv.put("id_klients", codeKl);
		// The store column is always written as 1, both on insert and on update.
		cv.put("id_stores", 1);
		cv.put("prim", prim);
        selID = MyDB.insert("invoice_z", null, cv);
	}	

	/**
	 * Writes the same columns as addNewDoc onto the existing row selID, overwriting the date,
	 * client and note each time.
	 */
	private void saveOldDoc() {
		ContentValues cv = new ContentValues();
		cv.put("docdate", dbDF.format(docD.getTime()));
		cv.put("id_klients", codeKl);
		cv.put("id_stores", 1);
		cv.put("prim", prim);
        MyDB.update("invoice_z", cv, "(id = ?)", new String[] {selID.toString()});
	}

/**
 * Returns true only when the header was written. With codeKl 0 it shows stMes03 and returns false;
 * an exception from the write also gives false.
 */
private Boolean saveDoc(){
	Boolean rez = false;
	if (codeKl == 0){
	    Toast.makeText(this,  this.getString(R.string.stMes03), Toast.LENGTH_LONG).show();
	} else {
      // The note is taken from the edit field here, just before writing, so the trimmed text is
      // what both addNewDoc and saveOldDoc store.
      prim = editPrim.getText().toString().trim();
	  try {
	    // The first save of a new document inserts it; after that selID is set and later saves
	    // update the same row.
	    if (selID == -1){
		  addNewDoc();
		}else{
          saveOldDoc();
		}
		rez = true;
	  } catch (Exception e) {
		 
	  }
	}

	return rez;
}
	
    /**
     * Rebuilds the adapter on a fresh cursor and recomputes the totals label. Example: lines kol 2
     * at rcen 10.00 and kol 1.5 at rcen 4.00 give 2 lines, quantity 3.5 and itSum 26.00.
     */
    private void loadItems() {
        Cursor oldItems = curItems;
        curItems = getItems();
        String[] from = new String[] { "name", "kol", "rcen", "rsum" };
        int[] to = new int[] { R.id.textName, R.id.textKol, R.id.textCen1, R.id.textSum1 };
        adpItems = new SimpleCursorAdapter(this, R.layout.doc_tl_row_1, curItems, from, to);
        listItems.setAdapter(adpItems);
        // The old cursor is closed only after the list has switched to the new adapter, so the
        // list never draws from a closed cursor.
        if (oldItems != null) oldItems.close();
        adpItems.setViewBinder(new InfoBinder());

        itSum = 0.0;
        Integer cc =0;
        Double kk = 0.0d;

        if (curItems != null){
            cc = curItems.getCount();
            // The loop leaves curItems at its last row; the item click and context menu code move
            // it to the needed position first.
            for (int i = 0; i < curItems.getCount(); i++) {
                curItems.moveToPosition(i);
                Double kol = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
                Double cena = curItems.getDouble(curItems.getColumnIndexOrThrow("rcen"));
                itSum += kol * cena;
                kk += kol;
            }
        }
        labInfoDoc.setText(getString(R.string.stLab01)+" "+cc+"\n"+
                getString(R.string.stLab02)+" "+ComMod.fCount.format(kk)+"\n"+
                getString(R.string.stLab03)+" "+ComMod.fSum.format(itSum)
        );
    }

    /**
     * Returns the lines of document selID joined with their goods, or null when the database is
     * closed. The _id column is required by SimpleCursorAdapter, while "id" is the key used for
     * editing and deleting.
     */
    private Cursor getItems() {
        Cursor cur = null;
        if (MyDB.isOpen()) {
            // The join condition sits in the WHERE clause because query() takes the two tables as
            // a plain comma list.
            String strWhere = "(t.[id_z] = ?)AND(t.[id_goods] = g.[id])";
            // rsum is computed in SQL as kol * rcen, and the order uses the upname column with the
            // LOCALIZED collation.
            cur = MyDB.query("invoice_tl t, goods g",
                    new String[]{
                            "t.[_id]", "t.[id]",
                            "t.[id_z]", "t.[id_goods]",
                            "t.[kol]", "t.[zcen]", "t.[rcen]",
                            "g.[name]", "g.[upname]", "g.[pack]",
                            "g.[barcode]", "g.[nds]",
                            "(t.[kol] * t.[rcen]) AS rsum"
                    },
                    strWhere, new String[]{selID.toString()},
                    null, null, "upname COLLATE LOCALIZED ASC"
            );
        }
        return cur;
    }
	
	
	/**
	 * Deletes the line whose id column equals idt from invoice_tl.
	 */
	private void runDel( Long idt ) {
	  if (MyDB.isOpen()){
		String idtStr = idt.toString();
		MyDB.delete("invoice_tl", "(id = ?)", new String[] {idtStr} );
	  }
	  // The list and totals are reloaded even when the database was closed and nothing was
	  // deleted.
	  loadItems();
	}

    /**
     * OK saves the header and, on success, returns RESULT_OK to the caller. If codeKl is 0 the
     * user sees stMes03 from saveDoc and then stMes02 from here.
     */
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View view) {
            if (saveDoc()){
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                DocInvoice.this.finish();
            }else{
                Toast.makeText(DocInvoice.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Cancel finishes without writing the header; line rows and a header already inserted while
     * adding lines stay in the database.
     */
    private final View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            DocInvoice.this.finish();
        }
    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 0);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listPrintOptions = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            intent.putExtra("codeDoc", 3);
            startActivityForResult(intent, REQUEST_CODE_PRINT_OPTIONS);
        }
    };

    private final View.OnClickListener listMoney = new View.OnClickListener() {
        public void onClick(View view) {
            // The header is saved before the payment screen opens (a read-only document is not
            // saved), so the payment carries the current client and itSum.
            if (selMode == 1 || saveDoc()){
                // The payment screen gets the client code and name and itSum as computed by the
                // last loadItems call.
                Intent intent = new Intent().setClass(getApplicationContext(), DocPay.class);
                intent.putExtra("SelID", -1L);
                intent.putExtra("modeInd", 0L);
                intent.putExtra("selKlCodeI", codeKl);
                intent.putExtra("selKlNameI", nameKl);
                intent.putExtra("sum", itSum);
                startActivity(intent);
            }
        }
    };

    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View view) {
            showDocDat();
        }
    };

    /**
     * Opens the client list; the chosen client comes back in onActivityResult as selKlCode and
     * selKlName.
     */
    private final View.OnClickListener listKl = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent().setClass(DocInvoice.this, Klients.class);
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    /**
     * The goods list must return selTovCode and zCen, which the REQUEST_CODE_SEL_TOV branch of
     * onActivityResult turns into a new line.
     */
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent().setClass(DocInvoice.this, Goods.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    };

    private final View.OnClickListener listAddBarCode = new View.OnClickListener() {
        public void onClick(View view) {
            runScan();
        }
    };

    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View view) {
            printDoc2();
        }
    };

/**
 * Formats the numeric cells of each row: price and line sum with fSum, quantity with fCount.
 */
private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
	
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) { 
      int tvId = view.getId();
      if(tvId == R.id.textCen1) {
        final TextView tv = (TextView) view;
        Double Cen = cursor.getDouble(cursor.getColumnIndexOrThrow("rcen"));
        tv.setText(ComMod.fSum.format(Cen));
        return true;
      }else{
         if(tvId == R.id.textSum1) {
           final TextView tv = (TextView) view;
           Double Sum = cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));
           tv.setText(ComMod.fSum.format(Sum));
           return true;
         }else{
            if(tvId == R.id.textKol) {
              final TextView tv = (TextView) view;
              Double Kol = cursor.getDouble(cursor.getColumnIndexOrThrow("kol"));
              tv.setText(ComMod.fCount.format(Kol));
              return true;
          }
        }
      }
      // Returning false for the name cell lets SimpleCursorAdapter bind its text the default way.
      return false;
    } 
  }
	
/**
 * Only RESULT_OK results are handled here; every other result goes to the superclass, so a
 * cancelled scan shows no message.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
	    if (requestCode == REQUEST_CODE_SEL_KL) {
		  // A missing code gives 0, which saveDoc then refuses. The button always gets the stLab27
		  // form, even for client 1.
		  codeKl = data.getLongExtra("selKlCode", 0);
		  nameKl = data.getStringExtra("selKlName");
          butKl.setText(getString(R.string.stLab27)+": "+nameKl);
	    }else{
	      if (requestCode == REQUEST_CODE_SEL_TOV) {
		    // The line needs a header id for id_z, so a new document is inserted before the line.
		    if (selID == -1){
              addNewDoc();
		    }
		    Long selTovCode = data.getLongExtra("selTovCode", 0);
		    Double zCen = data.getDoubleExtra("zCen", 0.0d);
            Log.i("Ost zCen Select ", zCen.toString());
		    ContentValues cv = new ContentValues();
		    cv.put("id_z", selID);
		    cv.put("id_goods", selTovCode);
		    // Each new line starts with quantity 0; zcen comes from the picker and rcen from the
		    // goods pcen column, and the user sets the quantity in DocInvoiceItems.
		    cv.put("kol", 0);
		    cv.put("zcen", zCen);
		    cv.put("rcen", getRCen( selTovCode ) );
            Long idt = MyDB.insert("invoice_tl", null, cv);
	        // The editor opens on the just-inserted row. The list is reloaded only when it returns
	        // RESULT_OK, so the new zero-quantity row may not show until then.
	        Intent intent = new Intent().setClass(DocInvoice.this, DocInvoiceItems.class);
            intent.putExtra("SelID", idt);
            startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
		  }else {
		    // Returning from the line editor with OK refreshes the list and the totals.
		    if (requestCode == REQUEST_CODE_EDIT_TOV){
              loadItems();
		    }else{
              // All other OK results are handed to the ZXing integrator, which returns null for
              // results that are not its own scan, so those are ignored.
              IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	          if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
	            if (scanContent != null) {
                  Toast.makeText(this, "Ok \n" +scanContent, Toast.LENGTH_LONG).show();
	              insertTovByBarCode ( scanContent );
	            }else{
	              Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
	            }
	          }
		    }
	      }
	    }
	}else{
      super.onActivityResult(requestCode, resultCode, data);
	}
}

/**
 * Adds the goods item found by a scanned barcode. Exactly one match in rest adds a line straight
 * away, several matches open RestsTree filtered by the barcode, and no match does nothing.
 */
private void insertTovByBarCode ( String barCode ) {
    // The header is created before the lookup, so a new document is stored even when no goods
    // match the barcode.
    if (selID == -1){
        addNewDoc();
    }
    Cursor cur = null;
    String sortOrder = "upname COLLATE LOCALIZED ASC";
    if (MyDB.isOpen()){
        String selection = "(barcode = ?)";
        // The goods id and zcen are read from rest, not from goods.
        cur = MyDB.query("rest", null, selection, new String[] {barCode}, null, null, sortOrder);
        if ( (cur != null)&&(cur.getCount() == 1) ) {
            cur.moveToFirst();
            Long selTovCode = cur.getLong(cur.getColumnIndexOrThrow("id_goods"));
            Double zCen = cur.getDouble(cur.getColumnIndexOrThrow("zcen"));
            Log.i("Ost zCen Select ", zCen.toString());
            ContentValues cv = new ContentValues();
            cv.put("id_z", selID);
            cv.put("id_goods", selTovCode);
            cv.put("kol", 0);
            cv.put("zcen", zCen);
            cv.put("rcen", getRCen(selTovCode));
            Long idt = MyDB.insert("invoice_tl", null, cv);
            Intent intent = new Intent().setClass(DocInvoice.this, DocInvoiceItems.class);
            intent.putExtra("SelID", idt);
            startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
        }
        // several goods share the barcode: let the user pick one
        if ((cur != null) && (cur.getCount() > 1)){
            // The item picked there comes back as REQUEST_CODE_SEL_TOV and is handled like a pick
            // from the goods list.
            Intent intent = new Intent().setClass(DocInvoice.this, RestsTree.class);
            intent.putExtra("selBarCode", barCode);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    }

}

/**
 * Returns the pcen column of goods row codeTov, or 0.0 when the row is missing or the database is
 * closed.
 */
private Double getRCen( Long codeTov ){
	Double rez = 0.0d;
	
	if (MyDB.isOpen()){
      String ord = "id DESC";
      String strWhere = "id = ?";
      String[] params = new String[] {codeTov.toString()};
      String[] cols = new String[] {"pcen"};
	  // The query is limited to one row, ordered by id descending.
	  Cursor curT = MyDB.query("goods", cols, strWhere, params, null, null, ord, "1");
	  if (curT != null){
	    if (curT.moveToFirst()){
	      rez = curT.getDouble(curT.getColumnIndexOrThrow("pcen"));
	    }
	  }
	}
	
	return(rez);
}

/**
 * Reads the bank row whose id equals the current client code; printDoc2 uses it for the client's
 * requisites.
 */
private Cursor getDopInfo(){
    String selection = "(id = ?)";
    String[] args = new String[]{codeKl.toString()};
    return MyDB.query("bank", null, selection, args, null, null, null);
}

// the organisation's own requisites are stored with id -100
private Cursor getOrgInfo(){
    String selection = "(id = -100)";
    return MyDB.query("bank", null, selection, null, null, null, null);
}
	
private void printDoc2(){

// Any failure while reading or writing aborts the print with a message, and the report screen is
// not opened.
try	{	
SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
// Report column switches from the print options: pack, quantity, price and sum are on by default,
// barcode and VAT off.
Boolean flagPack = prefs.getBoolean("invoice_print_1", true);
Boolean flagKol = prefs.getBoolean("invoice_print_2", true);
Boolean flagRCen = prefs.getBoolean("invoice_print_3", true);
Boolean flagRSum = prefs.getBoolean("invoice_print_4", true);
Boolean flagBarCode = prefs.getBoolean("invoice_print_5", false);
Boolean flagNds = prefs.getBoolean("invoice_print_6", false);

	Cursor curT = getItems();

	String klName = nameKl;
    String orgName = "";
    String bankInfo = "";
    String sstr = "";
    // When a bank row exists for the client, klName becomes its name followed by the INN, KPP and
    // address parts that are not empty; an empty bank name falls back to nameKl. A NULL in any of
    // these columns makes trim() throw, and the outer catch stops the print.
    Cursor curBank = getDopInfo();
    if (curBank.moveToFirst()){
        klName = curBank.getString(curBank.getColumnIndexOrThrow("name")).trim();
        String klInn = curBank.getString(curBank.getColumnIndexOrThrow("inn")).trim();
        String klKpp = curBank.getString(curBank.getColumnIndexOrThrow("kpp")).trim();
        String klAdres = curBank.getString(curBank.getColumnIndexOrThrow("adres")).trim();
        if (!klName.equalsIgnoreCase("")){
            sstr = klName;
        }else{
            sstr = nameKl;
        }
        if (!klInn.equalsIgnoreCase("")){ sstr = sstr+" "+getString(R.string.stLabInn)+" "+klInn;}
        if (!klKpp.equalsIgnoreCase("")){ sstr = sstr+" "+getString(R.string.stLabKpp)+" "+klKpp;}
        if (!klAdres.equalsIgnoreCase("")){ sstr = sstr+" "+klAdres;}
        klName = sstr;
    }
    curBank.close();
    String gbuh = "";
    String dir = "";
    curBank = getOrgInfo();
    // The organisation line is built the same way, adding the phone; dir and gbuh are kept apart
    // for the signature lines at the end.
    if (curBank.moveToFirst()){
        orgName = curBank.getString(curBank.getColumnIndexOrThrow("name")).trim();
        String orgInn = curBank.getString(curBank.getColumnIndexOrThrow("inn")).trim();
        String orgKpp = curBank.getString(curBank.getColumnIndexOrThrow("kpp")).trim();
        String orgAdres = curBank.getString(curBank.getColumnIndexOrThrow("adres")).trim();
        String orgTel = curBank.getString(curBank.getColumnIndexOrThrow("tel")).trim();
        dir = curBank.getString(curBank.getColumnIndexOrThrow("dir")).trim();
        gbuh = curBank.getString(curBank.getColumnIndexOrThrow("gbuh")).trim();
        if (!orgName.equalsIgnoreCase("")){
            sstr = orgName;
        }else{
            sstr = "";
        }
        if (!orgInn.equalsIgnoreCase("")){ sstr = sstr+" "+getString(R.string.stLabInn)+" "+orgInn;}
        if (!orgKpp.equalsIgnoreCase("")){ sstr = sstr+" "+getString(R.string.stLabKpp)+" "+orgKpp;}
        if (!orgAdres.equalsIgnoreCase("")){ sstr = sstr+" "+orgAdres;}
        if (!orgTel.equalsIgnoreCase("")){ sstr = sstr+" "+getString(R.string.stLabTel)+" "+orgTel;}
        orgName = sstr;

        // The bank line always includes all labels, even when some of the bank fields are empty.
        String bankName = curBank.getString(curBank.getColumnIndexOrThrow("bname")).trim();
        String rs = curBank.getString(curBank.getColumnIndexOrThrow("rs")).trim();
        String ks = curBank.getString(curBank.getColumnIndexOrThrow("ks")).trim();
        String bik = curBank.getString(curBank.getColumnIndexOrThrow("bik")).trim();
        sstr = bankName+" "+getString(R.string.stLabBik)+" "+bik+
               " "+getString(R.string.stLabRs)+" "+rs+
               " "+getString(R.string.stLabKs)+" "+ks;
        bankInfo = sstr;
    }
    curBank.close();

    // The file name is fixed, so each print overwrites the previous report.
    String repFile = ComMod.getDirReports() + "/invoice_doc.html";
	FileWriter localwr = new FileWriter(repFile);
	
	localwr.write("<!DOCTYPE html>");
	localwr.write("<html>");
	localwr.write("<head><meta charset=\"utf-8\"></head>");
	localwr.write("<body>");

    localwr.write("<table border=\"1\" "+"width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");


	Double kol_i = 0.0;
	Double pack_i = 1.0;
	Double rksum_i = 0.0;
	Double rcen_i = 0.0;
	String name_i = "";
	String barcode_i = "";
    Double nds = 0.0;

    Double kol_o = 0.0;
    Double pack_o = 0.0;
    Double rksum_o = 0.0;
    Double ndsSum_o = 0.0;
    Double noNdsSum_o = 0.0;

    // A new document (selID -1) prints the number sign with no number.
    if (selID > 0) {
        localwr.write("<p>"+getString(R.string.stLabRep83)+" "+"№ "+selID.toString()+"<br/>");
    } else {
        localwr.write("<p>"+getString(R.string.stLabRep83)+" "+"№ "+"<br/>");
    }
    localwr.write(""+getString(R.string.stLabRep04)+": "+localDF.format(docD.getTime())+"<br/>");
    localwr.write(""+getString(R.string.stLab27)+": "+klName+"<br/>");
    localwr.write("</p>");

    localwr.write("<p>");
    localwr.write(""+getString(R.string.stLab26)+": "+orgName+"<br/>");
    localwr.write(""+getString(R.string.stLab261)+": "+bankInfo+"<br/>");
    localwr.write("</p>");


    // Header cells, data cells and total cells are written under the same flags in the same order;
    // a column added or moved must be changed in all three places, or the cells no longer line up.
    localwr.write("<thead>");
    localwr.write("<tr>");
	localwr.write("<td>"+"№"+"</td>");
    if (flagBarCode) {
		localwr.write("<td>"+getString(R.string.stLabBarCode)+"</td>");
    }
    localwr.write("<td>"+getString(R.string.stLabRep28)+"</td>");
    if (flagPack) {
		localwr.write("<td>"+getString(R.string.stLabRep14)+"</td>");
    }
    if (flagKol) {
		localwr.write("<td>"+getString(R.string.stLabRep13)+"</td>");
    }
    if (flagRCen) {
		localwr.write("<td>"+getString(R.string.stLabRep15)+"</td>");
    }
    if (flagNds) {
        localwr.write("<td>"+getString(R.string.stLabCenNotVAT)+"</td>");
        localwr.write("<td>"+getString(R.string.stLabNds)+"</td>");
        localwr.write("<td>"+getString(R.string.stLabSumNotVAT)+"</td>");
        localwr.write("<td>"+getString(R.string.stLabSumVAT)+"</td>");
    }
    if (flagRSum) {
		localwr.write("<td>"+getString(R.string.stLabRep16)+"</td>");
    }
    localwr.write("</tr>");
    localwr.write("</thead>");

	// One table row per line, while the totals for the last row are built up at the same time.
	if (curT != null) {
        for (int posT=0; posT < curT.getCount(); posT++) {
    	  curT.moveToPosition(posT);
		  name_i = curT.getString(curT.getColumnIndexOrThrow("name"));
	      barcode_i = curT.getString(curT.getColumnIndexOrThrow("barcode"));
	      kol_i  = curT.getDouble(curT.getColumnIndexOrThrow("kol"));
	      // pack defaults to 1.0 for each row, and a failed read keeps that default.
	      pack_i = 1.0;
          try {
              pack_i = curT.getDouble(curT.getColumnIndexOrThrow("pack"));
          }catch(Exception e){
          }
	      rcen_i = curT.getDouble(curT.getColumnIndexOrThrow("rcen"));
	      rksum_i = curT.getDouble(curT.getColumnIndexOrThrow("rsum"));
          // The rate is reset to 0 for each row, so a failed read means no VAT for that line
          // rather than the previous line's rate.
          nds = 0.0d;
          try {
              nds = curT.getDouble(curT.getColumnIndexOrThrow("nds"));
          }catch(Exception e){
          }
          // VAT is taken as nds percent of the line price. For kol 2, rcen 120.00 and nds 20 this
          // gives cenNoNds_i 96.00 per unit, ndsSum_i 48.00 VAT and noNdsSum_i 240.00 - 48.00 =
          // 192.00 without VAT.
          Double cenNoNds_i = rcen_i*(1.0 - nds/100.0);
          Double ndsSum_i = (kol_i*rcen_i)*nds/100;
          Double noNdsSum_i = rksum_i-ndsSum_i;

          // A pack size of 0 is treated as 1, so kol/pack stays finite. Example: kol 24 with pack
          // 12 prints 2 in the pack column and adds 2 to pack_o.
          if (pack_i == 0.0d) pack_i = 1.0;

          kol_o = kol_o + kol_i;
          // pack_o adds up whole-pack counts, not raw quantities.
          pack_o = pack_o + kol_i/pack_i;
          rksum_o = rksum_o + rksum_i;
          ndsSum_o =  ndsSum_o + ndsSum_i;
          noNdsSum_o = noNdsSum_o + noNdsSum_i;

	      localwr.write("<tr align=\"right\">");

	      localwr.write("<td align=\"left\" width=\"10%\">"+ComMod.fCount.format(posT + 1)+"</td>");

          if (flagBarCode) {
			localwr.write("<td align=\"left\" width=\"10%\">"+barcode_i+"</td>");
          }

	      localwr.write("<td align=\"left\">"+name_i+"</td>");

          if (flagPack) {
	        localwr.write("<td width=\"10%\">"+ComMod.fCount.format((kol_i/pack_i))+"</td>");
          }
          if (flagKol) {
	        localwr.write("<td width=\"10%\">"+ComMod.fCount.format(kol_i)+"</td>");
          }
          if (flagRCen) {
	        localwr.write("<td width=\"10%\">"+ComMod.fSum.format(rcen_i)+"</td>");
          }
          if (flagNds) {
            localwr.write("<td>"+ComMod.fSum.format(cenNoNds_i)+"</td>");
            localwr.write("<td>"+ComMod.fCount.format(nds)+"</td>");
            localwr.write("<td>"+ComMod.fSum.format(ndsSum_i)+"</td>");
            localwr.write("<td>"+ComMod.fSum.format(noNdsSum_i)+"</td>");
          }
          if (flagRSum) {
	        localwr.write("<td width=\"10%\">"+ComMod.fSum.format(rksum_i)+"</td>");
          }

	      localwr.write("</tr>");

        }
        curT.close();
    }

	  // Totals row: the number, barcode, price, price-without-VAT and rate cells stay blank so the
	  // total figures sit under their own columns.
	  localwr.write("<tr align=\"right\">");

	  localwr.write("<td width=\"10%\">"+""+"</td>");

      if (flagBarCode) {
	    localwr.write("<td width=\"10%\">"+""+"</td>");
      }

	  localwr.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");

      if (flagPack) {
        localwr.write("<td width=\"10%\">"+ComMod.fCount.format(pack_o)+"</td>");
      }

      if (flagKol) {
	    localwr.write("<td width=\"10%\">"+ComMod.fCount.format(kol_o)+"</td>");
      }

      if (flagRCen) {
	    localwr.write("<td width=\"10%\">"+""+"</td>");
      }

      if (flagNds) {
        localwr.write("<td>"+""+"</td>");
        localwr.write("<td>"+""+"</td>");
        localwr.write("<td>"+ComMod.fSum.format(ndsSum_o)+"</td>");
        localwr.write("<td>"+ComMod.fSum.format(noNdsSum_o)+"</td>");
      }

      if (flagRSum) {
	    localwr.write("<td width=\"10%\">"+ComMod.fSum.format(rksum_o)+"</td>");
      }

	  localwr.write("</tr>");

	localwr.write("</table>");
	localwr.write("<br/>");
	localwr.write("<br/>");

    // Signature line with the director and chief accountant names taken from the organisation row.
    localwr.write("<table border=\"0\" "+"width=\"95%\" >");
    localwr.write("<td>"+getString(R.string.stLabDir)+getString(R.string.stLine)+dir+"</td>");
    localwr.write("<td>"+" "+"</td>");
    localwr.write("<td>"+getString(R.string.stLabGbuh)+getString(R.string.stLine)+gbuh+"</td>");
    localwr.write("</table>");
	localwr.write("</body>");
	localwr.write("</html>");

	localwr.flush();
	localwr.close();

    // HtmlRep gets the file path and a display name of "DocOut" plus selID, which is "DocOut-1"
    // for a new document.
    Intent intent = new Intent().setClass(DocInvoice.this, HtmlRep.class);
    intent.putExtra("repFile", repFile);
    intent.putExtra("repFileUserName", "DocOut" + selID.toString());
    startActivityForResult(intent, REQUEST_CODE_HTML);

} catch(Exception e) {
    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
}
}

  /**
   * The picker starts at the current docD. The change stays in memory and on the button until the
   * document is saved.
   */
  private void showDocDat() {
	DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
      // Only year, month and day are replaced. DatePicker and Calendar both count months from 0,
      // so month passes through unchanged.
      docD.set(Calendar.YEAR, year);
      docD.set(Calendar.MONTH, month);
      docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      butDocDat.setText(localDF.format(docD.getTime()));
    }
    };
    DatePickerDialog dpd = new DatePickerDialog(DocInvoice.this, dsl, docD.get(Calendar.YEAR), docD.get(Calendar.MONTH), docD.get(Calendar.DAY_OF_MONTH));
    dpd.setTitle(getString(R.string.stLab04));
    dpd.show();
  }

/**
 * Opens the line editor for the tapped row, using the id column of invoice_tl rather than _id.
 */
private AdapterView.OnItemClickListener  myItemClickListener = new AdapterView.OnItemClickListener() {
 @Override
 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   curItems.moveToPosition(position);
   Long idt = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
   if (idt != null){
     Intent intent = new Intent().setClass(DocInvoice.this, DocInvoiceItems.class);
     intent.putExtra("SelID", idt);
     startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
   }
 }
};


/**
 * Only the list is registered for this menu, so menuInfo is always the adapter's menu info here.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.doc_items_menu, menu);
    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The position is kept because onContextItemSelected receives only the chosen menu item.
    selPosItems = acmi.position;
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	  Long idg;
      switch (item.getItemId()) {
      // A new line from the menu goes through RestsTree without a barcode filter; its result is
      // handled like any other goods pick.
      case R.id.doc_new:
	    Intent intent = new Intent().setClass(DocInvoice.this, RestsTree.class);
        startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        return true;
      case R.id.doc_edit:
        curItems.moveToPosition(selPosItems);
	    Long idt = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
        if (idt != null){
	      Intent intent1 = new Intent().setClass(DocInvoice.this, DocInvoiceItems.class);
          intent1.putExtra("SelID", idt);
          startActivityForResult(intent1, REQUEST_CODE_EDIT_TOV);
	    }
        return true;
      case R.id.doc_del:
        curItems.moveToPosition(selPosItems);
	    idt = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
        if (idt != null){
	      runDel(idt);
	    }
        return true;
        case R.id.card_goods:
            // The goods card is shown only when the user mode from the options is 0; otherwise the
            // item is consumed with no effect.
            if (selUserMode.compareTo(0) == 0){
                curItems.moveToPosition(selPosItems);
                idg = curItems.getLong(curItems.getColumnIndexOrThrow("id_goods"));
                Log.i("Goods ", idg.toString());
                if (idg != null){
                    Intent intentGood = new Intent().setClass(this, EditGood.class);
                    // EditGood receives the goods id as an int, so the long value is narrowed
                    // here.
                    intentGood.putExtra("SelID", idg.intValue());
                    startActivityForResult(intentGood, REQUEST_CODE_CARD_GOOD);
                }
            }
            return true;
      default:
      return super.onContextItemSelected(item);
    }
}

/**
 * Starts a ZXing barcode scan, whose result arrives in onActivityResult. Without camera permission
 * it only asks for it, so the user has to tap again after granting it.
 */
protected void runScan() {
    try {
        if (ContextCompat.checkSelfPermission(DocInvoice.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DocInvoice.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            // The extras set the scan frame size, how long the result stays on screen and the
            // prompt text; all barcode formats are accepted.
            IntentIntegrator integrator = new IntentIntegrator(DocInvoice.this);
            integrator.addExtra("SCAN_WIDTH", 800);
            integrator.addExtra("SCAN_HEIGHT", 300);
            integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
            integrator.addExtra("PROMPT_MESSAGE", "Scan");
            integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        }
    } catch (Exception e) {
        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
    }
}


}
