/*
 * Shows payment documents from the money table in a scrollable list, limited to a date range and
 * optionally to a search text, with each row labelled with its date, sum, the two client names and
 * a note. The date buttons, the search field, a return from the editor and a confirmed delete all
 * rebuild the list through loadListDoc, which queries getListDoc and swaps in a fresh cursor and
 * adapter. Tapping a row or choosing edit, view or new from the long-press menu opens DocPay,
 * passing the row id and a mode flag. Delete asks for confirmation first and then removes the row.
 */
package ru.dorvevio.minisklad;

import android.annotation.SuppressLint;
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

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ListPay extends AppCompatActivity{

    private ListView listDoc;
    private EditText edFind;
    private ImageButton butAdd;
    private Button butBeginDat;
    private Button butEndDat;
    private ImageButton butHelp;

    /**
     * localDF formats dates for display only, while dbDF must match the yyyy-MM-dd text stored in
     * docdate, because the range filter and the parsing of docdate both depend on that exact
     * pattern.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * beginDat and endDat are shared by onCreate, the two date pickers and getListDoc, which
     * formats them into the query on every reload.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();

    private Cursor curListDoc;
    private SimpleCursorAdapter adpListDoc;
    /**
     * Set when the long-press menu is built and read when an item is picked, so the menu item acts
     * on the row that was pressed.
     */
    private Integer selPosListDoc;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    private final ComMod comMod = new ComMod();

    final int REQUEST_CODE_EDIT = 1;
    final int REQUEST_CODE_VIDEO = 2;
    final int REQUEST_CODE_HELP = 20;

    /**
     * Holds the row chosen in runDel(Long, Calendar) so the dialog's confirm button, which runs
     * later, can still find it.
     */
    private Long delID = 0L;

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_doc_menu, menu);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position indexes curListDoc directly, which works because the adapter is built on
        // that same cursor.
        selPosListDoc = acmi.position;
    }

    public boolean onContextItemSelected(MenuItem item) {
        Calendar kDate;
        Long selRowId;
        int id = item.getItemId();
        if (id == R.id.doc_del){
            curListDoc.moveToPosition(selPosListDoc);
            selRowId = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            kDate = Calendar.getInstance();
            try {
                // If docdate does not parse, the document counts as dated now, which makes the age
                // in runDel zero or negative and so hides the days-old line.
                kDate.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndexOrThrow("docdate"))));
            }
            catch (ParseException d) {
                kDate.setTime(Calendar.getInstance().getTime());
            }
            if (selRowId != null){
                runDel(selRowId, kDate);
            }
            return true;
        }
        else if (id == R.id.doc_edit){
            curListDoc.moveToPosition(selPosListDoc);
            selRowId = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (selRowId != null){
                runEdit(selRowId);
            }
            return true;
        }
        else if (id == R.id.doc_video){
            curListDoc.moveToPosition(selPosListDoc);
            selRowId = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (selRowId != null){
                runVideo(selRowId);
            }
            return true;
        }
        else if (id == R.id.doc_new){
            // Uses the same -1 row id as the add button.
            runEdit(-1L);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            // DatePicker months start at zero, as Calendar.MONTH does, so the values are stored
            // unchanged; the time fields stay at the midnight set in onCreate.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                // The list reloads at once, so the new range takes effect without any further
                // action.
                loadListDoc();}
        };
        DatePickerDialog dpd;
        // The dialog opens on the currently selected begin date.
        dpd = new DatePickerDialog(ListPay.this, myCallBack, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }

    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog dpd;
        // The dialog opens on the currently selected end date.
        dpd = new DatePickerDialog(ListPay.this, myCallBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_pay);
        listDoc = findViewById(R.id.listD);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);
        ImageButton butRepOptions = findViewById(R.id.butRepOptions);
        // The report-options button in the shared layout is hidden on this screen.
        butRepOptions.setVisibility(View.GONE);
        // По длинному тапу контекстное меню
        registerForContextMenu(listDoc);
        listDoc.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);

        // Both bounds go to the first day of the current month at midnight and are then moved one
        // month back and one month forward; opened on any day of month M, the range runs from day
        // 1 of M-1 to day 1 of M+1, and because the end bound is inclusive, documents dated day 1
        // of M+1 are listed too.
        beginDat.set(Calendar.DATE,1);
        beginDat.set(Calendar.HOUR_OF_DAY,0); // Жесткая установка часов, минут и секунд в 0
        beginDat.set(Calendar.MINUTE,0);
        beginDat.set(Calendar.SECOND,0);
        beginDat.set(Calendar.MILLISECOND,0);
        beginDat.add(Calendar.MONTH,-1);
        endDat.set(Calendar.DATE,1);
        endDat.set(Calendar.HOUR_OF_DAY,0); // Жесткая установка часов, минут и секунд в 0
        endDat.set(Calendar.MINUTE,0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.MONTH,1);
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        // The same handle serves the list queries and the delete in runDel(Long).
        MyDB = MyDBHelper.getReadableDatabase();
        loadListDoc();
        listDoc.requestFocus();
    }

    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also ends use of MyDB, so no query may run after this point.
        MyDBHelper.close();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the editor reloads the list; results of the view mode and of help go
        // to the default handling.
        if (requestCode == REQUEST_CODE_EDIT) {
            loadListDoc();
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadListDoc(){
        // The old cursor is closed only after the new adapter is attached, so the ListView never
        // holds a closed cursor.
        Cursor oldListDoc = curListDoc;
        curListDoc = getListDoc();
        String[] fromColumns = new String[] {"z.id",
                "z.docdate",
                "z.prim",
                "name_klient_i"};
        // The binder below sets the text of all three views itself, so these columns only pair
        // each view with a column index.
        int[] toViews = new int[] {R.id.textName,R.id.textInfo,R.id.textPrim};
        adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc, fromColumns, toViews);
        adpListDoc.setViewBinder(new InfoBinder());
        listDoc.setAdapter(adpListDoc);
        if (oldListDoc != null) oldListDoc.close();
    }

    private Cursor getListDoc(){
        String sqlText;
        Cursor curDoc = null;
        // The _id column is required by the cursor adapter. Each subquery looks up one client's
        // name or upper-cased name by id, and the upname aliases are the ones the search condition
        // filters on.
        String[] RetCol = new String[] {"z.[_id]",
                "z.[id]",
                "z.[docdate]",
                "z.[id_klient_i]",
                "z.[id_klient_p]",
                "z.[prim]",
                "z.[sum_m]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS upname_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS upname_klient_p",
        };
        // Find is upper-cased in the default locale to match the stored upper-cased names.
        String Find = edFind.getText().toString().trim().toUpperCase();
        String findAsTyped = edFind.getText().toString().trim();
        // An empty or blank search text gives the plain date-range query.
        if (Find == null || Find.equalsIgnoreCase("")){
            // Dates are stored as yyyy-MM-dd text, so comparing the strings gives chronological
            // order. The upper bound is inclusive, which means the end date itself is
            // included.
            sqlText = "(z.[docdate] >= ?)" +
                    "AND(z.[docdate] <= ?)";
            String[] WhereArgs = new String[] {
                    dbDF.format(beginDat.getTime()),
                    dbDF.format(endDat.getTime())
            };
            // Newest documents come first, and documents with the same date are sorted by id
            // descending; if the database is not open, the method returns null.
            if (MyDB.isOpen()) curDoc = MyDB.query("money z ", RetCol, sqlText, WhereArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
        }
        else {
            // The search text is upper-cased and matched against the upper-cased client names
            // (upname), the date text and the note; the note, stored as written, is also matched
            // against the text as typed, since LIKE folds case only for ASCII letters. Each
            // argument is wrapped in % so it matches any substring.
            sqlText = "(z.[docdate] >= ?)" +
                    "AND(z.[docdate] <= ?)" +
                    "AND((z.[docdate] LIKE ?)" +
                    "OR(upname_klient_i LIKE ?)" +
                    "OR(upname_klient_p LIKE ?)" +
                    "OR(z.[prim] LIKE ?)" +
                    "OR(z.[prim] LIKE ?))";
            // The first two arguments repeat the date range, so a search only narrows the current
            // period; the last argument is the note pattern as typed, matching the last LIKE.
            String[] WhereArgs = new String[] {
                    dbDF.format(beginDat.getTime()),
                    dbDF.format(endDat.getTime()),
                    "%"+Find+"%",
                    "%"+Find+"%",
                    "%"+Find+"%",
                    "%"+Find+"%",
                    "%"+findAsTyped+"%"
            };
            if (MyDB.isOpen()) curDoc = MyDB.query("money z ", RetCol, sqlText, WhereArgs, null, null, "z.[docdate] DESC, z.[id] DESC");
        }
        return curDoc;
    }

    private void runDel(Long rowId, Calendar kDate){
        // dCal is today at midnight, comparable with a docdate parsed to midnight.
        Calendar dCal = Calendar.getInstance();
        dCal.setTime(Calendar.getInstance().getTime());
        dCal.set(Calendar.HOUR_OF_DAY,0); // Жесткая установка часов, минут и секунд в 0
        dCal.set(Calendar.MINUTE,0);
        dCal.set(Calendar.SECOND,0);
        dCal.set(Calendar.MILLISECOND,0);
        delID = rowId;
        // Whole days since the document date, using integer division; a document dated three days
        // ago gives 259200000 / 86400000 = 3, which is shown, while one dated yesterday gives 1
        // and adds no line.
        Long days = (dCal.getTimeInMillis() - kDate.getTimeInMillis()) / (1000*60*60*24);
        String sDays = (days > 1 ? "\n"+getString(R.string.stMes15)+" " + days.toString() + " "+getString(R.string.stMes14) : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stLab15));
        builder.setMessage(getString(R.string.stMes12)+sDays+"\n"+getString(R.string.stMes09));
        // Only the two buttons close the dialog, so the user must choose.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.stMes10),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Calls the one-argument overload, which deletes the row stored in delID.
                runDel(delID); dialog.cancel();}});
        builder.setNegativeButton(getString(R.string.stMes11),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();}});
        builder.show();
    }

    private void runEdit(Long rowId) {
        Intent myIntent = new Intent().setClass(ListPay.this, DocPay.class);
        myIntent.putExtra("SelID",rowId);
        // Mode 0 opens DocPay for editing under REQUEST_CODE_EDIT, so the list reloads when the
        // editor returns.
        myIntent.putExtra("modeInd",0L);
        startActivityForResult(myIntent, REQUEST_CODE_EDIT);
    }

    private void runVideo(Long rowId) {
        Intent myIntent = new Intent().setClass(ListPay.this, DocPay.class);
        myIntent.putExtra("SelID",rowId);
        // Mode 1 uses REQUEST_CODE_VIDEO, which onActivityResult does not reload on.
        myIntent.putExtra("modeInd",1L);
        startActivityForResult(myIntent, REQUEST_CODE_VIDEO);
    }

    private void runDel(Long rowId){
        Boolean retI = false;
        if (!retI){
            // Deletes the money row whose id column equals delID, then reloads so the row
            // disappears.
            MyDB.delete(
                    "money",
                    "(id = ?)",
                    new String[] {delID.toString()}
            );
            loadListDoc();
        }
    }

    // Свой биндер для view не трогает для курсора
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Builds each row's text itself and returns true for the three known views, so the adapter
         * does not overwrite them; any other view gets false and the default binding.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Если необходимо обработать поле, то обрабатываем, в противном случае вернем false и view обработается адаптером по умолчанию
            if(view.getId() == R.id.textName)
            {
                // Находим то значение в нашем запросе, которое сейчас обрабатывается
                Calendar kDate = Calendar.getInstance();
                try {
                    // A docdate that cannot be parsed is shown as today's date instead of stopping
                    // the list.
                    kDate.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("docdate"))));
                }
                catch (Exception d) {
                    kDate.setTime(Calendar.getInstance().getTime());
                }
                Double sSum = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
                // The row title is the localized date followed by a label and the sum formatted
                // with ComMod.fSum.
                String sSum_c = getString(R.string.stLab38)+" "+ ComMod.fSum.format(sSum);
                ((TextView)view).setText(localDF.format(kDate.getTime())+" "+sSum_c);
                // Параметр view(an instance of  android.widget.TextView)
                return true; // Говорим, что разобрались, больше подстановкой никто заниматься не будет
            }
            if(view.getId() == R.id.textInfo)
            {
                // A client with no match gives a null name, which string concatenation shows as
                // the text null.
                String sNameI = cursor.getString(cursor.getColumnIndexOrThrow("name_klient_i"));
                String sNameP = cursor.getString(cursor.getColumnIndexOrThrow("name_klient_p"));
                ((TextView)view).setText(sNameI+" ➞ "+sNameP);
                return true;
            }
            if(view.getId() == R.id.textPrim)
            {
                String sPrim = cursor.getString(cursor.getColumnIndexOrThrow("prim"));
                ((TextView)view).setText(sPrim);
                return true;
            }
            return false;
        }
    }

    /**
     * Each edit of the search text runs a new query and replaces the cursor.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadListDoc();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v) {
            runEdit(-1L);}
    };
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();}
    };
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();}
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Help code 10 selects the help page opened for this list.
            myIntent.putExtra("codeHelp", 10); // код справки
            startActivityForResult(myIntent, REQUEST_CODE_HELP);}
    };

    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The document id comes from the id column of curListDoc at the tapped position, not
            // from the listener's id argument, which the adapter takes from _id.
            curListDoc.moveToPosition(position);
            Long dRowId = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (dRowId != null)runEdit(dRowId);
        }
    };

}
