/*
 * Builds an HTML report of each client's net money for a date range and shows it in HtmlRep. The
 * start and end dates come from ComMod for the interval code stored by PrintOptions, and the user
 * can change them with date pickers. A run first sums the money table grouped by id_klient_i,
 * subtracting those totals, then grouped by id_klient_p, adding them. It then fills in names and
 * groups from the klients table and re-keys the records by name for alphabetical order. Finally it
 * writes cost.html, printing only clients of group indGroup. Both maps are scratch state that is
 * cleared at the start and end of every run.
 */
package ru.dorvevio.minisklad;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RepCost extends AppCompatActivity {
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);// форматы дат
    /**
     * Formats dates as text for the docdate comparisons; comparing strings gives date order only
     * because year-month-day text sorts the same way as the dates it holds.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private Button butBeginDat;
    private Button butEndDat;
    /**
     * Both calendars are replaced in onCreate by ComMod values and then changed in place by the
     * date pickers; the time of day does not matter because dbDF drops it.
     */
    private Calendar beginDat=Calendar.getInstance();
    private Calendar endDat=Calendar.getInstance();
    final int REQUEST_CODE_HELP=20;
    final int REQUEST_CODE_HTML =30;
    final int REQUEST_CODE_REP_OPTIONS =80;
    private final ComMod comMod=new ComMod();

    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    /**
     * Only clients whose group equals this value get a row and count toward the total; nothing in
     * this class changes it from 3.
     */
    private Integer indGroup=3;// группа клиентов, попадающих в отчет

    /**
     * Working map keyed by client code, holding RecordDolg values while a run is in progress.
     */
    private TreeMap<Integer, Object> repMap=new TreeMap<>();
    /**
     * The same records keyed by a name-based string, so that iterating it yields rows in
     * alphabetical order.
     */
    private TreeMap<String, Object> repMapSort=new TreeMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_cost);
        butBeginDat =(Button)findViewById(R.id.butBeginDat);
        butEndDat =(Button)findViewById(R.id.butEndDat);
        ImageButton butHelp=(ImageButton)findViewById(R.id.butHelp);
        ImageButton butRepOptions =(ImageButton)findViewById(R.id.butRepOptions);
        Button butRun =(Button)findViewById(R.id.butRun);
        butEndDat.setOnClickListener(listEnd);
        butBeginDat.setOnClickListener(listBegin);
        butHelp.setOnClickListener(listHelp);
        butRepOptions.setOnClickListener(listRepOptions);
        butRun.setOnClickListener(listRun);
        // читаем код интервала периода ведения учета и устанавливаем начальную
        // и конечную даты отчета
        SharedPreferences sp = getSharedPreferences("options", Context.MODE_PRIVATE);
        // This is the interval code that PrintOptions saves for code 10. The dates are computed
        // only here, so a new interval chosen through the options button takes effect the next
        // time this screen is created.
        Integer intCode=sp.getInt("int_code",0);
        beginDat=ComMod.getBeginDat(intCode);
        endDat=ComMod.getEndDat(intCode);
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        // The readable database is opened once and used by every later run of the report.
        MyDBHelper = new DBHelper(this,comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();
        AdView adView=(AdView)findViewById(R.id.adView);
        // An ad is requested only when ComMod.flagAdMob is set; otherwise the ad view is removed
        // from the layout.
        if(ComMod.flagAdMob){
            AdRequest adRequest=new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else{
            adView.setVisibility(View.GONE);
        }
    } // end onCreate

    private final View.OnClickListener listEnd=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };
    private final View.OnClickListener listBegin=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };
    private final View.OnClickListener listHelp =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent().setClass(getApplicationContext(),HelpInfo.class);
            intent.putExtra("codeHelp",150);// код справки
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
    private final View.OnClickListener listRepOptions=new View.OnClickListener(){
        @Override
        public void onClick(View v) {//параметры PRINT
            Intent intent=new Intent().setClass(getApplicationContext(),PrintOptions.class);
            // Code 10 makes PrintOptions show only the interval spinner.
            intent.putExtra("codeDoc",10);// код документа
            startActivityForResult(intent, REQUEST_CODE_REP_OPTIONS);
        }
    };
    private final View.OnClickListener listRun=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            runRep();// прогоняем отчет
        }
    };

    /**
     * Opens a picker preset to the current begin date, and the callback changes beginDat in place.
     * Nothing keeps begin before end: a begin date later than the end date matches no rows, and
     * the report shows only a zero total.
     */
    private void showBeginDD(){
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        android.app.DatePickerDialog dialog=new android.app.DatePickerDialog(this,myCallBack,
                beginDat.get(Calendar.YEAR),beginDat.get(Calendar.MONTH),beginDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }

    /**
     * Mirrors showBeginDD for the end date, changing endDat in place and relabelling its button.
     */
    private void showEndDD(){
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        android.app.DatePickerDialog dialog=new android.app.DatePickerDialog(this,myCallBack,
                endDat.get(Calendar.YEAR),endDat.get(Calendar.MONTH),endDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab12));
        dialog.show();
    }

    /**
     * Totals sum_m in the date range per id_klient_i and subtracts each total from that client's
     * balance; a code not yet in repMap gets a new record holding the negated sum. For example,
     * 300 of such rows for one client starts that client at -300.
     */
    private void runRepMoneyI(){//сумма денег по клиентам
        final String[] columnsD = {"id_klient_i", "SUM(sum_m) AS sum_money"};
        // The range includes both ends: rows dated on the end date itself count. When begin
        // equals end, the rows of that one day match.
        final String selection = "(" + "docdate" + " >= ?)AND(" + "docdate" + " <= ?)";
        // набираем даты для отбора
        final String[] selectionArgs = {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()) };
        // If the database is closed, nothing is added and the report ends up with no client rows.
        if (MyDB.isOpen()) {
            Cursor m = MyDB.query("money", columnsD, selection , selectionArgs,
                    "id_klient_i", null, null);
            Integer col1=m.getColumnIndexOrThrow("id_klient_i");//код клиента
            Integer col2=m.getColumnIndexOrThrow("sum_money");//сумма
            // GROUP BY returns one row per code, and the loop visits the rows by position from 0
            // to getCount minus 1.
            for (int i = 0; i < m.getCount(); i++) {
                m.moveToPosition(i);
                Integer cod=m.getInt(col1);//код клиента
                Double sum=m.getDouble(col2);//сумма
                if(repMap.containsKey(cod)){
                    // запись уже есть в mапе, вычитаем сумму
                    ((RecordDolg)repMap.get(cod)).sumDolg-=sum;
                }
                else{
                    // записи еще нет в map, добавляем ее
                    RecordDolg r=new RecordDolg(cod,-sum);
                    repMap.put(cod,r);
                }
            }
            m.close();
        }
    }

    /**
     * Repeats the same grouped query for id_klient_p but adds the totals, so after runRepMoneyI a
     * client with 300 under id_klient_i and 500 under id_klient_p ends at 200.
     */
    private void runRepMoneyP(){//сумма денег по клиентам (как в предыдущем варианте, но наоборот)
        final String[] columnsD = {"id_klient_p", "SUM(sum_m) AS sum_money"};
        final String selection = "(" + "docdate" + " >= ?)AND(" + "docdate" + " <= ?)";
        // набираем даты для отбора
        final String[] selectionArgs = {dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()) };
        if (MyDB.isOpen()) {
            Cursor m = MyDB.query("money", columnsD, selection , selectionArgs,
                    "id_klient_p", null, null);
            Integer col1=m.getColumnIndexOrThrow("id_klient_p");//код клиента
            Integer col2=m.getColumnIndexOrThrow("sum_money");//сумма
            for (int i = 0; i < m.getCount(); i++) {
                m.moveToPosition(i);
                Integer cod=m.getInt(col1);//код клиента
                Double sum=m.getDouble(col2);//сумма
                if(repMap.containsKey(cod)){
                    // запись уже есть в mапе, добавляем сумму
                    ((RecordDolg)repMap.get(cod)).sumDolg+=sum;
                }
                else{
                    // записи еще нет в map, добавляем ее
                    RecordDolg r=new RecordDolg(cod,sum);
                    repMap.put(cod,r);
                }
            }
            m.close();
        }
    }

    /**
     * Reads every client row but fills in the name and group only for codes that already have a
     * record. A code with no klients row keeps the name "" and group 1, so with indGroup at 3 it
     * is never printed.
     */
    private void runRepKlients() {//Данные по клиентам (код, группа, наименование)
        if (MyDB.isOpen()) {
            Cursor m = MyDB.query("klients", null, null, null, null, null, null);
            Integer col1 = m.getColumnIndexOrThrow("id");
            Integer col2 = m.getColumnIndexOrThrow("type_kl");
            Integer col3 = m.getColumnIndexOrThrow("name");
            for (int i = 0; i < m.getCount(); i++) {
                m.moveToPosition(i);
                Integer cod = m.getInt(col1);// код
                if (repMap.containsKey(cod)) {// только если по нему были операции
                    Integer type = m.getInt(col2);// группа
                    String nameKlient = m.getString(col3);// наименование
                    ((RecordDolg)repMap.get(cod)).nameKlient=nameKlient;
                    ((RecordDolg)repMap.get(cod)).group=type;
                }
            }
            m.close();
        }
    }

    /**
     * The order of the steps matters: both money passes must run before runRepKlients, because
     * that pass fills in only records that already exist.
     */
    private void runRep(){
        repMap.clear();
        repMapSort.clear();
        runRepMoneyI();//сумма денег по клиентам
        runRepMoneyP();//сумма денег по клиентам (как в предыдущем варианте, но наоборот)
        runRepKlients();//Данные по клиентам (код, группа, наименование)

        Set set = repMap.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            RecordDolg r=(RecordDolg)entry.getValue();
            // The key is the uppercased name plus "[(" code ")]", so clients with the same name
            // stay separate. Rows sort by name regardless of case, then by code as text: for name
            // "abc", "ABC[(12)]" comes before "ABC[(3)]" because '1' sorts before '3'.
            repMapSort.put(r.nameKlient.toUpperCase()+"["+"("+r.code.toString()+")"+"]",new RecordDolg(r));
        }

        runRepHTML_2();

        repMap.clear();
        repMapSort.clear();
    }

    private void runRepHTML_2(){
        // Each run overwrites the same cost.html in the reports directory that ComMod provides.
        String fileName=ComMod.getDirReports()+"/cost.html";
        String s;

        try (FileWriter outStream = new FileWriter(fileName)) {
            outStream.write("<!DOCTYPE html>");// верхняя часть файла html
            outStream.write("<html>");
            outStream.write("<head>"+"<meta charset=\"utf-8\">"+"</head>");
            outStream.write("<body>");
            outStream.write("<table " +"border=\"1\" "+ "width=\"95%\" " +">");
            outStream.write("<p>"+getString(R.string.stLabRep80)+"<br/>");
            outStream.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+" "+
                    getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");// сопроводительные слова для файла html
            // имена столбцов таблицы с итогами
            outStream.write("<thead>");
            // линия заголовка таблицы
            outStream.write("<tr>");
            outStream.write("<td>"+getString(R.string.stLabRep82)+"</td>");
            outStream.write("<td>"+getString(R.string.stLabRep10)+"</td>");
            outStream.write("</tr>");
            outStream.write("</thead>");
            // собственно строки таблицы
            Double itog=0.0;
            Set set = repMapSort.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                RecordDolg r=(RecordDolg)entry.getValue();
                // Zero balances are skipped, including clients whose subtracted and added sums
                // cancel exactly.
                if(r.sumDolg.compareTo(0.0)!=0  ){
                    if(r.group==indGroup){
                        itog+=r.sumDolg;
                        outStream.write("<tr align=\"right\">");
                        outStream.write("<td align=\"left\">"+r.nameKlient+"</td>");
                        s=ComMod.fSum.format(r.sumDolg);
                        outStream.write("<td width=\"10%\">"+s+"</td>");
                        outStream.write("</tr>");
                    }
                }
            }
            // строка итогов
            outStream.write("<tr align=\"right\">");
            outStream.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");//Итого
            s=ComMod.fSum.format(itog);
            outStream.write("<td width=\"10%\">"+s+"</td>");
            outStream.write("</tr>");

            outStream.write("</table>");
            outStream.write("</body>");
            outStream.write("</html>");
            outStream.flush();
            outStream.close();
            // показываем полученный файл
            Intent intent=new Intent().setClass(this,HtmlRep.class);
            intent.putExtra("repFile",fileName);// путь к файлу отчета
            intent.putExtra("repFileUserName",getString(R.string.stLabRep81));// имя отчета для пользователя
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One client's row: code and sum are set on creation, while name and group stay "" and 1 until
     * runRepKlients fills them in.
     */
    private class RecordDolg{
        public Integer code=1;
        public Integer group=1;
        public Double sumDolg=0.0;
        public String nameKlient="";

        public RecordDolg(Integer code1,Double sum1){
            code=code1;
            sumDolg=sum1;
            nameKlient="";
            group=1;
        }

        /**
         * Copies all four fields; they are immutable wrapper and String values, so the copy can
         * share them.
         */
        public RecordDolg(RecordDolg r){
            code=r.code;
            sumDolg=r.sumDolg;
            nameKlient=r.nameKlient;
            group=r.group;
        }
    }

    /**
     * Only results other than RESULT_OK are passed to super, and no request code triggers any work
     * here, so returning from help, options or the viewer leaves the dates unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode!=Activity.RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
