/*
 * Builds a movement report for one goods item over a chosen date range and shows it as an HTML
 * page. The range starts from the saved "int_code" option and can be changed with date pickers.
 * The item is chosen in the Goods screen and comes back through onActivityResult. runRep reads
 * receipt lines (prh tables) and issue lines (nkl tables) up to the end date. It folds rows dated
 * before the start date into an opening balance and keeps the rest in a date-ordered map.
 * runRepHTML then writes that data to a file with a running balance and opens it in HtmlRep, while
 * the read-only database opened in onCreate is shared by every query.
 */
package ru.dorvevio.minisklad;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

// Список движения товара по складу

public final class RepMoveGood extends AppCompatActivity {

    /**
     * Matches the stored form of document dates. Text in this form sorts in calendar order, which
     * lets runRep compare dates as plain strings.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat( "yyyy-MM-dd" );
    /**
     * Used only for display: button captions, the report header and the row dates.
     */
    private final DateFormat localDF = DateFormat.getDateInstance( DateFormat.MEDIUM );

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private Button butBeginDat, butEndDat, butSelTov;

    /**
     * Replaced in onCreate by the ComMod values. The pickers then change it in place, setting only
     * year, month and day, so the time of day stays as it was; dbDF output ignores the time
     * anyway.
     */
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    private TreeMap<String, MoveRec> treeMap;
    /**
     * Shown in the report header. It keeps this value until an item is chosen.
     */
    private String nameTov = "(not)";
    private Long codeTov = 0L;
    /**
     * Net quantity from documents dated before the start date: receipts add to it and issues
     * subtract from it.
     */
    private Double beginOst = 0.0;

    /**
     * Only this request code is acted on in onActivityResult. The other codes start screens whose
     * results are not read.
     */
    final int REQUEST_CODE_SEL_TOV = 10;
    final int REQUEST_CODE_HELP = 20;   // Помощь по программе
    final int REQUEST_CODE_HTML = 30;   // Просмотр html отчета
    final int REQUEST_CODE_REP_OPTIONS = 80;    // Настройки отчета

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.rep_move_good );

        butBeginDat = this.findViewById( R.id.butBeginDat );
        butEndDat = this.findViewById( R.id.butEndDat );
        ImageButton butHelp = this.findViewById( R.id.butHelp );
        ImageButton butRepOptions = this.findViewById( R.id.butRepOptions );
        butSelTov = this.findViewById( R.id.butSelTov );
        Button butRun = this.findViewById( R.id.butRun );

        butBeginDat.setOnClickListener( listBegin );
        butEndDat.setOnClickListener( listEnd );
        butHelp.setOnClickListener( listHelp );
        butRepOptions.setOnClickListener( listRepOptions );
        butSelTov.setOnClickListener( listSelTov );
        butRun.setOnClickListener( listRun );

        // The stored option code selects the default period. If no code was saved, 0 is passed to
        // ComMod.
        SharedPreferences sPref = getSharedPreferences( "options", Context.MODE_PRIVATE );
        Integer intCode = sPref.getInt( "int_code", 0 );
        beginDat = ComMod.getBeginDat( intCode );
        endDat = ComMod.getEndDat( intCode );

        butBeginDat.setText( localDF.format( beginDat.getTime() ) );
        butEndDat.setText( localDF.format( endDat.getTime() ) );

        MyDBHelper = new DBHelper(this, comMod.getVerDB() );
        // Stays open for the life of the activity. runRep and getNameTov check isOpen before
        // querying it.
        MyDB = MyDBHelper.getReadableDatabase();

        butSelTov.setText( getString(R.string.stLabRep48) );

        // Реклама
        AdView mAdView = this.findViewById( R.id.adView);
        // The banner loads only when the shared flag is set. Otherwise it is hidden with GONE, so
        // it takes no layout space.
        if( ComMod.flagAdMob ) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd( adRequest );
        }
        else mAdView.setVisibility( View.GONE);

    }

    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };
    /**
     * Opens a picker seeded with the current start date and writes the chosen day back into
     * beginDat. The caption is refreshed at once, but the new date only affects the report at the
     * next run.
     */
    private void showBeginDD() {

        @SuppressLint("SetTextI18n")
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butBeginDat.setText( localDF.format( beginDat.getTime() ));

            }
        };

        // выбор даты
        DatePickerDialog oDDialog = new DatePickerDialog( this, myCallBack,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        oDDialog.setTitle( getString(R.string.stLab11) );
        oDDialog.show();
    }

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };
    /**
     * Works like showBeginDD but sets the end date, which is the upper bound bound into both
     * queries.
     */
    private void showEndDD() {

        @SuppressLint("SetTextI18n")
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butEndDat.setText( localDF.format( endDat.getTime() ));

            }
        };

        // выбор даты
        DatePickerDialog oDDialog = new DatePickerDialog( this, myCallBack,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        oDDialog.setTitle( getString(R.string.stLab12) );
        oDDialog.show();
    }

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intentHelp = new Intent();
            intentHelp = intentHelp.setClass( getApplicationContext(), HelpInfo.class );

            intentHelp.putExtra( "codeHelp", 103 );

            startActivityForResult( intentHelp, REQUEST_CODE_HELP );
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    /**
     * Holds one report row: either a receipt (kolPrh set, kolNkl 0) or an issue (the reverse). It
     * also holds the counterparty name and a link built from the document kind and document id.
     */
    private class MoveRec {

        public String dat = "";
        public String nameKl = "";
        public Double kolPrh = 0.0;
        public Double kolNkl = 0.0;
        public String link = "";

        // Конструктор
        public MoveRec(String dat, String nameKl, Double kolPrh, Double kolNkl, String link) {

            Calendar cal = Calendar.getInstance();

            try {
                // Converts the stored date to the local display form. If parsing fails, the row
                // shows an empty date. Ordering is unaffected, because the map key uses the raw
                // string.
                cal.setTime( dbDF.parse( dat ));
                this.dat = localDF.format( cal.getTime()) ;
            }
            catch( ParseException ignored ) {
                this.dat = "";
            }
            this.nameKl = nameKl;
            this.kolPrh = kolPrh;
            this.kolNkl = kolNkl;
            this.link = link;

        }
    }

    @SuppressLint("NewApi")
    private void runRep() {

        treeMap = new TreeMap<>();
        beginOst = 0.0;

        if( MyDB.isOpen() ) {

            // Each query returns the line id, document date and id, quantity, and the counterparty
            // name. The name is read from klients by a correlated subquery.
            String sql_names[] = {
                    "t.[_id]",
                    "t.[id]",
                    "z.[docdate]",
                    "z.[id_klients]",
                    "z.[prim]",
                    "z.[id] AS doc_id",
                    "t.[kol]",
                    "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id]) AS name_klients" };
            // Both queries bind the same two values: the end date in the stored "yyyy-MM-dd" form,
            // and the goods code. Because the comparison is <=, documents dated exactly on the end
            // date are selected. While no goods has been chosen, the code is 0.
            String sql_args[] = {
                    dbDF.format( endDat.getTime() ),
                    codeTov.toString() };

            // Выбираем приходы товара
            Cursor cursor = MyDB.query( "prh_z z, prh_tl t ", sql_names,
                    "(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(t.[id_goods] = ?)", sql_args,
                    null, null, "z.[docdate] DESC, t.[id] DESC" );

            // The SQL order (newest first) has no effect on the output. The map re-sorts the rows,
            // and the opening balance is a plain sum.
            for( int i = 0; i < cursor.getCount(); i++ ) {

                cursor.moveToPosition( i );

                String nameKlients = cursor.getString( cursor.getColumnIndexOrThrow( "name_klients" ) );
                String docDate = cursor.getString( cursor.getColumnIndexOrThrow( "docdate" ) );
                Double kol = cursor.getDouble( cursor.getColumnIndexOrThrow( "kol" ) );
                Long id = cursor.getLong( cursor.getColumnIndexOrThrow( "id" ) );
                Long id_z = cursor.getLong( cursor.getColumnIndexOrThrow( "doc_id" ) );

                // Если внутри период, то добавим в treeMap
                if( docDate.compareTo( dbDF.format( beginDat.getTime())) >= 0 )
                {
                    // Reached when the document date, as yyyy-MM-dd text, is equal to or after the
                    // start date. Earlier rows go to the else branch instead.
                    MoveRec element = new MoveRec( docDate, nameKlients, kol, 0.0, "http://prh/" + id_z.toString() );
                    // Uses kind digit "1" so that receipts come first within a date. A repeated
                    // key would replace the earlier entry, as TreeMap.put does.
                    treeMap.put( docDate + "1" + id.toString(), element );
                }
                else {
                    // A receipt dated before the start date raises the opening balance.
                    beginOst = beginOst + kol;
                }
            }
            cursor.close();

            // Выбираем расходы товара
            cursor = MyDB.query( "nkl_z z, nkl_tl t ", sql_names,
                    "(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(t.[id_goods] = ?)", sql_args,
                    null, null, "z.[docdate] DESC, t.[id] DESC" );

            for( int i = 0; i < cursor.getCount(); i++ ) {

                cursor.moveToPosition( i );

                String nameKlients = cursor.getString( cursor.getColumnIndexOrThrow( "name_klients" ) );
                String docDate = cursor.getString( cursor.getColumnIndexOrThrow( "docdate" ) );
                Double kol = cursor.getDouble( cursor.getColumnIndexOrThrow( "kol" ) );
                Long id = cursor.getLong( cursor.getColumnIndexOrThrow( "id" ) );
                Long id_z = cursor.getLong( cursor.getColumnIndexOrThrow( "doc_id" ) );

                // Если внутри период, то добавим в treeMap
                if( docDate.compareTo( dbDF.format( beginDat.getTime())) >= 0 )
                {
                    // Same flow for issues: in-period rows get kind digit "2" and fill only the
                    // issue quantity.
                    MoveRec element = new MoveRec( docDate, nameKlients, 0.0, kol, "http://nkl/" + id_z.toString() );
                    treeMap.put( docDate + "2" + id.toString(), element );
                }
                else {
                    // An issue dated before the start date lowers the opening balance, which can
                    // therefore be negative.
                    beginOst = beginOst - kol;
                }
            }
            cursor.close();
        }

        runRepHTML();
    }

    /**
     * Writes the report to a fixed file name in the reports folder, replacing the previous report,
     * and then opens it. Worked example: opening 5, then a receipt of 3 gives 8, then an issue of
     * 2 gives 6. The totals row shows receipts 3, issues 2 and a balance of 6.
     */
    private void runRepHTML() {

        String repFile = ComMod.getDirReports() + "/" + "movegood" + ".html";

        try {

            // "Открыть" файл хранения отчета
            FileWriter fWrt;
            fWrt = new FileWriter( repFile );

            fWrt.write( "<!DOCTYPE html>" );
            fWrt.write( "<html>" );
            fWrt.write( "<head><meta charset=\"utf-8\"></head>" );
            fWrt.write( "<body>" );
            fWrt.write( "<table border=\"1\" width=\"95%\" >" );

            fWrt.write( "<p>" + getString( R.string.stLabRep01_1 ) + " " + nameTov + "<br/>" );
            fWrt.write( getString(R.string.stLabRep02)
                    + " " + localDF.format( beginDat.getTime() )
                    + " " + getString(R.string.stLabRep03)
                    + " " + localDF.format( endDat.getTime() )
                    + "</p>" );

            // Шапкатаблицы
            fWrt.write( "<thead>" );
            fWrt.write( "<tr>" );

            fWrt.write( "<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>" );  // Дата
            fWrt.write( "<td>" + getString(R.string.stLabRep05) + "</td>" );                 // Контрагент
            fWrt.write( "<td width=\"10%\">" + getString(R.string.stLabRep06) + "</td>" );  // Приход
            fWrt.write( "<td width=\"10%\">" + getString(R.string.stLabRep07) + "</td>" );  // Расход
            fWrt.write( "<td width=\"10%\">" + getString(R.string.stLabRep08) + "</td>" );  // Остаток
            fWrt.write( "</tr>" );
            fWrt.write( "</thead>" );

            // Начальный остаток
            double ost_sum = beginOst;
            // Period totals, separate from the running balance, which starts at the opening
            // balance.
            double prh_sum = 0.0;
            double nkl_sum = 0.0;

            fWrt.write( "<tr>" );
            fWrt.write( "<td width=\"10%\"></td>" );
            fWrt.write( "<td>" + getString(R.string.stLabRep09) + "</td>" );
            fWrt.write( "<td width=\"10%\"></td>" );
            fWrt.write( "<td width=\"10%\"></td>" );
            // Opening-balance row, with no date and no movement columns.
            fWrt.write( "<td width=\"10%\" align=\"right\">" + ComMod.fCount.format( ost_sum ) + "</td>" );
            fWrt.write( "</tr>" );

            // Строки движения товара
            for( Map.Entry<String, MoveRec> mr : treeMap.entrySet()) {

                MoveRec element = mr.getValue();

                // The balance after this row. Because rows arrive in key order, each value is
                // cumulative up to that date and kind.
                ost_sum = ost_sum + element.kolPrh - element.kolNkl;
                prh_sum = prh_sum + element.kolPrh;
                nkl_sum = nkl_sum + element.kolNkl;

                fWrt.write( "<tr align=\"right\">" );
                fWrt.write( "<td width=\"10%\">" + element.dat + "</td>" );

                // The counterparty name is wrapped in a link carrying the document kind and id
                // that were set in runRep.
                fWrt.write( "<td align=\"left\"><a href=\"" + element.link + "\">" + element.nameKl + "</a> </td>" );

                // A zero quantity leaves the cell blank, so each row shows only its receipt or its
                // issue column.
                if( element.kolPrh != 0.0 ) {
                    fWrt.write("<td width=\"10%\">" + ComMod.fCount.format(element.kolPrh) + "</td>");
                }
                else {
                    fWrt.write( "<td width=\"10%\"></td>" );
                }

                if( element.kolNkl != 0.0 ) {
                    fWrt.write("<td width=\"10%\">" + ComMod.fCount.format(element.kolNkl) + "</td>");
                }
                else {
                    fWrt.write( "<td width=\"10%\"></td>" );
                }

                fWrt.write( "<td width=\"10%\">" + ComMod.fCount.format( ost_sum ) + "</td>" );
                fWrt.write( "</tr>" );

            }

            // Итоги
            fWrt.write( "<tr align=\"right\">" );

            fWrt.write( "<td width=\"10%\"></td>" );
            fWrt.write( "<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>" );
            fWrt.write( "<td width=\"10%\">" + ComMod.fCount.format( prh_sum ) + "</td>" );
            fWrt.write( "<td width=\"10%\">" + ComMod.fCount.format( nkl_sum ) + "</td>" );
            // The closing balance equals the opening balance plus period receipts minus period
            // issues.
            fWrt.write( "<td width=\"10%\">" + ComMod.fCount.format( ost_sum ) + "</td>" );

            fWrt.write( "</tr>" );
            fWrt.write( "</table>" );

            fWrt.write("</body>");
            fWrt.write("</html>");

            fWrt.flush(); // Принудительный вывод (на всякий случай)
            // Closing before the next step means the whole file is on disk before HtmlRep is
            // started with its path.
            fWrt.close(); // Закрываем файл отчета

            // Открываем окно с отчетом
            Intent intentRun = new Intent().setClass( this, HtmlRep.class);
            intentRun.putExtra( "repFile", repFile );  // Путь к файлу отчета

            intentRun.putExtra( "repFileUserName", this.getString(R.string.stLabRep01) ); // Заголовок

            // Reached only if every write succeeded. An IOException jumps to the empty catch, so
            // no report screen opens and no message is shown.
            startActivityForResult( intentRun, REQUEST_CODE_HTML );
        }
        catch( IOException ignored ) {}

    }

    private final View.OnClickListener listSelTov = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the goods list, which returns the chosen item code in the "selTovCode" extra.
            Intent intentRun = new Intent().setClass( RepMoveGood.this, Goods.class );

            startActivityForResult( intentRun, REQUEST_CODE_SEL_TOV );

        }
    };

    // Результат выполнения startActivityResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results other than OK go to the superclass. OK results for request codes other than
        // goods selection are ignored.
        if( resultCode == RESULT_OK ) {

            if( requestCode == REQUEST_CODE_SEL_TOV ) { // Выбор товара (вернулся код товара)
                // Получаем код и наименование выбранного товара
                codeTov = intent.getLongExtra( "selTovCode", 0 );
                nameTov =  getNameTov( codeTov );
                // Only the caption and the fields change here. The report is rebuilt with this
                // item at the next run.
                butSelTov.setText( this.getString(R.string.stLabRep11) + ": " + nameTov );
            }

        }
        else    super.onActivityResult( requestCode, resultCode, intent );
    }

    private final View.OnClickListener listRepOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intentOptions = new Intent();
            intentOptions = intentOptions.setClass( getApplicationContext(), PrintOptions.class );

            intentOptions.putExtra( "codeDoc", 10 );

            startActivityForResult( intentOptions, REQUEST_CODE_REP_OPTIONS );
        }
    };

    /**
     * Looks up the item's name by id with a query limited to one row. If the database is closed or
     * no row matches, it returns a fixed resource string instead, so the caller always has text to
     * show.
     */
    private String getNameTov( Long codeTov ) {

        if( MyDB.isOpen() ) {

            String orderBy = "id" + " DESC";
            String whereClause = "id" + " = ?";
            String[] whereArgs = new String[]{ codeTov.toString() };

            String colNames[] = new String[]{ "name" };
            Cursor cursor = MyDB.query("goods", colNames, whereClause, whereArgs,
                    null, null, orderBy, "1");

            if (cursor != null && cursor.moveToFirst()) {
                // Если есть, то вернем наименование товара
                String name = cursor.getString(cursor.getColumnIndexOrThrow( "name"));
                // The cursor is closed on both paths, before returning the name and when no row is
                // found.
                cursor.close();
                return name;
            }
            if (cursor != null) cursor.close();
        }
        return getString(R.string.stLab17);
    }
}
