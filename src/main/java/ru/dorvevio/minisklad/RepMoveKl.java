/*
 * Builds a movement report for one selected counterparty over a chosen date range and shows it as
 * an HTML page. The user sets the begin and end dates in date dialogs and picks a counterparty on
 * a selection screen, and the choices are kept in fields. Pressing run clears the accumulators,
 * then four queries read nkl, prh and two directions of money documents up to the end date.
 * Documents dated before the begin date are folded into one opening balance, and the rest go into
 * a sorted map. One of two HTML writers walks that map with a running balance, writes a file in
 * the reports folder and opens it in a viewer screen.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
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

/**
 * Report state lives in fields that every step shares: the period, the selected counterparty, the
 * opening balance and the map of in-range rows. A run therefore uses whatever the date dialogs and
 * the selection result last left there.
 */
public final class RepMoveKl extends AppCompatActivity {

    private Button          butBeginDat;
    private Button          butEndDat;
    private Button          butSelKl;

    private DBHelper        MyDBHelper;
    private SQLiteDatabase  MyDB;

    /**
     * Database dates are stored and compared as yyyy-MM-dd text. With zero padding, string order
     * matches date order, and both the queries' <= test and the begin-date compareTo checks rely
     * on that.
     */
    private final SimpleDateFormat dbDF    = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Display format for the date buttons, the report header and the row dates. It follows the
     * device locale.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Both values are replaced in onCreate by the period from the saved options. The date dialogs
     * then change this same Calendar in place.
     */
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat   = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    /**
     * These defaults stay until a counterparty is chosen. Running the report before that queries
     * with code 0, prints "(not)" in the header, and uses the first HTML layout because groupKl is
     * 1.
     */
    private String  nameKl  = "(not)";
    private Long    codeKl  = 0L;
    private Integer groupKl = 1;

    /**
     * Opening balance built from documents dated before beginDat. Each source adds or subtracts
     * with the same sign that its in-range rows later apply to the running balance.
     */
    private Double beginOst = 0.0;

    /**
     * In-range rows are keyed by date text, a one-digit source code and the document id. Iteration
     * therefore goes by date, then by source (1 nkl, 2 prh, 3 and 4 money), then by id compared as
     * text. The digit also keeps keys distinct when documents from different tables share an id.
     * Every value put here is a RecordMoveKl.
     */
    private TreeMap<String, Object> repMap = new TreeMap<String, Object>();

    /**
     * onActivityResult acts only on REQUEST_CODE_SEL_KL, so nothing returned by the help, viewer
     * or options screens is used.
     */
    final int REQUEST_CODE_SEL_KL      = 10;
    final int REQUEST_CODE_HELP        = 20;
    final int REQUEST_CODE_HTML        = 30;
    final int REQUEST_CODE_REP_OPTIONS = 80;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_kl);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        ImageButton butHelp    = findViewById(R.id.butHelp);
        ImageButton butRepOptions = findViewById(R.id.butRepOptions);
        butSelKl  = findViewById(R.id.butSelKl);
        Button     butRun = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRepOptions.setOnClickListener(listRepOptions);
        butSelKl.setOnClickListener(listSelKl);
        butRun.setOnClickListener(listRun);

        // The stored "int_code" option chooses the default period through ComMod. When nothing has
        // been saved, 0 is passed.
        SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
        Integer dCode = sp.getInt("int_code", 0);
        beginDat = ComMod.getBeginDat(dCode);
        endDat   = ComMod.getEndDat(dCode);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // The database is opened once for reading and kept for the activity's life. Each query
        // method checks isOpen and adds nothing if the database is closed.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB       = MyDBHelper.getReadableDatabase();

        butSelKl.setText(getString(R.string.stLabRep47));

        AdView adView = findViewById(R.id.adView);
        // The banner loads only when ComMod.flagAdMob is set; otherwise the view is removed from
        // the layout.
        if (ComMod.flagAdMob) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }


    private View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 103);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    private View.OnClickListener listSelKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(RepMoveKl.this, Klients.class);
            // For the selection to take effect, Klients must return RESULT_OK with selKlCode,
            // selKlName and selKlGroup, which onActivityResult reads.
            intent.putExtra("accountType", 1);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    private View.OnClickListener listRepOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            intent.putExtra("codeDoc", 10);
            startActivityForResult(intent, REQUEST_CODE_REP_OPTIONS);
        }
    };


    /**
     * Opens a picker seeded with the current begin date, and only a confirmed choice changes
     * beginDat. Nothing keeps it at or before endDat. If begin ends up after end, every document
     * passes the end-date filter but fails the begin test, so the report shows only an opening
     * balance and no rows.
     */
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener OnDateSetL = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change and the time of day is kept. That is harmless
                // because later code uses only the yyyy-MM-dd and display formats.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };

        android.app.DatePickerDialog dd =
                new android.app.DatePickerDialog(this,
                        OnDateSetL,
                        beginDat.get(Calendar.YEAR),
                        beginDat.get(Calendar.MONTH),
                        beginDat.get(Calendar.DAY_OF_MONTH));

        dd.setTitle(getString(R.string.stLab11));
        dd.show();
    }


    /**
     * Works like showBeginDD but for endDat. The chosen day becomes the inclusive upper bound of
     * every query in the next run.
     */
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener OnDateSetL = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        android.app.DatePickerDialog dd =
                new android.app.DatePickerDialog(this,
                        OnDateSetL,
                        endDat.get(Calendar.YEAR),
                        endDat.get(Calendar.MONTH),
                        endDat.get(Calendar.DAY_OF_MONTH));

        dd.setTitle(getString(R.string.stLab12));
        dd.show();
    }


    /**
     * Totals each nkl document's lines as kol times rcen and groups by header id, so each document
     * gives one row with its date and total. A header with no lines in nkl_tl produces no row
     * because of the join conditions. Documents from beginDat on become rows with the total on the
     * sumR side under key digit "1", and earlier ones add their total to beginOst. Example: an nkl
     * of 100 before the period and one of 50 inside give beginOst 100 and one row with sumR 50.
     */
    private void runRepNkl() {
        String []vOut =
                new String[]{"z.[id]", "MAX(z.[docdate]) AS sel_docdate",
                        "SUM(t.[kol] * t.[rcen]) AS rsum"};

        String vSel = "(z.[docdate] <= ?)" +
                "AND(z.[id_klients] = ?)" +
                "AND(t.[id_z] = z.[id])" +
                "AND(z.[id] = t.[id_z])";
        // The end date is passed as a yyyy-MM-dd string, and docdate is compared to it as text
        // with <=, so the end day is included.
        String []vSelArg = new String[]{dbDF.format(this.endDat.getTime()),
                this.codeKl.toString()};

        Cursor cursor;
        String docdate;
        Long zId;
        Double sum;
        String namR;

        if (MyDB.isOpen()) {
            // Listing both tables makes SQLite join them, narrowed by the id conditions in vSel.
            // Grouping by z.[id] collapses each document's lines into one result row.
            cursor = MyDB.query("nkl_z z, nkl_tl t ", vOut, vSel,
                    vSelArg, "z.[id]", null, null);

            // Rows are read by position. getColumnIndexOrThrow throws if a named column is missing
            // from the result.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                zId     =   cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                sum     = cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));
                docdate =  cursor.getString(cursor.getColumnIndexOrThrow("sel_docdate"));

                namR = getString(R.string.stLabRep43);

                // The comparison is on text, so a document dated on beginDat itself counts as in
                // range. Only strictly earlier documents go to the opening balance.
                if (docdate.compareTo(this.dbDF.format(this.beginDat.getTime())) >= 0) {
                    RecordMoveKl m = new RecordMoveKl(docdate, "", namR, 0.0, sum, "http://nkl/"+zId.toString());

                    // Example key: date D and nkl id 42 give D+"1"+"42", which sorts ahead of any
                    // prh document of the same date with key D+"2"+id.
                    repMap.put(docdate + "1" +  zId.toString(), m);
                } else {
                    beginOst += sum; // начальный остаток
                }
            }
            cursor.close();
        }
    }


    /**
     * Mirrors runRepNkl for prh documents, pricing lines at zcen instead. In-range totals go to
     * the sumP side under key digit "2", and earlier totals are subtracted from beginOst. This
     * matches the minus sign that sumP gets in the running balance.
     */
    private void runRepPrh() {
        String []vOut =
                new String[]{"z.[id]", "MAX(z.[docdate]) AS sel_docdate",
                        "SUM(t.[kol] * t.[zcen]) AS zsum"};

        String vSel = "(z.[docdate] <= ?)" +
                "AND(z.[id_klients] = ?)" +
                "AND(t.[id_z] = z.[id])" +
                "AND(z.[id] = t.[id_z])";
        String []vSelArg = new String[]{dbDF.format(this.endDat.getTime()),
                this.codeKl.toString()};

        Cursor cursor;
        String docdate;
        Long zId;
        Double sum;
        String namR;

        if (MyDB.isOpen()) {
            cursor = MyDB.query("prh_z z, prh_tl t ", vOut, vSel,
                    vSelArg, "z.[id]", null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                zId      =  cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                sum      =  cursor.getDouble(cursor.getColumnIndexOrThrow("zsum"));
                docdate  =  cursor.getString(cursor.getColumnIndexOrThrow("sel_docdate"));

                namR = getString(R.string.stLabRep44);

                if (docdate.compareTo(this.dbDF.format(this.beginDat.getTime())) >= 0) {
                    RecordMoveKl m = new RecordMoveKl(docdate, "", namR, sum, 0.0, "http://prh/"+zId.toString());

                    repMap.put(docdate + "2" +  zId.toString(), m);
                } else {
                    beginOst -= sum; // начальный остаток
                }
            }
            cursor.close();
        }
    }


    /**
     * Reads money records whose id_klient_i is the selected counterparty. There is no line table
     * and no grouping, so each record gives one row. The subquery fetches the name of the other
     * party, from id_klient_p, for the row text. In-range amounts become sumP under key digit "4",
     * and earlier amounts are subtracted from beginOst.
     */
    private void runRepMoneyI() {
        String []vOut = new String[]{"id", "id_klient_p", "docdate", "sum_m",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = id_klient_p GROUP BY k.[id]) AS name_klients"};

        String vSel = "(" + "docdate" + " <= ?)" +
                "AND(" + "id_klient_i" + " = ?)";
        String []vSelArg = new String[]{dbDF.format(this.endDat.getTime()),
                this.codeKl.toString()};

        Cursor cursor;
        String docdate;
        Long zId;
        Double sum;
        String namK;
        String namR;

        if (MyDB.isOpen()) {
            cursor = MyDB.query("money", vOut, vSel,
                    vSelArg, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                zId      =   cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                docdate  =  cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
                sum      = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
                namK     =  cursor.getString(cursor.getColumnIndexOrThrow("name_klients"));

                namR = getString(R.string.stLabRep45);

                if (docdate.compareTo(this.dbDF.format(this.beginDat.getTime())) >= 0) {
                    RecordMoveKl m = new RecordMoveKl(docdate, namK, namR, sum, 0.0, "http://money/" + zId.toString());

                    repMap.put(docdate + "4" + zId.toString(), m);
                } else {
                    beginOst -= sum; // начальный остаток
                }
            }
            cursor.close();
        }
    }


    /**
     * Counterpart of runRepMoneyI for records whose id_klient_p is the selected counterparty, with
     * the other party's name taken from id_klient_i. In-range amounts become sumR under key digit
     * "3", and earlier amounts are added to beginOst. A record with the counterparty on both sides
     * is read by both methods, and its two rows cancel in the balance.
     */
    private void runRepMoneyP() {
        String []vOut = new String[]{"id", "id_klient_i", "docdate", "sum_m",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = id_klient_i GROUP BY k.[id]) AS name_klients"};

        String vSel = "(" + "docdate" + " <= ?)" +
                "AND(" + "id_klient_p" + " = ?)";
        String []vSelArg = new String[]{dbDF.format(this.endDat.getTime()),
                this.codeKl.toString()};

        Cursor cursor;
        String docdate;
        Long zId;
        Double sum;
        String namK;
        String namR;

        if (MyDB.isOpen()) {
            cursor = MyDB.query("money", vOut, vSel,
                    vSelArg, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                zId      =  cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                docdate  =  cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
                sum      = cursor.getDouble(cursor.getColumnIndexOrThrow("sum_m"));
                namK     = cursor.getString(cursor.getColumnIndexOrThrow("name_klients"));

                namR = getString(R.string.stLabRep45);

                if (docdate.compareTo(this.dbDF.format(this.beginDat.getTime())) >= 0) {
                    RecordMoveKl m = new RecordMoveKl(docdate, namK, namR, 0.0, sum, "http://money/"+zId.toString());

                    repMap.put(docdate + "3" +  zId.toString(), m);
                } else {
                    beginOst += sum; // начальный остаток
                }
            }
            cursor.close();
        }
    }


    /**
     * Both accumulators are fields, so they are cleared first. Without that, a second press would
     * add the previous opening balance again and keep the old rows. Row order does not depend on
     * the order of the four readers, because the map sorts the rows. The layout is chosen by the
     * counterparty's group, and any group other than 1 gets the second layout.
     */
    private void runRep() {

        beginOst = 0.0;

        repMap.clear();

        runRepNkl();  // взяли данные по отгрузкам - наш приход

        runRepPrh();  // взяли данные по поступлениям - наш расход

        runRepMoneyI(); // взяли данные по аванс= от плательщика

        runRepMoneyP(); // взяли данные по аванс от получателя

        if (groupKl == 1) {
            runRepHTML_1();
        } else {
            runRepHTML_2();
        }

    }

    /**
     * Writes the report to move_kl.html in the reports folder, replacing any earlier file, and
     * opens it in HtmlRep. The first row shows beginOst, and each map row then sets the balance to
     * balance minus sumP plus sumR. The last row prints both column totals and the closing
     * balance. Example: starting at 70, a row with sumR 50 gives 120, then a row with sumP 20
     * gives 100, so the totals row shows 20, 50 and 100. If any write throws IOException, the
     * viewer is not started.
     */
    private void runRepHTML_1() {

        try{
            String fName = ComMod.getDirReports() + "/move_kl.html";
            FileWriter fWriter = new FileWriter(fName);

            fWriter.write( "<!DOCTYPE html>" );
            fWriter.write( "<html>" );
            fWriter.write( "<head><meta charset=\"utf-8\"></head>" );
            fWriter.write( "<body>" );
            fWriter.write( "<table border=\"1\" width=\"95%\" >" );

            StringBuffer h = new StringBuffer();
            h.append("<p>");
            h.append(getString(R.string.stLabRep35_1) + " " + this.nameKl); h.append("<br/>");
            h.append(getString(R.string.stLabRep02) + " " + this.localDF.format(this.beginDat.getTime()));
            h.append(" " + getString(R.string.stLabRep03) + " " + this.localDF.format(this.endDat.getTime()));
            h.append("</p>");

            fWriter.write(h.toString());

            fWriter.write( "<thead>" );
            fWriter.write( "<tr>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>" );
            fWriter.write( "<td>" + getString(R.string.stLabRep49) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep41) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep42) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep38) + "</td>" );
            fWriter.write( "</tr>" );
            fWriter.write( "</thead>" );

            // ostAll starts from the opening balance, while the two totals count only in-range
            // rows. So the closing figure always equals beginOst plus sumRAll minus sumPAll.
            Double ostAll = this.beginOst, sumRAll = 0.0, sumPAll = 0.0;

            fWriter.write( "<tr>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td>" + getString(R.string.stLabRep09) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(ostAll) + "</td>" );
            fWriter.write( "</tr>" );

            for(Map.Entry<String, Object> mRec : repMap.entrySet()) {
                RecordMoveKl r = ((RecordMoveKl)mRec.getValue());

                // Uses the same sign rule that built beginOst: sumR raises the balance and sumP
                // lowers it. The first data row therefore continues from the opening figure.
                ostAll = ostAll - r.sumP + r.sumR;
                sumPAll += r.sumP;
                sumRAll += r.sumR;

                fWriter.write("<tr align=\"right\">");
                fWriter.write( "<td width=\"10%\">" + r.dat + "</td>" );
                fWriter.write( "<td align=\"left\">" + "<a href=\""+r.link+"\">"+r.docName + "</a> " + r.nameKl + "</td>" );

                // A zero amount is left blank rather than printed, so a row shows a figure only on
                // its own side.
                if (r.sumP != 0.0) {
                    fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(r.sumP) + "</td>");
                } else {
                    fWriter.write( "<td width=\"10%\">" + "" + "</td>");
                }

                if (r.sumR != 0.0) {
                    fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(r.sumR) + "</td>");
                } else {
                    fWriter.write( "<td width=\"10%\">" + "" + "</td>");
                }

                fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(ostAll) + "</td>");
                fWriter.write( "</tr>");
            }

            fWriter.write( "<tr align=\"right\">" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(sumPAll) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(sumRAll) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(ostAll) + "</td>" );
            fWriter.write( "</tr>" );
            fWriter.write( "</table>" );
            fWriter.write( "</body>" );
            fWriter.write( "</html>" );
            fWriter.flush();
            fWriter.close();

            // The viewer receives the file path and a title string. Its result is not used here.
            Intent intent = new Intent().setClass(RepMoveKl.this, HtmlRep.class);
            intent.putExtra("repFile", fName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep35_1));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException ignored) { }

    }


    /**
     * Writes the same file, header and balance as runRepHTML_1 and is used when groupKl is not 1.
     * It puts sumR before sumP in both the rows and the totals row, and titles the last column
     * with stLabRep40 instead of stLabRep38. The headings stLabRep41 and stLabRep42 keep their
     * places, so in this layout each stands over the other amount.
     */
    private void runRepHTML_2() {

        try{
            String fName = ComMod.getDirReports() + "/move_kl.html";
            FileWriter fWriter = new FileWriter(fName);

            fWriter.write( "<!DOCTYPE html>" );
            fWriter.write( "<html>" );
            fWriter.write( "<head><meta charset=\"utf-8\"></head>" );
            fWriter.write( "<body>" );
            fWriter.write( "<table border=\"1\" width=\"95%\" >" );

            StringBuffer h = new StringBuffer();
            h.append("<p>");
            h.append(getString(R.string.stLabRep35_1) + " " + this.nameKl); h.append("<br/>");
            h.append(getString(R.string.stLabRep02) + " " + this.localDF.format(this.beginDat.getTime()));
            h.append(" " + getString(R.string.stLabRep03) + " " + this.localDF.format(this.endDat.getTime()));
            h.append("</p>");

            fWriter.write(h.toString());

            fWriter.write( "<thead>" );
            fWriter.write( "<tr>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>" );
            fWriter.write( "<td>" + getString(R.string.stLabRep49) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep41) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep42) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + getString(R.string.stLabRep40) + "</td>" );
            fWriter.write( "</tr>" );
            fWriter.write( "</thead>" );

            Double ostAll = this.beginOst, sumRAll = 0.0, sumPAll = 0.0;

            fWriter.write( "<tr>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td>" + getString(R.string.stLabRep09) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(ostAll) + "</td>" );
            fWriter.write( "</tr>" );

            for(Map.Entry<String, Object> mRec : repMap.entrySet()) {
                RecordMoveKl r = ((RecordMoveKl)mRec.getValue());

                // The running-balance formula is the same as in the first layout. Only the display
                // order of the amounts differs, so the closing figure is identical for the same
                // data.
                ostAll = ostAll - r.sumP + r.sumR;
                sumRAll += r.sumR;
                sumPAll += r.sumP;

                fWriter.write("<tr align=\"right\">");
                fWriter.write( "<td width=\"10%\">" + r.dat + "</td>" );
                fWriter.write( "<td align=\"left\">" + "<a href=\""+r.link+"\">"+r.docName + "</a> " + r.nameKl + "</td>" );

                if (r.sumR != 0.0) {
                    fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(r.sumR) + "</td>");
                } else {
                    fWriter.write( "<td width=\"10%\">" + "" + "</td>");
                }

                if (r.sumP != 0.0) {
                    fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(r.sumP) + "</td>");
                } else {
                    fWriter.write( "<td width=\"10%\">" + "" + "</td>");
                }

                fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(ostAll) + "</td>");
                fWriter.write( "</tr>");
            }

            fWriter.write( "<tr align=\"right\">" );
            fWriter.write( "<td width=\"10%\">" + "" + "</td>" );
            fWriter.write( "<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(sumRAll) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(sumPAll) + "</td>" );
            fWriter.write( "<td width=\"10%\">" + ComMod.fSum.format(ostAll) + "</td>" );
            fWriter.write( "</tr>" );
            fWriter.write( "</table>" );
            fWriter.write( "</body>" );
            fWriter.write( "</html>" );
            fWriter.flush();
            fWriter.close();

            Intent intent = new Intent().setClass(RepMoveKl.this, HtmlRep.class);
            intent.putExtra("repFile", fName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep35_1));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException ignored) { }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns from the selection screen are handled. Successful returns from
        // other screens are ignored, while other result codes go to the superclass. A missing
        // group extra falls back to 1, and a missing name extra leaves nameKl null.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_KL) {
                codeKl  = data.getLongExtra("selKlCode",0L);
                nameKl  = data.getStringExtra("selKlName");
                groupKl = data.getIntExtra("selKlGroup",1);

                butSelKl.setText(getString(R.string.stLabRep46) + ": "+nameKl);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * One report row. The constructor's fourth argument is stored in sumP and the fifth in sumR,
     * so callers pass 0.0 for the side that does not apply.
     */
    private class RecordMoveKl {
        public String dat    = "";
        public String nameKl = "";
        public String docName= "";
        public Double sumR   = 0.0;
        public Double sumP   = 0.0;
        public String link   = "";

        public RecordMoveKl(String docDate, String klName, String docNam, Double sumPay, Double sumRec, String docLink) {

            // The stored yyyy-MM-dd text is reformatted to the local medium date for display,
            // while the map key keeps the raw text for sorting. If parsing fails, the row still
            // appears with a blank date cell.
            final Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dbDF.parse(docDate));
                this.dat = localDF.format(cal.getTime());
            } catch (ParseException e) {
                this.dat = "";
            }
            this.nameKl  = klName;
            this.docName = docNam;
            this.sumP    = sumPay;
            this.sumR    = sumRec;
            this.link    = docLink;
        }
    }

}
