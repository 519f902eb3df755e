/*
 * Shows and edits one document made of a header row in prh_z (date, client id, note) and item rows
 * in prh_tl, each joining goods by id_goods and carrying a quantity kol and a price zcen. onCreate
 * reads the mode and the header id from the intent, videoDoc fills the header widgets, and
 * loadItems binds the item list and recomputes the totals. Each child screen that edits items
 * returns through onActivityResult, which reloads the list. selID is the key every step shares: it
 * stays -1 until addNewDoc inserts a header, either on save or just before the first item is added
 * by picker, barcode scan or Excel import. Items reach the database as soon as they are added or
 * deleted, while header edits are written only by saveDoc.
 */
package ru.dorvevio.minisklad;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import ru.dorvevio.minisklad.rec.GoodRec;
import ru.dorvevio.minisklad.rec.OstRec;

public class DocPrh extends AppCompatActivity {
    private final ComMod comMod = new ComMod();

    /**
     * Document date. videoDoc and the date picker set it, dbDF formats it for the docdate column,
     * and localDF formats it for the button and the printed report.
     */
    private final Calendar docD = Calendar.getInstance();
    /**
     * Client id. A value of 0 means no client, and saveDoc refuses to save with it; a missing
     * selKlCode extra in a picker result also yields 0. videoDoc puts 1 here for a document with
     * no header row, and the button then shows the stLab43 label instead of a name.
     */
    private Long codeKl = 0L;
    private String nameKl = "";
    private String prim = "";
    private Button butKl;
    private Button butDocDat;
    private EditText editPrim;

    /**
     * Sum of kol * zcen over all items, recomputed on each loadItems and passed to the payment
     * screen.
     */
    private Double itSum = 0.0;

    private TextView labInfoDoc;
    private ListView listItems;
    private SimpleCursorAdapter adpItems;
    /**
     * Cursor behind the list adapter. Item clicks and context-menu actions move it to a list
     * position and read the row's ids from it, so it must stay open while the adapter uses it.
     */
    private Cursor curItems;
    /**
     * List position saved by onCreateContextMenu and read back by onContextItemSelected for the
     * chosen action.
     */
    private Integer selPosItems;

    private DBHelper myDBHelper;
    /**
     * Opened writable in onCreate and used by every query here; closing the helper in onDestroy
     * ends it.
     */
    private SQLiteDatabase myDB;

    /**
     * A value of 1 means view only. Any other value from the modeInd extra enables editing.
     */
    private Long selMode = 1L;
    /**
     * Id of the prh_z header row. A value of -1 means no header has been inserted yet.
     */
    private Long selID = -1L;

    private Uri uriExcel = null;

    /**
     * localDF formats dates for display only. dbDF is the fixed format that videoDoc parses back,
     * so both writes and the read must keep the same pattern.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * These codes route results in onActivityResult. REQUEST_CAMERA is used only for the
     * permission request. HELP, HTML, CARD_GOOD and PRINT_OPTIONS have no branch of their own, so
     * their results fall through to the scanner parser at the end.
     */
    final int REQUEST_CODE_SEL_KL = 10;        // Выбор клиента
    final int REQUEST_CODE_HELP = 20;        // Help
    final int REQUEST_CODE_SEL_TOV = 30;     // Выбор товара
    final int REQUEST_CODE_EDIT_TOV = 40;    // Выбор количества
    final int REQUEST_CODE_HTML = 50;        // Report
    final int REQUEST_CODE_CARD_GOOD = 60;   // Card good
    final int REQUEST_CAMERA = 70;           // Сканирование
    final int REQUEST_CODE_PRINT_OPTIONS = 80; // Опции к печати. Показывать или нет.
    final int REQUEST_CODE_EXCEL = 90;       // Load from Excel

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prh_doc);

        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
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
        ImageButton butExcel = findViewById(R.id.butExcel);

        butKl.setOnClickListener(listKl);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        butAddBarCode.setOnClickListener(listAddBarCode);
        butExcel.setOnClickListener(listExcel);

        Button butPrint = findViewById(R.id.butPrint);
        butPrint.setOnClickListener(listPrint);

        Button butMoney = findViewById(R.id.butMoney);
        butMoney.setOnClickListener(listMoney);

        editPrim = findViewById(R.id.editPrim);
        labInfoDoc = findViewById(R.id.labInfoDoc);
        listItems = findViewById(R.id.listItems);
        // Registered for long presses here. View-only mode removes the registration again below.
        registerForContextMenu(listItems);

        // The database stays open for the activity's life, so later handlers can query it without
        // reopening.
        myDBHelper = new DBHelper(this, comMod.getVerDB());
        myDB = myDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        // A missing modeInd extra defaults to 1, so such a launch opens the document read-only; a
        // missing SelID gives -1, a new document.
        selMode = intent.getLongExtra("modeInd", 1);
        selID = intent.getLongExtra("SelID", -1);

        // In read-only mode, print, the print options and payment stay available.
        if (selMode == 1) {
            // Это только просмотр. Все сделаем недоступным
            butYes.setEnabled(false);
            butKl.setEnabled(false);
            butDocDat.setEnabled(false);
            editPrim.setEnabled(false);
            butAdd.setEnabled(false);
            butAddBarCode.setEnabled(false);
            butExcel.setEnabled(false);
            // Without the registration, a long press shows no edit, delete or add menu.
            unregisterForContextMenu(listItems);
        }

        // Tapping an item opens the item editor only in edit mode.
        if (selMode != 1) {
            listItems.setOnItemClickListener(myItemClickListener);
        }

        // Must run after selMode and selID are read, since both videoDoc and loadItems query by
        // selID.
        videoDoc();

        loadItems();

        listItems.requestFocus();
    } // onCreate


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes myDB.
        myDBHelper.close();
    }

    /**
     * Loads the header for selID into docD, codeKl and prim, then looks up the client's name in
     * klients and fills the widgets. When no header row exists, for example with selID -1, it uses
     * today's date, client 1 and an empty note.
     */
    public void videoDoc() {
        String Where = "(id = ?)";
        String[] WhereArgs = {selID.toString()};
        Cursor curZ = myDB.query("prh_z", null, Where, WhereArgs, null, null, null);
        if (curZ.moveToFirst()) {
            try {
                // The stored text must match yyyy-MM-dd. Any other form throws ParseException, and
                // the date falls back to now.
                docD.setTime(dbDF.parse(curZ.getString(curZ.getColumnIndexOrThrow("docdate"))));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());
            }
            codeKl = curZ.getLong(curZ.getColumnIndexOrThrow("id_klients"));
            prim = curZ.getString(curZ.getColumnIndexOrThrow("prim"));
        } else {
            docD.setTime(Calendar.getInstance().getTime());
            codeKl = 1L;
            prim = "";
        }
        curZ.close();
        Where = "(id = ?)";
        String[] WhereArgs1 = {codeKl.toString()};
        Cursor curNameKl = myDB.query("klients", null, Where, WhereArgs1, null, null, null);
        if (curNameKl.moveToFirst()) {
            nameKl = curNameKl.getString(curNameKl.getColumnIndexOrThrow("name"));
        } else {
            // An unknown client id leaves the name empty but keeps the id.
            nameKl = "";
        }
        curNameKl.close();

        if (codeKl == 1) {
            butKl.setText(getString(R.string.stLab43));
        } else {
            butKl.setText(getString(R.string.stLab26) + ": " + nameKl);
        }

        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);
    }

    /**
     * Inserts a header from the current fields, always with store 1, and keeps the new row id in
     * selID. prim is whatever was last loaded or saved, because the text in editPrim is read only
     * by saveDoc. SQLiteDatabase.insert returns -1 on failure, which leaves selID at -1, so the
     * next call tries to insert again.
     */
    private void addNewDoc() {
        ContentValues cv = new ContentValues();
        cv.put("docdate", dbDF.format(docD.getTime()));
        cv.put("id_klients", codeKl);
        cv.put("id_stores", 1);
        cv.put("prim", prim);
        selID = myDB.insert("prh_z", null, cv);
    }

    /**
     * Overwrites every header column of row selID with the in-memory values.
     */
    private void saveOldDoc() {
        ContentValues cv = new ContentValues();
        cv.put("docdate", dbDF.format(docD.getTime()));
        cv.put("id_klients", codeKl);
        cv.put("id_stores", 1);
        cv.put("prim", prim);
        String Where = "(id = ?)";
        String[] WhereArgs = {selID.toString()};
        myDB.update("prh_z", cv, Where, WhereArgs);
    }

    /**
     * Returns false with the stMes04 toast when no client is set; the caller listYes then adds its
     * own stMes02 toast. Otherwise it reads the trimmed note, inserts or updates the header, and
     * turns any exception into false.
     */
    private Boolean saveDoc() {
        Boolean bRet = false;
        if (codeKl == 0) {
            Toast.makeText(DocPrh.this, getString(R.string.stMes04), Toast.LENGTH_LONG).show();
            return bRet;
        }
        prim = editPrim.getText().toString().trim();
        try {
            if (selID == -1) {
                addNewDoc();
            } else {
                saveOldDoc();
            }
            bRet = true;
        } catch (Exception e) {
        }
        return bRet;
    }

    /**
     * Returns the items of header selID joined to their goods, sorted by upname with localized
     * collation, or null when the database is closed. t._id is selected because
     * SimpleCursorAdapter needs a column named _id; zsum is computed in SQL as kol * zcen for each
     * row.
     */
    private Cursor getItems() {
        Cursor retCur = null;
        if (myDB.isOpen()) {
            String[] WhereArgs = {selID.toString()};

            String[] ColumnAll = new String[]{
                    "t.[_id]",
                    "t.[id]",
                    "t.[id_z]",
                    "t.[id_goods]",
                    "t.[kol]",
                    "t.[zcen]",
                    "g.[name]",
                    "g.[upname]",
                    "g.[pack]", // Вес упаковки
                    "g.[barcode]",
                    "(t.[kol] * t.[zcen]) AS zsum", // Сумма
            };
            retCur = myDB.query("prh_tl t, goods g",
                    ColumnAll,
                    "(t.[id_z] = ?)" +
                            "AND(t.[id_goods] = g.[id])",
                    WhereArgs,
                    null, null,
                    "upname COLLATE LOCALIZED ASC");
        }
        return retCur;
    }

    /**
     * Swaps in a fresh cursor, rebinds the adapter and recomputes three figures: item count, total
     * quantity and total sum. For example, rows (kol 2, zcen 10.5) and (kol 3, zcen 4) give count
     * 2, quantity 5 and sum 21 + 12 = 33.
     */
    private void loadItems() {
        Cursor oldItems = curItems;
        curItems = getItems();
        String[] headers = new String[]{
                "name",
                "kol",
                "zcen",
                "zsum"
        };
        adpItems = new SimpleCursorAdapter(this, R.layout.doc_tl_row_1, curItems, headers,
                new int[]{R.id.textName, R.id.textKol, R.id.textCen1, R.id.textSum1});
        listItems.setAdapter(adpItems);
        // The old cursor is closed only after the list holds the new adapter, so the list is never
        // bound to a closed cursor.
        if (oldItems != null) oldItems.close();
        adpItems.setViewBinder(new InfoBinder());
        itSum = 0.0;
        // With a null cursor the label shows zero items and zero totals.
        Integer kolN = 0;
        Double KolDtl = 0.0;

        if (curItems != null) {
            kolN = curItems.getCount();
            for (int i = 0; i < curItems.getCount(); i++) {
                curItems.moveToPosition(i);
                Double dKolDtl = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
                Double iZcen = curItems.getDouble(curItems.getColumnIndexOrThrow("zcen"));
                itSum = itSum + dKolDtl * iZcen;
                KolDtl = KolDtl + dKolDtl;
            }
        }
        labInfoDoc.setText(
                getString(R.string.stLab01) + " " + kolN + "\n" +
                        getString(R.string.stLab02) + " " + ComMod.fCount.format(KolDtl) + "\n" +
                        getString(R.string.stLab03) + " " + ComMod.fSum.format(itSum));
    }

    /**
     * Deletes one prh_tl row unless myDBHelper.ostKol for that good and price, minus the row's
     * kol, is below zero. For example, 3 - 5 = -2 keeps the row and shows the good's name with
     * stMes01. If the row is not found, the delete still runs and matches nothing. The list is
     * reloaded in every case.
     */
    private void runDel(Long selRow) {
        if (myDB.isOpen()) {
            String[] WhereArgs = {selRow.toString()};
            Boolean flProblem = false;
            String Where = "(id = ?)";
            Cursor curDoc = myDB.query("prh_tl", null, Where, WhereArgs, null, null, null);
            if (curDoc.moveToFirst()) {
                Double dK = curDoc.getDouble(curDoc.getColumnIndexOrThrow("kol"));
                Double dCen = curDoc.getDouble(curDoc.getColumnIndexOrThrow("zcen"));
                Long idGoods = curDoc.getLong(curDoc.getColumnIndexOrThrow("id_goods"));
                if (myDBHelper.ostKol(idGoods, dCen) - dK < 0) {
                    flProblem = true;
                    Toast.makeText(DocPrh.this,
                            myDBHelper.nameGood(idGoods) + "\n" + getString(R.string.stMes01),
                            Toast.LENGTH_LONG).show();
                }
            }
            if (!flProblem) {
                myDB.delete("prh_tl", "(id = ?)",
                        new String[]{selRow.toString()});
            }
        }
        loadItems();
    }

    /**
     * Only RESULT_OK results are handled here. A cancelled picker or editor goes to the superclass
     * and changes nothing on this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        if (resultCode == RESULT_OK) { // Обрабатываем результаты
            if (requestCode == REQUEST_CODE_SEL_KL) {        // Выбор клиента
                // A missing selKlCode extra gives 0, which saveDoc later rejects.
                codeKl = data.getLongExtra("selKlCode", 0);
                nameKl = data.getStringExtra("selKlName");
                butKl.setText(getString(R.string.stLab26) + ": " + nameKl);
            } else if (requestCode == REQUEST_CODE_SEL_TOV) { // Выбор товара
                // The header is inserted first so the new item has a real id_z.
                if (selID == -1) {
                    addNewDoc();
                }
                Long idCod = data.getLongExtra("selTovCode", 0);
                ContentValues cv = new ContentValues();
                cv.put("id_z", selID);
                cv.put("id_goods", idCod);
                // The item is stored at once with kol 0 and the last known price, then the editor
                // opens on that row; the row already exists before the editor opens.
                cv.put("kol", 0);
                cv.put("zcen", getLastZCen(idCod));
                long selRowN = myDB.insert("prh_tl", null, cv);
                intent = new Intent().setClass(DocPrh.this, DocPrhItems.class);
                intent.putExtra("SelID", selRowN);
                startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
            } else if (requestCode == REQUEST_CODE_EDIT_TOV) {
                loadItems();
            } else if (requestCode == REQUEST_CODE_EXCEL) {
                if (data != null) {
                    uriExcel = data.getData();
                    // Keeps read access to the picked document beyond this result.
                    getContentResolver().takePersistableUriPermission(uriExcel, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.i("Excel Uri: ", uriExcel.toString());
                    Log.i("Excel Uri: ", uriExcel.getEncodedPath());
                    // The check is on the URI text. A URI ending in "book.xlsx" fails, because it
                    // ends in "xlsx", and shows stLab51.
                    if (uriExcel.toString().endsWith(".xls")) {
                        loadFromExcel(uriExcel);
                    } else {
                        Toast.makeText(DocPrh.this,
                                getString(R.string.stLab51),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // All remaining request codes reach the scanner parser; a null result means the
                // code was not a scan and nothing happens.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanningResult != null) {
                    String scanContent = scanningResult.getContents();
                    if (scanContent != null) {
                        Toast toast = Toast.makeText(DocPrh.this,
                                "Ok " + "\n" + scanContent, Toast.LENGTH_LONG);
                        toast.show();
                        // The scanned text is used as a barcode to find the good.
                        insertTovByBarCode(scanContent);
                    } else {
                        Toast toast = Toast.makeText(DocPrh.this,
                                "Error", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Makes sure a header exists, then looks the barcode up in goods. With exactly one match it
     * adds the item at kol 0 and opens the editor. With several matches it opens the goods picker
     * filtered by the barcode, and the picker's result adds the item through the SEL_TOV branch.
     * With no match, nothing is added and no message is shown, but a header may already have been
     * inserted.
     */
    private void insertTovByBarCode(String sBarCode) {
        if (selID == -1) {
            addNewDoc();
        }
        Long goodID = 0L;
        String sOrder = "upname COLLATE LOCALIZED ASC";
        String Where = "(barcode = ?)";
        String[] WhereArgs = {sBarCode};
        if (myDB.isOpen()) {
            Cursor curGoods = myDB.query("goods", null, Where, WhereArgs, null, null, sOrder);
            if (curGoods != null) {
                if (curGoods.getCount() == 1) {
                    curGoods.moveToFirst();
                    goodID = curGoods.getLong(curGoods.getColumnIndexOrThrow("id"));

                    ContentValues cv = new ContentValues();
                    cv.put("id_z", selID);
                    cv.put("id_goods", goodID);
                    cv.put("kol", 0);
                    cv.put("zcen", getLastZCen(goodID));
                    long selRowN = myDB.insert("prh_tl", null, cv);
                    Intent intentN = new Intent().setClass(DocPrh.this, DocPrhItems.class);
                    intentN.putExtra("SelID", selRowN);
                    startActivityForResult(intentN, REQUEST_CODE_EDIT_TOV);
                }
                if (curGoods.getCount() > 1) {
                    Intent intentN = new Intent().setClass(DocPrh.this, Goods.class);
                    intentN.putExtra("selBarCode", sBarCode);
                    startActivityForResult(intentN, REQUEST_CODE_SEL_TOV);
                }
            }
        }
    }

    /**
     * Returns the price of the newest prh_tl row for the good, meaning the highest id in any
     * document, or 0.0 when the good has no rows yet. Callers compute it before inserting their
     * own row, so the new row is never its own source.
     */
    private Double getLastZCen(Long idG) {
        Double zCen = 0.0;
        if (myDB.isOpen()) {
            String sOrder = "id DESC";
            String Where = "id_goods = ?";
            String[] WhereArgs = {idG.toString()};
            String[] Columns = new String[]{"zcen"};
            Cursor curGoods = myDB.query("prh_tl", Columns, Where, WhereArgs, null, null, sOrder, "1");
            if (curGoods != null) {
                if (curGoods.moveToFirst()) {
                    zCen = curGoods.getDouble(curGoods.getColumnIndexOrThrow("zcen"));
                }
            }
        }
        return zCen;
    }

    /**
     * Writes the items as an HTML table to prh_doc.html in the reports folder, overwriting the
     * previous file, then opens HtmlRep on it. Five flags from the options preferences show or
     * hide the pack, quantity, price, sum and barcode columns; all default to shown except
     * barcode. The header row, data rows and totals row test the same flags in the same order, so
     * the cells stay aligned.
     */
    private void printDoc2() {
        try {
            SharedPreferences prefPrint = getSharedPreferences("options", MODE_PRIVATE);
            Boolean prPack = prefPrint.getBoolean("prh_print_1", true);
            Boolean prKol = prefPrint.getBoolean("prh_print_2", true);
            Boolean prZcen = prefPrint.getBoolean("prh_print_3", true);
            Boolean prZsum = prefPrint.getBoolean("prh_print_4", true);
            Boolean prBarcode = prefPrint.getBoolean("prh_print_5", false);

            Cursor curRep = getItems();

            String fName = ComMod.getDirReports() + "/prh_doc.html";

            Double rK = 0.0;
            Double rSum = 0.0;
            Double rKe = 0.0;

            FileWriter outHtml = new FileWriter(fName);
            outHtml.write("<!DOCTYPE html>");
            outHtml.write("<html>");
            outHtml.write("<head><meta charset=\"utf-8\"></head>");
            outHtml.write("<body>");
            outHtml.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");

            // An unsaved document, with selID -1, prints with no number.
            if (selID > 0) {
                outHtml.write("<p>" + getString(R.string.stLabRep44) + " № " + selID.toString() + "<br/>");
            } else {
                outHtml.write("<p>" + getString(R.string.stLabRep44) + " № " + "<br/>");
            }

            // Client and date come from the in-memory fields, so unsaved header edits also appear
            // in the report.
            outHtml.write(getString(R.string.stLab26) + ": " + nameKl + "<br/>");
            outHtml.write(getString(R.string.stLabRep04) + ": " + localDF.format(docD.getTime()));
            outHtml.write("</p>");

            outHtml.write("<thead>");
            outHtml.write("<tr>");
            outHtml.write("<td><b>№</b></td>");
            if (prBarcode) {
                outHtml.write("<td><b>" + getString(R.string.stLabBarCode) + "</b></td>");
            }
            outHtml.write("<td><b>" + getString(R.string.stLabRep28) + "</b></td>");
            if (prPack) {
                outHtml.write("<td><b>" + getString(R.string.stLabRep14) + "</b></td>");
            }
            if (prKol) {
                outHtml.write("<td><b>" + getString(R.string.stLabRep13) + "</b></td>");
            }
            if (prZcen) {
                outHtml.write("<td><b>" + getString(R.string.stLabRep15) + "</b></td>");
            }
            if (prZsum) {
                outHtml.write("<td><b>" + getString(R.string.stLabRep16) + "</b></td>");
            }
            outHtml.write("</tr>");
            outHtml.write("</thead>");
            if (curRep != null) {
                for (int i = 0; i < curRep.getCount(); i++) {
                    curRep.moveToPosition(i);
                    String dName = curRep.getString(curRep.getColumnIndexOrThrow("name"));
                    String kBarCod = curRep.getString(curRep.getColumnIndexOrThrow("barcode"));
                    Double dK = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
                    Double kP = curRep.getDouble(curRep.getColumnIndexOrThrow("pack"));
                    Double kZcen = curRep.getDouble(curRep.getColumnIndexOrThrow("zcen"));
                    Double kZsum = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
                    // A pack of 0 counts as 1 to avoid dividing by zero. The pack column shows kol
                    // / pack: kol 12 with pack 6 prints 2, and rKe sums these values.
                    if (kP.equals(0.0)) {
                        kP = 1.0;
                    }
                    rK = rK + dK;
                    rKe = rKe + (dK / kP);
                    rSum = rSum + kZsum;

                    outHtml.write("<tr align=\"right\">");
                    outHtml.write("<td align=\"left\" width=\"10%\">" + ComMod.fCount.format(i + 1) + "</td>");
                    if (prBarcode) {
                        outHtml.write("<td align=\"left\" width=\"10%\">" + kBarCod + "</td>");
                    }
                    outHtml.write("<td align=\"left\">" + dName + "</td>");
                    if (prPack) {
                        outHtml.write("<td width=\"10%\">" + ComMod.fCount.format(dK / kP) + "</td>");
                    }
                    if (prKol) {
                        outHtml.write("<td width=\"10%\">" + ComMod.fCount.format(dK) + "</td>");
                    }
                    if (prZcen) {
                        outHtml.write("<td width=\"10%\">" + ComMod.fSum.format(kZcen) + "</td>");
                    }
                    if (prZsum) {
                        outHtml.write("<td width=\"10%\">" + ComMod.fSum.format(kZsum) + "</td>");
                    }
                    outHtml.write("</tr>");
                }
                curRep.close();
            }

            // The totals row leaves the number, barcode and price cells empty and fills the pack,
            // quantity and sum totals under their flags.
            outHtml.write("<tr align=\"right\">");
            outHtml.write("<td width=\"10%\">" + "</td>");
            if (prBarcode) {
                outHtml.write("<td width=\"10%\">" + "</td>");
            }
            outHtml.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + "</b></td>");
            if (prPack) {
                outHtml.write("<td width=\"10%\"><b>" + ComMod.fCount.format(rKe) + "</b></td>");
            }
            if (prKol) {
                outHtml.write("<td width=\"10%\"><b>" + ComMod.fCount.format(rK) + "</b></td>");
            }
            if (prZcen) {
                outHtml.write("<td width=\"10%\">" + "</td>");
            }
            if (prZsum) {
                outHtml.write("<td width=\"10%\"><b>" + ComMod.fSum.format(rSum) + "</b></td>");
            }
            outHtml.write("</tr>");
            outHtml.write("</table>");
            outHtml.write("</body>");
            outHtml.write("</html>");
            outHtml.flush();
            outHtml.close();

            Intent intent = new Intent().setClass(DocPrh.this, HtmlRep.class);
            intent.putExtra("repFile", fName);
            // The report's user file name carries the header id, for example DocIn-1 for a
            // document not yet saved.
            intent.putExtra("repFileUserName", "DocIn" + selID.toString());
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the header and returns RESULT_OK; if saving fails, the screen stays open.
     */
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            if (saveDoc()) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(DocPrh.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }
    };

    private final View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            // The header is not saved here. Items added or deleted earlier are already in the
            // database.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), HelpInfo.class);
            // Help topic 5 is requested from HelpInfo.
            intent.putExtra("codeHelp", 5);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listPrintOptions = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), PrintOptions.class);
            // PrintOptions is opened with document code 1; its choices are read back from the
            // options preferences when printing.
            intent.putExtra("codeDoc", 1);
            startActivityForResult(intent, REQUEST_CODE_PRINT_OPTIONS);
        }
    };

    private final View.OnClickListener listMoney = new View.OnClickListener() {
        public void onClick(View v) {
            // Saving first makes sure a new document has a header; a read-only document is not
            // saved. The total passed is itSum from the last loadItems.
            if (selMode == 1 || saveDoc()) {
                Intent intent = new Intent()
                        .setClass(getApplicationContext(), DocPay.class);
                intent.putExtra("SelID", -1L);
                intent.putExtra("modeInd", 0L);
                intent.putExtra("selKlCodeP", codeKl);
                intent.putExtra("selKlNameP", nameKl);
                intent.putExtra("sum", itSum);
                startActivity(intent);
            }
        }
    };

    private final View.OnClickListener listExcel = new View.OnClickListener() {
        public void onClick(View v) {
            // Asks for confirmation before opening the file picker. setCancelable(false) means
            // only the two buttons close the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(DocPrh.this);

            builder.setTitle(getString(R.string.stLab49));
            builder.setMessage(getString(R.string.stLab52) + "\n" + getString(R.string.stMes09));

            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.stMes10),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            selExcel();
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getString(R.string.stMes11),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    };

    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View v) {
            showDocDat();
        }
    };

    private final View.OnClickListener listKl = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(DocPrh.this, Klients.class);
            // Opens the client list with accountType 1 and flagAll false; the choice comes back
            // under REQUEST_CODE_SEL_KL.
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(DocPrh.this, Goods.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    };

    private final View.OnClickListener listAddBarCode = new View.OnClickListener() {
        public void onClick(View v) {
            runScan();
        }
    };

    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View v) {
            printDoc2();
        }
    };

    /**
     * Reads the prh_tl id column, not _id, of the tapped row and opens that item in the editor.
     */
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long selRow;
            curItems.moveToPosition(position);
            selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
            if (selRow != null) {
                Intent intent = new Intent()
                        .setClass(DocPrh.this, DocPrhItems.class);
                intent.putExtra("SelID", selRow);
                startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
            }
        }
    };

    /**
     * Opens a date picker set to docD. Choosing a date changes docD and the button text only; the
     * header row gets the new date on the next saveDoc. Calendar and DatePicker both count months
     * from 0, so the month passes through unchanged.
     */
    private void showDocDat() {
        DatePickerDialog.OnDateSetListener mdListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, month);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(localDF.format(docD.getTime()));
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(DocPrh.this, mdListener, docD.get(Calendar.YEAR), docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab04));
        dialog.show();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.doc_items_menu, menu);
        // The cast holds because only the ListView is registered for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosItems = info.position;
    }

    /**
     * Acts on the row at selPosItems. card_goods opens the good itself, passing the goods id as an
     * int, unlike the Long ids sent to DocPrhItems. doc_del and doc_edit use the prh_tl id.
     * doc_new opens the goods picker, the same as the add button. Unknown items go to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Long selRow;
        boolean bRet = true;
        switch (item.getItemId()) {
            case R.id.card_goods:
                curItems.moveToPosition(selPosItems);
                selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id_goods"));
                Log.i("Goods ", selRow.toString());
                if (selRow != null) {
                    intent = new Intent()
                            .setClass(DocPrh.this, EditGood.class);
                    intent.putExtra("SelID", selRow.intValue());
                    startActivityForResult(intent, REQUEST_CODE_CARD_GOOD);
                }
                break;
            case R.id.doc_del:
                curItems.moveToPosition(selPosItems);
                selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
                if (selRow != null) {
                    runDel(selRow);
                }
                break;
            case R.id.doc_edit:
                curItems.moveToPosition(selPosItems);
                selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
                if (selRow != null) {
                    intent = new Intent()
                            .setClass(DocPrh.this, DocPrhItems.class);
                    intent.putExtra("SelID", selRow);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                }
                break;
            case R.id.doc_new:
                intent = new Intent()
                        .setClass(DocPrh.this, Goods.class);
                startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                break;
            default:
                bRet = super.onContextItemSelected(item);
        }
        return bRet;
    }

    /**
     * Without camera permission, this call only requests it, and the scan starts on a later call
     * once the permission is granted. With permission, it starts the ZXing scan for all code
     * types; the result returns through onActivityResult.
     */
    protected void runScan() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA);
            } else {
                IntentIntegrator integrator = new IntentIntegrator(this);
                // Scan window size, how long the result stays on screen, and the prompt text.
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

    protected void selExcel() {
        uriExcel = null;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        startActivityForResult(intent, REQUEST_CODE_EXCEL);
    }

    /**
     * Reads the first sheet row by row into GoodRec values. Column A gives the code as formatted
     * text, B the name (string cells only), C the quantity and D the price (numeric cells only),
     * and F the barcode; other columns are only logged. The logs use uriExcel, which is the same
     * object as uri when the call comes from onActivityResult.
     */
    protected void loadFromExcel(Uri uri) {
        ArrayList<GoodRec> listTov = new ArrayList<>();
        try {
            Log.i("Excel Uri: ", uriExcel.toString());
            Log.i("Excel Uri: ", uriExcel.getEncodedPath());
            Log.i("Excel ", "Start 1");
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                Log.i("Excel Error 1 ", e.toString());
            }
            Log.i("Excel ", "Start 2");
            if (in != null) {
                Workbook workbook = WorkbookFactory.create(in);
                Log.i("Excel ", "Start 3");

                DataFormatter formatter = new DataFormatter();
                for (Row row : workbook.getSheetAt(0)) {
                    GoodRec rec = new GoodRec();
                    for (Cell cell : row) {
                        CellReference cellRef = new CellReference(row.getRowNum(), cell.getColumnIndex());
                        Log.i("Excel ", cellRef.formatAsString());
                        // get the text that appears in the cell by getting the cell value and applying any data formats (Date, 0.00, 1.23e9, $1.23, etc)
                        String text = formatter.formatCellValue(cell);
                        Log.i("Excel ", text);
                        try {
                            switch (cell.getColumnIndex()) {
                                case 0:
                                    // The formatted value is used so a numeric code keeps the text
                                    // shown in the sheet.
                                    rec.code = formatter.formatCellValue(cell).trim();
                                    Log.i("Excel A ", " *** " + rec.code);
                                    break;
                                case 1:
                                    if (cell.getCellType() == CellType.STRING) {
                                        rec.name = cell.getStringCellValue().trim();
                                    }
                                    break;
                                case 2:
                                    if (cell.getCellType() == CellType.NUMERIC) {
                                        rec.ost_kol = cell.getNumericCellValue();
                                    }
                                    break;
                                case 3:
                                    if (cell.getCellType() == CellType.NUMERIC) {
                                        rec.zcen = cell.getNumericCellValue();
                                    }
                                    break;
                                case 5:
                                    rec.barcode = formatter.formatCellValue(cell).trim();
                                    break;
                                default:
                                    Log.i("Excel ", Integer.toString(cell.getColumnIndex()));
                            }
                        } catch (Exception e) {
                            Log.i("Excel Error 3 ", e.toString());
                        }
                    }
                    // Only rows with a name and a quantity above zero are kept; a row with
                    // quantity 0 or -2 is dropped.
                    if (!rec.name.equalsIgnoreCase("") && rec.ost_kol.compareTo(0.0) > 0) {
                        listTov.add(rec);
                    }
                }
            }
        } catch (IOException e) {
            Log.i("Excel Error 2 ", e.toString());
        }
        // The user confirms the number of rows found before runLoad writes anything.
        if (listTov.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DocPrh.this);

            builder.setTitle(getString(R.string.stLab49));
            builder.setMessage(getString(R.string.stLab50) + " " + listTov.size() + "\n" + getString(R.string.stMes09));

            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.stMes10),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            runLoad(listTov);
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getString(R.string.stMes11),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Loads every goods row with flag_del 0 into memory, makes sure a header exists, then adds one
     * prh_tl row for each sheet row. A good is matched case-insensitively by code first, then by
     * barcode, then by name, taking the first hit, so a matching code wins even when the name
     * differs. An unmatched row creates a new good with pack 1 before its item is inserted.
     */
    private void runLoad(ArrayList<GoodRec> listTov) {
        if (myDB.isOpen()) {
            ArrayList<OstRec> listGoods = new ArrayList<>();

            Log.i("Excel Error 51 ", "1");

            Cursor curGoods = myDB.query("goods",
                    null,
                    null, // Условия
                    null, // Аргументы
                    null,
                    null,
                    null);

            Log.i("Excel Error 52 ", Integer.toString(curGoods.getCount()));

            for (int i = 0; i < curGoods.getCount(); i++) {
                curGoods.moveToPosition(i);
                if (curGoods.getInt(curGoods.getColumnIndexOrThrow("flag_del")) == 0) {
                    OstRec ostRec = new OstRec();
                    ostRec.id_goods = curGoods.getInt(curGoods.getColumnIndexOrThrow("id"));
                    ostRec.name = curGoods.getString(curGoods.getColumnIndexOrThrow("name"));
                    ostRec.pack = curGoods.getDouble(curGoods.getColumnIndexOrThrow("pack"));
                    ostRec.pCen = curGoods.getDouble(curGoods.getColumnIndexOrThrow("pcen"));
                    ostRec.barcode = curGoods.getString(curGoods.getColumnIndexOrThrow("barcode"));
                    ostRec.code = curGoods.getString(curGoods.getColumnIndexOrThrow("code"));
                    listGoods.add(ostRec);
                }
            }

            if (selID == -1) {
                addNewDoc();
            }
            for (GoodRec rec : listTov) {
                Integer idG = 0;
                if (!rec.code.equalsIgnoreCase("")) {
                    for(OstRec kod : listGoods) {
                        if(kod.code.equalsIgnoreCase(rec.code)) {
                            idG = kod.id_goods;
                            break;
                        }
                    }
                }
                if (!rec.barcode.equalsIgnoreCase("") && idG.equals(0)) {
                    for(OstRec kod : listGoods) {
                        if(kod.barcode.equalsIgnoreCase(rec.barcode)) {
                            idG = kod.id_goods;
                            break;
                        }
                    }
                }
                if (!rec.name.equalsIgnoreCase("") && idG.equals(0)) {
                    for(OstRec kod : listGoods) {
                        if(kod.name.equalsIgnoreCase(rec.name)) {
                            idG = kod.id_goods;
                            break;
                        }
                    }
                }
                Log.i("Excel Add ", idG.toString() + " * " + rec.name + " * " + rec.code + " * " + rec.barcode);
                if (idG.equals(0)) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", rec.name);
                    // upname is stored in upper case because item and goods lists here sort by
                    // upname.
                    cv.put("upname", rec.name.toUpperCase());
                    cv.put("pcen", rec.pcen);
                    cv.put("pack", "1");
                    cv.put("code", rec.code);
                    cv.put("prim", "");
                    cv.put("barcode", rec.barcode);
                    Long idCod = myDB.insert("goods", null, cv);
                    // The new good joins the match list, so a later row for it adds no second good.
                    OstRec ostRec = new OstRec();
                    ostRec.id_goods = idCod.intValue();
                    ostRec.name = rec.name;
                    ostRec.barcode = rec.barcode;
                    ostRec.code = rec.code;
                    listGoods.add(ostRec);

                    ContentValues cv2 = new ContentValues();
                    cv2.put("id_z", selID);
                    cv2.put("id_goods", idCod);
                    cv2.put("kol", rec.ost_kol);
                    cv2.put("zcen", rec.zcen);
                    myDB.insert("prh_tl", null, cv2);
                } else {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("id_z", selID);
                    cv2.put("id_goods", idG);
                    // A matched good gets the sheet's quantity and price, not the last price used.
                    cv2.put("kol", rec.ost_kol);
                    cv2.put("zcen", rec.zcen);
                    myDB.insert("prh_tl", null, cv2);
                }
            }
            // Reloads the list once, after all rows are inserted.
            loadItems();
        }
    }

    /**
     * Formats the price and sum with ComMod.fSum and the quantity with ComMod.fCount. Returning
     * false for the name view lets the adapter bind that text itself.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.textCen1) {
                TextView text = (TextView) view;
                // Each branch reads its own column by name, whatever columnIndex the adapter
                // passes.
                Double dT = cursor.getDouble(cursor.getColumnIndexOrThrow("zcen"));
                text.setText(ComMod.fSum.format(dT));
                return true;
            } else if (view.getId() == R.id.textSum1) {
                TextView text = (TextView) view;
                Double dT = cursor.getDouble(cursor.getColumnIndexOrThrow("zsum"));
                text.setText(ComMod.fSum.format(dT));
                return true;
            } else if (view.getId() == R.id.textKol) {
                TextView text = (TextView) view;
                Double dT = cursor.getDouble(cursor.getColumnIndexOrThrow("kol"));
                text.setText(ComMod.fCount.format(dT));
                return true;
            }
            return false;
        }
    }

}
