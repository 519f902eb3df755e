/*
 * Lists the receipt headers from prh_z whose docdate lies between two picked dates, optionally
 * narrowed by a search text, and opens DocPrh for a row. onCreate sets the period and opens the
 * database once. Every later change goes through loadListDoc: search text, either date, a return
 * from editing and a finished deletion. loadListDoc re-queries through getListDoc and binds a
 * fresh adapter. Row positions from a tap or the context menu are resolved against curListDoc, so
 * it must stay the cursor bound to the list. Deletion runs in two steps: a confirmation dialog,
 * then a stock check over the document's lines before the header row is removed.
 */
package ru.dorvevio.minisklad;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * List of receipts (prh_z) for a period, the receipt twin of ListNkl. Opens DocPrh for new,
 * edited or viewed documents and deletes a document when the stock allows it.
 */
public final class ListPrh extends AppCompatActivity {
    final private DateFormat localDF = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    // dbDF - форма хранения docdate в базе, localDF - только для показа
    final private   SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The period bounds start at midnight on the first of a month. The date pickers change only
     * year, month and day, so that midnight time is kept. In queries both bounds are formatted by
     * dbDF as yyyy-MM-dd text and compared with docdate as text, which orders the same way as the
     * dates. So a document dated exactly on endDat's day still passes the <= test.
     */
    final private Calendar beginDat = Calendar.getInstance();
    final private Calendar endDat = Calendar.getInstance();

    // константы запуска внешних форм
    final private ComMod comMod = new ComMod();
    /**
     * Only REQUEST_CODE_EDIT is matched in onActivityResult; the view and help codes just tell
     * those returns apart from an edit.
     */
    final int REQUEST_CODE_EDIT = 1;         // редактирование данных
    final int REQUEST_CODE_VIDEO = 2;         // режим просмотра
    final int REQUEST_CODE_HELP = 20;        // справка

    /**
     * The activity owns this helper and closes it in onDestroy; MyDB is taken from it once in
     * onCreate and used for every query and the delete.
     */
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    /**
     * Replaced by each loadListDoc; tap and context-menu handlers move it to the row position they
     * get.
     */
    private Cursor curListDoc;
    /**
     * Written by onCreateContextMenu and read later by onContextItemSelected, because the menu
     * item callback does not carry the row position itself.
     */
    private Integer selPosListDoc;
    /**
     * Set by the confirming runDel before the dialog opens and read by the dialog's positive
     * button and the deleting runDel, which run only after the user answers.
     */
    private Long delID = 0L;

    private ListView listDoc;
    private EditText edFind;
    private Button butBeginDat;
    private Button butEndDat;
    private SimpleCursorAdapter adpListDoc;

    /**
     * Each change of the search text re-runs the whole query at once, so every keystroke builds a
     * new cursor and adapter.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadListDoc();

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    private final View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 - новый документ, как пункт меню doc_new
            runEdit(-1L);
        }
    };
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };
    /**
     * HelpInfo picks its text by the codeHelp extra; 4 is the code this list sends.
     */
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(),HelpInfo.class);
            intent.putExtra("codeHelp",4);
            startActivityForResult(intent,REQUEST_CODE_HELP);
        }
    };
    // -------------------------- генерация событий -------------------
    private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        // position is the adapter row, which is the same as the cursor row because the adapter is
        // backed by curListDoc. The document number is read from the id column, not the _id the
        // adapter passes in.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long selID;
            // Получаем выбранный объект
            curListDoc.moveToPosition(position);
            selID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (selID!=null)        runEdit(selID);

        }
    };

    /**
     * The menu is shared by all rows; only the row position is recorded here for the item handler.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.list_doc_menu, menu);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // позиция строки для onContextItemSelected
        selPosListDoc=acmi.position;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
        Long selDocID;
        Calendar selDocDat=Calendar.getInstance();
        // doc_new ignores the row; the other items first move curListDoc to the recorded position
        // and read the document id from it.
        switch (item.getItemId()) {
            case R.id.doc_new:
                runEdit(-1L);
                return true;
            case R.id.doc_edit:
                curListDoc.moveToPosition(selPosListDoc);
                selDocID=curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                if (selDocID!=null)     runEdit(selDocID);
                return true;
            case R.id.doc_video:
                curListDoc.moveToPosition(selPosListDoc);
                selDocID=curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                if (selDocID!=null)     runVideo(selDocID);
                return true;
            // The document date is read here so that the confirmation can warn how old the
            // document is.
            case R.id.doc_del:
                curListDoc.moveToPosition(selPosListDoc);
                selDocID=curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                // нечитаемая дата - текущая, тогда предупреждения о давности нет
                try { selDocDat.setTime(dbDF.parse(curListDoc.getString(
                        curListDoc.getColumnIndexOrThrow("docdate"))));}
                catch (ParseException e) {  selDocDat.setTime(Calendar.getInstance().getTime()); }
                // Only the id and the date are passed on; runDel asks before anything is deleted.
                if (selDocID!=null)     runDel(selDocID,selDocDat);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // ---------------------- Программные функции --------------------------
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor,
                                    int columnIndex) {
            if (view.getId() == R.id.textName) {
                String sInfo, iText;
                Integer kId = 0;
                Double  zsum = 0.0;
                Calendar docDat=Calendar.getInstance();

                // A docdate that dbDF cannot parse is shown as today's date rather than failing
                // the row.
                try { docDat.setTime(dbDF.parse(cursor.getString(
                        cursor.getColumnIndexOrThrow("docdate"))));}
                catch (Exception e) {   docDat.setTime(Calendar.getInstance().getTime()); }
                zsum =  cursor.getDouble(cursor.getColumnIndexOrThrow("zsum"));
                kId =  cursor.getInt(cursor.getColumnIndexOrThrow("id"));

                sInfo = getString(R.string.stLab13)+" "+ComMod.fSum.format(zsum);
                iText = "№ "+ kId.toString() + "  "+localDF.format(docDat.getTime())+" "+sInfo;
                ((TextView) view).setText(iText);
                return true;
            }
            // The client line shows the name from the klients subquery, after the stLab26 label.
            if (view.getId() == R.id.textInfo) {
                String kInfo = getString(R.string.stLab26)+": "+
                        cursor.getString(cursor.getColumnIndexOrThrow("name_klients"));
                ((TextView) view).setText(kInfo);
                return true;
            }
            if (view.getId() == R.id.textPrim) {
                String pInfo = cursor.getString(cursor.getColumnIndexOrThrow("prim")) ;
                ((TextView) view).setText(pInfo);
                return true;
            }

            return false;
        }
    }

    /**
     * The picker opens on the current begin date. Setting a date updates the button text and
     * reloads the list; cancelling leaves both unchanged.
     */
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myPrixodCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(ListPrh.this,
                myPrixodCallBack, beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }

    /**
     * Same as showBeginDD, for the end of the period.
     */
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myPrixodCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(ListPrh.this,
                myPrixodCallBack, endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    // ------------------------ Основные события ------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_nkl);
        listDoc = findViewById(R.id.listD);
        edFind = findViewById(R.id.edFind);
        ImageButton butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        // таблицы
        registerForContextMenu(listDoc);
        listDoc.setOnItemClickListener(myItemClickListener);
        // --------------------------------- события ---------------------------
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        // The layout has a report options button that this list does not use, so it is hidden.
        ImageButton butRepOptions = findViewById(R.id.butRepOptions);
        butRepOptions.setVisibility(View.GONE);
        // ------------  доступ к данным  --------------------------
        // установка интервала наблюдения: с 1-го числа прошлого месяца до 1-го числа следующего
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        // The day is set to 1 before the month is moved, so the shift never lands on a missing
        // day. For example, opened on 17 March this gives 1 February 00:00 to 1 April 00:00.
        beginDat.add(Calendar.MONTH, -1);
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        // доступ к данным
        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        MyDB =   MyDBHelper.getReadableDatabase();
        // This first load uses the default period and an empty search, so it lists the whole
        // period.
        loadListDoc();
        listDoc.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper closes the database that all later queries and the delete depend on.
        MyDBHelper.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // список перечитывается только после редактирования
        if (requestCode == REQUEST_CODE_EDIT)             loadListDoc();
        else super.onActivityResult(requestCode, resultCode, data);
    }

    // -------------------------- собственно функции  ---------------------

    private Cursor getListDoc() {
        // res stays null when the database is closed; the adapter then shows an empty list.
        Cursor res = null;
        // z.[_id] нужен для CursorAdapter; у документа без строк сумма NULL и показывается 0
        String[] zFields= {"z.[_id]","z.[id]",
                "z.[docdate]","z.[id_klients]",
                "z.[prim]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS name_klients",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS upname_klients",
                "(SELECT SUM(t.[kol] * t.[zcen]) FROM prh_tl t WHERE t.[id_z] = z.[id]) AS zsum"
        };
        // форма запроса
        String sWhere,sOrderBy="z.[docdate] DESC, z.[id] DESC";
        String sFind;
        String[] sWhArgs;
        // поставщик сравнивается по upname, поэтому образец в верхнем регистре
        sFind = edFind.getText().toString().trim().toUpperCase();   // без пробелов
        // примечание хранится как введено, поэтому сравнивается и с образцом как он набран
        String sFindAsTyped = edFind.getText().toString().trim();
        // With an empty search only the period limits the rows.
        if ((sFind==null) || sFind.equalsIgnoreCase("")) {
            if (MyDB.isOpen()) {
                sWhere = "(z.[docdate] >= ?)AND(z.[docdate] <= ?)";
                sWhArgs = new String[]{dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime())};
                // Rows come newest first, and a higher document number goes first within the same
                // day.
                res = MyDB.query("prh_z z ", zFields, sWhere, sWhArgs, null, null,
                        sOrderBy);
            }
        } else {
            if (MyDB.isOpen()) {
                // The search text is matched as a substring of several fields. It is checked
                // against the stored date text, the client's upname and the document number
                // compared as text, for example "12" finds 12, 112 and 120. The note is tried both
                // uppercased and as typed: typing "ab" sends "%AB%" for the first four patterns
                // and "%ab%" for the last.
                sWhere = "(z.[docdate] >= ?)AND(z.[docdate] <= ?)AND((z.[docdate] LIKE ?)OR(upname_klients LIKE ?)OR(z.[id] LIKE ?)OR(z.[prim] LIKE ?)OR(z.[prim] LIKE ?))";
                sWhArgs = new String[]{dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime()),
                        "%" + sFind + "%","%" + sFind + "%","%" + sFind + "%","%" + sFind + "%",
                        "%" + sFindAsTyped + "%"};
                res = MyDB.query("prh_z z ", zFields, sWhere, sWhArgs,
                        null, null, sOrderBy);
            }
        }
        return res;
    }
    //----------------------------- загрузка списка документов -----------------
    private void loadListDoc() {
        // The binder fills these three row views itself from the cursor.
        int[] intViewIDs = {R.id.textName, R.id.textInfo,R.id.textPrim};
        Cursor oldListDoc = curListDoc;
        curListDoc=getListDoc();
        String[] headers = {"z.id", "z.docdate",
                "z.prim", "name_klients"};
        adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc,
                headers, intViewIDs);
        adpListDoc.setViewBinder(new InfoBinder());
        // A new adapter is bound on every reload, which resets the list's scroll position.
        listDoc.setAdapter(adpListDoc);
        // прежний курсор закрывается, когда у списка уже новый
        if (oldListDoc != null) oldListDoc.close();
    }
    // --------------------------- выполнение перерасчетных функций ---------------
    private void runDel(final Long docId, final Calendar docDat) {
        // nowCal is today at midnight, and the document date parsed by dbDF is also midnight. So
        // the difference below is a whole count of days.
        Calendar nowCal=Calendar.getInstance();
        nowCal.setTime(Calendar.getInstance().getTime());
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND,0);
        String sMes, sAdd="";

        delID = docId;
        // возраст документа в целых днях; предупреждение - если больше одного дня
        Long difDat = (nowCal.getTimeInMillis() -docDat.getTimeInMillis())/ 86400000L;
        if (difDat>1L)  sAdd = "\n"+getString(R.string.stMes13)+" "+difDat.toString()+" "+getString(R.string.stMes14);
        // диалог подтверждения удаления
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.stLab15));
        sMes = getString(R.string.stMes12)+sAdd+"\n"+getString(R.string.stMes09);
        adb.setMessage(sMes);
        // The dialog cannot be dismissed by the back key; only its two buttons close it.
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.stMes10),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // The positive button calls the deleting overload, which checks stock
                        // before removing anything.
                        runDel(delID);
                        dialog.cancel();
                    }
                });
        adb.setNegativeButton(getString(R.string.stMes11),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });
        adb.show();
    }
    //----------------------------- вызов редактирования документов -----------------
    private void runEdit(Long docID) {
        Intent intent = new Intent().setClass(this, DocPrh.class);
        intent.putExtra("SelID", docID);
        intent.putExtra("modeInd", 0L); // признак редактирования
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }
    //----------------------------- вызов видеопросмотра документов -----------------
    private void runVideo(Long docID) {
        Intent intent = new Intent().setClass(this, DocPrh.class);
        intent.putExtra("SelID", docID);
        intent.putExtra("modeInd", 1L); // признак вида
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    //----------------------------- удаление документа  -----------------
    private void runDel(Long docID) {
        Cursor recs;
        String[] zWh={delID.toString()};
        Boolean err = false;
        Double tKol;
        Double tZcen;
        Long tIDGood;
        // строки одного товара по одной цене проверяются вместе
        recs = MyDB.query("prh_tl", new String[]{"id_goods", "zcen", "SUM(kol) AS kol"},
                "(id_z = ?)", zWh, "id_goods, zcen", null, null);
        for (int i = 0; i < recs.getCount(); i++) {
            recs.moveToPosition(i);
            tKol = recs.getDouble(recs.getColumnIndexOrThrow("kol"));
            tZcen = recs.getDouble(recs.getColumnIndexOrThrow("zcen"));
            tIDGood = recs.getLong(recs.getColumnIndexOrThrow("id_goods"));
            // проверка будущего остатка: приход уходит из остатка
            if ((MyDBHelper.ostKol(tIDGood, tZcen)- tKol)<0.0) {
                // Checking continues after a failure, so every short goods gets its own toast.
                err=true;
                Toast.makeText(ListPrh.this,MyDBHelper.nameGood(tIDGood)+"\n"+
                        getString(R.string.stMes01), Toast.LENGTH_LONG).show();
            }

        }
        recs.close();
        // нарушений нет
        if (!err) {
            String sWhere="(id = ?)";
            String[] sWhArgs={delID.toString()};
            MyDB.execSQL("PRAGMA foreign_keys = ON ;");    // включаем каскадное удаление
            // Only the header row is deleted by id; its lines go with it through the cascade
            // enabled on the line before.
            MyDB.delete("prh_z", sWhere, sWhArgs);
            loadListDoc();
        }
    }


}
