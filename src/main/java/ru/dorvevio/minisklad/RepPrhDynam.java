/*
 * Builds a purchase-dynamics report as an HTML file from the user's date range, grouping level and
 * optional single client. runRep reads the spinner, queries the joined prh_z and prh_tl tables
 * grouped by day, month or week, and leaves the result in curRep. It then calls runRepHTML, which
 * writes a table with optional quantity and sum columns plus a totals row, and opens HtmlRep to
 * show it. The period starts from a preset read from the "options" preferences, and the date
 * pickers change beginDat and endDat in place. The client is chosen in Klients and comes back
 * through onActivityResult into codeOneKl and nameOneKl.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Динамика закупок

public final class RepPrhDynam extends AppCompatActivity {
    
    private Button butBeginDat;        // кнопка Установки начального периода
    private Button butEndDat;          // кнопка Установка конечной даты периода
    private Button butOneKl;           // кнопка Выбор одного клиента
    private Spinner spinCodeDetal;     // типа детализации
    private CheckBox cBoxOneKl;        // выбор одного клиента
    private CheckBox cBoxKol;          // признак вывода в отчет количеств
    private CheckBox cBoxZSum;         // признак вывода в отчет суммы закупок
    
    /**
     * Set only inside runRep, read by runRepHTML, then closed by runRep, so it is valid only
     * during one report run.
     */
    private Cursor curRep;    // курсор для отчета
    
    private final DateFormat localDF   = DateFormat.getDateInstance(DateFormat.MEDIUM);   // формат локальной даты
    private final SimpleDateFormat svDFM  = new SimpleDateFormat("MMM yyyy");             // месяц и год для типа группы по месяцу
    private final SimpleDateFormat svDFW  = new SimpleDateFormat("dd MMM");               // день и месяц для типа группы по неделе
    /**
     * Produces the same yyyy-MM-dd text as docdate, so the query bounds compare correctly as
     * strings.
     */
    private final SimpleDateFormat dbDF   = new SimpleDateFormat("yyyy-MM-dd");   // формат даты для БД
    /**
     * Both calendars are replaced in onCreate by ComMod's preset period, and the date pickers then
     * change only year, month and day on these objects.
     */
    private Calendar beginDat   = Calendar.getInstance();    // дата начала периода отчета
    private Calendar endDat     = Calendar.getInstance();    // дата окончания периода отчета
    private final ComMod comMod = new ComMod();
    private SQLiteDatabase MyDB;           // база данных
    private DBHelper MyDBHelper;           // вспомогательный класс для работы с базой данных
    /**
     * Holds the spinner position: 1 groups by month, 2 by week, any other value by day. runRep
     * sets it and runRepHTML reads it for the caption and the row labels.
     */
    private Integer codeDetal = 0;      // тип детализации
    
    // Коды диалогов
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;
    final int REQUEST_CODE_SEL_KL = 50;
    final int REQUEST_CODE_REP_OPTIONS = 80;
    
    /**
     * 0 means no client filter; runRep, runRepHTML, onResume and the checkbox handler all test for
     * this value.
     */
    private Long codeOneKl = 0L;    // код выбранного клиента
    private String nameOneKl = "";  // наименование выбранного клиента
    
    // Обработчики для кнопок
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
     * Opens HelpInfo with a fixed help code; the returned result is not used.
     */
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            myIntent.putExtra("codeHelp", 102);
            startActivityForResult(myIntent, REQUEST_CODE_HELP);
        }
    };
    
    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };
    
    /**
     * Opens the Klients list for picking; the chosen id and name come back under
     * REQUEST_CODE_SEL_KL.
     */
    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent().setClass(RepPrhDynam.this, Klients.class);
            myIntent.putExtra("accountType", 1);
            myIntent.putExtra("flagAll", false);
            startActivityForResult(myIntent, REQUEST_CODE_SEL_KL);
        }
    };
    
    /**
     * Opens PrintOptions with a fixed document code; nothing from its result is read here.
     */
    private final View.OnClickListener listRepOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            myIntent.putExtra("codeDoc", 10);
            startActivityForResult(myIntent, REQUEST_CODE_REP_OPTIONS);
        }
    };
    
    /**
     * Unchecking hides the button and clears the stored client, so the next run covers all
     * clients. Checking shows the button with either the prompt text or the client still held from
     * an earlier pick.
     */
    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (cBoxOneKl.isChecked()) {
                butOneKl.setVisibility(View.VISIBLE);
                if (codeOneKl == 0) {
                    butOneKl.setText(getString(R.string.stLab43));
                } else {
                    butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
                }
            } else {
                butOneKl.setVisibility(View.GONE);
                codeOneKl = 0L;
                nameOneKl = "";
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_prh_dynam);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        ImageButton butRepOptions = findViewById(R.id.butRepOptions);
        Button butRun = findViewById(R.id.butRun);
        butOneKl = findViewById(R.id.butOneKl);
        
        // Обработчики для кнопок
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRepOptions.setOnClickListener(listRepOptions);
        butRun.setOnClickListener(listRun);
        butOneKl.setOnClickListener(listOneKl);
        
        cBoxOneKl = findViewById(R.id.cBoxOneKl);
        cBoxKol = findViewById(R.id.cBoxKol);
        cBoxZSum = findViewById(R.id.cBoxZSum);
        cBoxOneKl.setOnClickListener(listChBoxOneKl);
        
        // Читаем начальное значение периода
        SharedPreferences repOptionsSP = getSharedPreferences("options", MODE_PRIVATE);
        // The stored preset code, 0 if absent, is passed to ComMod to compute the starting begin
        // and end dates.
        Integer intPeriod = repOptionsSP.getInt("int_code", 0);
        // стартовый период дата начала
        beginDat = ComMod.getBeginDat(intPeriod);
        // стартовый период дата окончания
        endDat = ComMod.getEndDat(intPeriod);
        
        // Выводим даты периода на кнопках
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        
        // Заполняем данные спиннеров
        spinCodeDetal = findViewById(R.id.spinCodeDetal);
        // The order of items in R.array.codeDetal must match the positions runRep maps to day,
        // month and week grouping.
        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.codeDetal, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCodeDetal.setAdapter(adapter);
        
        // Открываем базу данных
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The readable database stays in MyDB for the activity's lifetime; runRep checks isOpen
        // before querying.
        MyDB = MyDBHelper.getReadableDatabase();
        
        // Включение рекламы
        AdView adView = findViewById(R.id.adView);
        // Ads load only when ComMod.flagAdMob is set; otherwise the view is hidden with GONE so it
        // takes no space.
        if (ComMod.flagAdMob) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the client button caption each time the activity returns to the foreground.
        // Visibility is left to the checkbox handler.
        if (codeOneKl == 0) {
            butOneKl.setText(getString(R.string.stLab43));
        } else {
            butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
        }
    }
    
    // установка начальной даты периода
    private void showBeginDD() {
        // The callback writes into the existing beginDat object, so the time-of-day fields set by
        // ComMod are kept.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based like Calendar.MONTH, so monthOfYear is stored
                // unchanged.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog beginDD;
        // The picker opens on the current beginDat so the user edits from the shown date.
        beginDD = new DatePickerDialog(this, myCallBack
                , beginDat.get(Calendar.YEAR)
                , beginDat.get(Calendar.MONTH)
                , beginDat.get(Calendar.DAY_OF_MONTH));
        beginDD.setTitle(getString(R.string.stLab11));
        beginDD.show();
    }
    
    // установка конечной даты периода
    private void showEndDD() {
        // Works like showBeginDD but for endDat and its button.
        DatePickerDialog.OnDateSetListener endCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based like Calendar.MONTH, so monthOfYear is stored
                // unchanged.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        
        DatePickerDialog endDD;
        endDD = new DatePickerDialog(this, endCallBack
                , endDat.get(Calendar.YEAR)
                , endDat.get(Calendar.MONTH)
                , endDat.get(Calendar.DAY_OF_MONTH)
        );
        endDD.setTitle(getString(R.string.stLab12));
        endDD.show();
    }
    
    // Запуск отчета
    private void runRep() {
        //определяем тип детализации
        codeDetal = spinCodeDetal.getSelectedItemPosition();
        if (MyDB.isOpen()) {
            // Each row sums all document lines in one group: kol adds quantities, and zsum adds
            // each quantity times zcen. m is the year followed by the two-digit month, and w is
            // the year followed by the strftime %W week number, in which weeks start on Monday.
            // min_docdate and max_docdate give the first and last document days in the group and
            // are used for the week labels.
            String[] columns = {
                    "t.[_id]",
                    "z.[docdate] AS docdate",
                    "MIN(z.[docdate]) AS min_docdate",
                    "MAX(z.[docdate]) AS max_docdate",
                    "strftime('%Y%W', z.[docdate]) AS w",
                    "strftime('%Y%m', z.[docdate]) AS m",
                    "SUM(t.[kol]) AS kol",
                    "SUM(t.[kol] * t.[zcen]) AS zsum"
            };
            String groupBy;
            // For day grouping the key is docdate itself, so the selected docdate equals the group
            // date. For month grouping any docdate in the group still formats to the same month
            // label.
            switch (codeDetal) {
                case 1: {
                    groupBy = "m";
                    break;
                }
                case 2: {
                    groupBy = "w";
                    break;
                }
                default: {
                    groupBy = "docdate";
                }
            }
            // сборка данных
            if (codeOneKl == 0) {
                // Dates are stored and compared as yyyy-MM-dd text, so string order equals date
                // order. The end bound is inclusive, so documents dated on the end day itself
                // count.
                String sel = "(z.[docdate] >= ?)AND(z.[docdate] <= ?)" +
                "AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])";
                // The values bind to the ? placeholders by position, begin date first, then end
                // date.
                String[] selArg = new String[]{
                        dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime())
                };
                // groupBy is SQLiteDatabase.query's GROUP BY argument. Each output row is one day,
                // month or week, and rows are ordered by docdate.
                curRep =  MyDB.query("prh_z z, prh_tl t ",
                        columns, sel, selArg, groupBy, null,
                        "docdate COLLATE LOCALIZED ASC");
            } else {
                // Adds the client filter ahead of the date bounds, so selArg must list the client
                // id first.
                String sel = "(z.[id_klients] = ?)" +
                "AND(z.[docdate] >= ?)AND(z.[docdate] <= ?)" +
                "AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])";
                String[] selArg = new String[]{
                        codeOneKl.toString(),
                        dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime())
                };
                curRep =  MyDB.query("prh_z z, prh_tl t ",
                        columns, sel, selArg, groupBy, null,
                        "docdate COLLATE LOCALIZED ASC");
            }
            // runRepHTML reads curRep, so the cursor may be closed only after it returns.
            runRepHTML();
            curRep.close();
        } else
            curRep = null;
    }
    
    
    private void runRepHTML() {
        // запуск отчета по формату html
        String repPath = ComMod.getDirReports() + "/prhdynam.html";
        try {
            // FileWriter uses the platform default charset, which on Android is UTF-8, matching
            // the meta tag below.
            FileWriter sw = new FileWriter(repPath); // файл для вывода html
            sw.write("<!DOCTYPE html>");
            sw.write("<html>");
            sw.write("<head><meta charset=\"utf-8\"></head>");
            sw.write("<body>");
            sw.write("<table border=\"1\" width=\"95%\" >");
            sw.write("<p>" + getString(R.string.stLabRep50_1) + "<br/>");
            // печатаем данные выбранного клиента
            if (codeOneKl != 0) {
                sw.write(getString(R.string.stLab26) + ": "+ nameOneKl + "<br/>");
            }
            // The caption line uses the same codeDetal cases as runRep's grouping, so the caption
            // always matches the rows.
            switch (codeDetal) {
                case 1: {
                    sw.write(getString(R.string.stLabRep20) + "<br/>");
                    break;
                }
                case 2: {
                    sw.write(getString(R.string.stLabRep21) + "<br/>");
                    break;
                }
                default: {
                    sw.write(getString(R.string.stLabRep22) + "<br/>");
                }
            }
            // Выводим периоды начало
            sw.write(getString(R.string.stLabRep02) + " "
                    + localDF.format(beginDat.getTime()) + " "
                    + getString(R.string.stLabRep03) + " "
                    + localDF.format(endDat.getTime()) + "</p>");
            sw.write("<thead>");
            // Заголовок
            sw.write("<tr>");
            sw.write("<td>" + getString(R.string.stLabRep23) + "</td>");
            // The header, each data row and the totals row all test the same two checkboxes, so
            // the column counts line up.
            if (cBoxKol.isChecked()) {
                sw.write("<td>" + getString(R.string.stLabRep13) + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                sw.write("<td>" + getString(R.string.stLabRep24) + "</td>");
            }
            sw.write("</tr>");
            sw.write("</thead>");
            // Данные
            Double totKol = 0d;
            Double totZSum = 0d;
            int len = curRep.getCount();
            for (int i = 0; i < len; i++) {
                curRep.moveToPosition(i);
                // The docdate column text is parsed back into a Calendar for formatting; the week
                // case below uses the min and max columns instead.
                Calendar ldat = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("docdate")));
                String ldatStr;
                switch (codeDetal) {
                    case 1: {
                        ldatStr = svDFM.format(ldat.getTime());
                        break;
                    }
                    case 2: {
                        // A week row is labeled with its first and last actual document days, not
                        // the calendar week's bounds. If a week has documents only on a Tuesday
                        // and a Thursday, the label spans just those two days.
                        Calendar minDat = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("min_docdate")));
                        Calendar maxDat = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("max_docdate")));
                        ldatStr = svDFW.format(minDat.getTime()) + "-" + svDFW.format(maxDat.getTime());
                        break;
                    }
                    default: {
                        ldatStr = localDF.format(ldat.getTime());
                    }
                }
                // getDouble reads the SQL sums; quantities and prices may be fractional, so
                // doubles keep the totals from being truncated.
                Double kol = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
                Double zSum = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
                totKol += kol;
                totZSum += zSum;
                sw.write("<tr align=\"right\">");
                sw.write("<td align=\"left\">" + ldatStr + "</td>");
                if (cBoxKol.isChecked()) {
                    sw.write("<td width=\"10%\">" + ComMod.fCount.format(kol) + "</td>");
                }
                if (cBoxZSum.isChecked()) {
                    sw.write("<td width=\"10%\">" + ComMod.fSum.format(zSum) + "</td>");
                }
                sw.write("</tr>");
            }
            // Выводим итоги
            sw.write("<tr align=\"right\">");
            // The totals row uses the same alignment and widths as the data rows so its numbers
            // sit under their columns.
            sw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            if (cBoxKol.isChecked()) {
                sw.write("<td width=\"10%\">" + ComMod.fCount.format(totKol) + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                sw.write("<td width=\"10%\">" + ComMod.fSum.format(totZSum) + "</td>");
            }
            sw.write("</tr>");
            sw.write("</table>");
            sw.write("</body>");
            sw.write("</html>");
            // The file is flushed and closed before HtmlRep starts, so the viewer reads complete
            // content.
            sw.flush();
            sw.close();
            // Вызываем активность для  просмотра отчета
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", repPath);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep50));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException ex) {
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // обработчик результатов диалогов
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL: {
                    // выбор клиента для вывода одного клиента в отчет
                    codeOneKl = data.getLongExtra("selKlCode", 0L);
                    nameOneKl = data.getStringExtra("selKlName");
                    // The caption is set here as well as in onResume, so the button shows the new
                    // client right away.
                    butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
