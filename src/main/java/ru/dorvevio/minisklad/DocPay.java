/*
 * Shows and edits one row of the money table: a dated payment between two klients, with a sum and
 * a note. onCreate reads the mode, row id and default klients from the launching intent, opens a
 * writable database, and videoDoc fills the fields either from the row whose id equals SelID or
 * from those defaults. The klient buttons start Klients for a result that onActivityResult writes
 * into klient_i or klient_p, and the date button edits docD through a picker. The Yes button runs
 * saveDoc, which inserts when selID is -1 and updates otherwise, then finishes with RESULT_OK.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DocPay extends AppCompatActivity  {

    private Button butDocDat;
    private Button but_kl_i;
    private Button but_kl_p;
    private EditText editSum;
    private EditText editPrim;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private final ComMod comMod =new ComMod();

    /**
     * Document date shared by videoDoc, the date picker callback and both save methods; only its
     * year, month and day are ever set explicitly.
     */
    private final Calendar docD = Calendar.getInstance();
    private Long defKlCode =(long) 1;
    private Long defKlCodeI =(long) 1;
    private Long defKlCodeP =(long) 1;
    private String defKlNameI ="";
    private String defKlNameP ="";

    /**
     * Chosen klient codes; saveDoc refuses to write unless both are greater than 1.
     */
    private Long klient_i =(long) 1;
    private Long klient_p =(long) 1;
    private String name_kl_i ="";
    private String name_kl_p ="";
    /**
     * Starts from the intent's "sum" extra and keeps it when no row is found, so a new document
     * can open with a preset amount.
     */
    private Double sumM=(double) 0;
    private String prim ="";

    /**
     * Mode 1 opens the document read-only; selID -1 marks a new document.
     */
    private Long selMode =(long) 1;
    private Long selID = (long)-1;

    /**
     * videoDF formats the date button text, dbDF the docdate text stored in and parsed from the
     * database.
     */
    private final SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * These codes tell onActivityResult which klient button the returned selection belongs to; the
     * help code gets no handling of its own.
     */
    final int REQUEST_CODE_SEL_KL_I=10;
    final int REQUEST_CODE_SEL_KL_P=15;
    final int REQUEST_CODE_HELP=20;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_doc);

        Button butYes= findViewById(R.id.butYes);
        Button butNo= findViewById(R.id.butNo);
        ImageButton butHelp= findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        but_kl_i = findViewById(R.id.but_kl_i);
        but_kl_p = findViewById(R.id.but_kl_p);
        butDocDat = findViewById(R.id.butDD);

        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);
        editSum = findViewById(R.id.editSum);
        editPrim = findViewById(R.id.editPrim);

        // Открываем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // Kept open for the whole activity; the helper is closed in onDestroy.
        MyDB = MyDBHelper.getWritableDatabase();
        // Определяем параметры из вызова
        Intent intentMyMain = getIntent();

        // Missing extras default to mode 1 (read-only) and SelID -1 (new document).
        selMode=intentMyMain.getLongExtra("modeInd",1);
        selID=intentMyMain.getLongExtra("SelID",-1);
        // selKlCode is the fallback for either side whose own default code is not greater than 1.
        defKlCode=intentMyMain.getLongExtra("selKlCode",0);
        defKlCodeI=intentMyMain.getLongExtra("selKlCodeI",0);
        defKlCodeP=intentMyMain.getLongExtra("selKlCodeP",0);
        defKlNameI=intentMyMain.getStringExtra("selKlNameI");
        defKlNameP=intentMyMain.getStringExtra("selKlNameP");
        sumM=intentMyMain.getDoubleExtra("sum",0);

        // Only mode 1 locks the form; Cancel and Help stay usable, so the user can still leave or
        // read help.
        if (selMode==1)  // заливка - блокируем данные
        {
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }
        // заливаем данные в поля редактирования
        videoDoc();
    }  // onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyDBHelper.close();
    }

    public void videoDoc()
    {
        // Besides the row's columns, two subqueries look up each klient's name by id; the row is
        // matched on its id column, not _id.
        Cursor cur = MyDB.query("money z ",
                new String[] {"z.[_id]","z.[id]","z.[docdate]","z.[id_klient_i]","z.[id_klient_p]","z.[prim]","z.[sum_m]",
                        "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                        "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p"},
                "(z.[id] = ?)", new String[] {selID.toString()}, null, null, null);

        if (cur.moveToFirst()) {
            try
            {
                // An unparsable stored date falls back to today instead of failing.
                docD.setTime(dbDF.parse(cur.getString(cur.getColumnIndexOrThrow("docdate"))));
            }
            catch (ParseException e) {docD.setTime(Calendar.getInstance().getTime());}
            klient_i=cur.getLong(cur.getColumnIndexOrThrow("id_klient_i"));
            klient_p=cur.getLong(cur.getColumnIndexOrThrow("id_klient_p"));

            name_kl_i=cur.getString(cur.getColumnIndexOrThrow("name_klient_i"));
            name_kl_p=cur.getString(cur.getColumnIndexOrThrow("name_klient_p"));

            sumM=cur.getDouble(cur.getColumnIndexOrThrow("sum_m"));
            prim=cur.getString(cur.getColumnIndexOrThrow("prim"));
        }
        else
        {
            // No matching row, e.g. selID -1: today's date and placeholder labels, then the intent
            // defaults. With selKlCodeI 5 the payer becomes 5 named by selKlNameI; with selKlCodeI
            // 0 it becomes selKlCode and keeps the placeholder label.
            docD.setTime(Calendar.getInstance().getTime());
            name_kl_i= getString(R.string.stLab41);
            name_kl_p= getString(R.string.stLab42);
            if (defKlCodeI>1)
            {
                klient_i = defKlCodeI;
                if (defKlNameI != null) name_kl_i = defKlNameI;
            }
            else klient_i = defKlCode;

            if (defKlCodeP>1)
            {
                klient_p = defKlCodeP;
                if (defKlNameP != null) name_kl_p = defKlNameP;
            }
            else klient_p = defKlCode;

            prim="";
        }
        cur.close();

        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);
        butDocDat.setText(videoDF.format(docD.getTime()));
        // A zero sum leaves the field empty rather than showing 0; otherwise the value is
        // formatted with ComMod.fInput and the cursor placed after the text.
        if (sumM.compareTo((double) 0)==0) editSum.setText("");
        else
        {
            editSum.setText(ComMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);
        videoDolg();
    }

    private void videoDolg()
    {

    }  // videoDolg

    private void addNewDoc (){
        //заносим данные из полей ввода в выбранную БД
        ContentValues cv = new ContentValues();

        // Same columns and formats as saveOldDoc, so a document reads back identically whether it
        // was inserted or updated.
        cv.put("docdate",dbDF.format(docD.getTime()));
        cv.put("id_klient_i", klient_i.toString());
        cv.put("id_klient_p", klient_p.toString());
        cv.put("sum_m", sumM);
        cv.put("prim", prim);
        // The row id returned by insert replaces the -1 marker in selID.
        selID=MyDB.insert("money", null, cv);
    } // addNewDoc

    private void saveOldDoc (){
        //обновляем данные
        ContentValues cv = new ContentValues();

        cv.put("docdate",dbDF.format(docD.getTime()));
        cv.put("id_klient_i", klient_i.toString());
        cv.put("id_klient_p", klient_p.toString());
        cv.put("sum_m", sumM);
        cv.put("prim", prim);
        // Updates by the id column, the same key videoDoc reads by.
        MyDB.update("money", cv, "(" + "id" + " = ?)", new String[] { selID.toString() } );
    } // saveOldDoc

    /**
     * Writes only when both klients are chosen, otherwise it shows stMes27 and returns false. The
     * note is trimmed; a blank sum becomes 0, and a comma decimal is accepted, so "12,5" is saved
     * as 12.5. Any exception while parsing or saving returns false.
     */
    private Boolean saveDoc()
    {
        Boolean result=false;
        // блокируем для проверки  результата
        if (klient_i>1)
        {
            if (klient_p>1)
            {
                prim = editPrim.getText().toString().trim();
                try
                {
                    if (editSum.getText().toString().trim().equalsIgnoreCase(""))
                        sumM = (double) 0;
                    else
                        sumM = Double.parseDouble(editSum.getText().toString().replace(",","."));

                    // Unboxed comparison: -1 means no row exists yet, so the document is inserted
                    // rather than updated.
                    if (selID == (long) -1) {
                        addNewDoc();
                    } else saveOldDoc();
                    return true;
                }
                catch (Exception e) {return result;}
            }
            else Toast.makeText(this, getString(R.string.stMes27), Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.stMes27), Toast.LENGTH_LONG).show();
        return result;
    }  // saveDoc


    /**
     * Only RESULT_OK replies for the two klient requests change state; a reply without selKlCode
     * gives code 0, which saveDoc then rejects.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK ) {
            if (reqCode==REQUEST_CODE_SEL_KL_I)
            {
                klient_i= data.getLongExtra("selKlCode",0);
                name_kl_i=data.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
                videoDolg();
            }
            if (reqCode==REQUEST_CODE_SEL_KL_P)
            {
                klient_p= data.getLongExtra("selKlCode",0);
                name_kl_p=data.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
                videoDolg();
            }
        }
        else super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Closes with RESULT_OK only after saveDoc succeeds; otherwise the form stays open with
     * stMes02, shown after stMes27 when a klient was missing.
     */
    private final OnClickListener listYes = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (saveDoc())
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Leaves without writing anything, reporting RESULT_CANCELED.
     */
    private final OnClickListener listNo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    /**
     * Opens HelpInfo with codeHelp 10; its reply has no effect here.
     */
    private final OnClickListener listHelp = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp",10);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final OnClickListener listDocDat = new OnClickListener() {
        @Override
        public void onClick(View v) {showDocDat();}
    };

    /**
     * Both klient buttons open the same Klients list with accountType 1; only the request code
     * differs.
     */
    private final OnClickListener list_kl_i = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            intent.putExtra("accountType",1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_I);
        }
    };

    private final OnClickListener list_kl_p = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            intent.putExtra("accountType",1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_P);
        }
    };

    /**
     * The picker opens on the current docD, and the callback's zero-based month matches
     * Calendar.MONTH, so no offset is needed.
     */
    private void showDocDat()
    {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };

        DatePickerDialog mDatePicker = new DatePickerDialog(this, myCallBack,
                docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setTitle("Дата документа");
        mDatePicker.show();
    }

}  // DocPay
