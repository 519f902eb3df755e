/*
 * Builds a stock-balance report as an HTML file and opens it in HtmlRep. onCreate binds the option
 * checkboxes and buttons, sets the default end date and opens the database. runRep picks a data
 * source: either current balances, or balances up to the chosen date after refilling two temporary
 * tables with purchase and outgoing totals. It filters by name, leaves the cursor in curRep and
 * calls runRepHTML, which reads that cursor and can keep only goods bought from one selected
 * counterparty. runRepHTML merges rows per item when the purchase-price column is off, then writes
 * the table with totals. The counterparty comes back through onActivityResult and the date through
 * showDat.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import ru.dorvevio.minisklad.rec.OstRec;

public final class RepOst extends AppCompatActivity {

    /**
     * Request codes let onActivityResult tell child results apart; only the counterparty selection
     * result is handled there, and the HTML viewer's result is ignored.
     */
    final int REQUEST_CODE_HTML = 1;
    final int REQUEST_CODE_SEL_KL = 2;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private Cursor curRep;
    /**
     * Formats the end date for the SQL bound compared against docdate in both temporary-table
     * inserts.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Locale date format used only for display, on the date button and in the report header.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private CheckBox cBoxKol;
    private CheckBox cBoxPack;
    private CheckBox cBoxPCen;
    private CheckBox cBoxPSum;
    private CheckBox cBoxZCen;
    private CheckBox cBoxZCenAvg;
    private CheckBox cBoxZSum;
    private CheckBox cBoxZero;
    private CheckBox cBoxZeroOnly;
    private CheckBox cBoxDat;
    private Button butDat;
    private Button butOneKl;
    private CheckBox cBoxOneKl;
    /**
     * Upper bound of the date-limited report; documents count only when docdate is strictly before
     * it, which is why onCreate moves it to the next day.
     */
    private Calendar endDat = Calendar.getInstance();
    private TextView selName;
    private final ComMod comMod = new ComMod();
    /**
     * Zero means no counterparty is selected; onActivityResult sets it and unchecking cBoxOneKl
     * resets it to zero together with nameOneKl.
     */
    private Long codeOneKl = 0L;
    private String nameOneKl = "";

    // Событие нажатия. Запуск отчета
    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    // Событие нажатия. Ввод даты
    private View.OnClickListener listDat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDat();
        }
    };

    // Событие нажатия. Выбор контрагента
    private View.OnClickListener listOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the counterparty list; the chosen code and name return as selKlCode and
            // selKlName under REQUEST_CODE_SEL_KL.
            Intent intent = new Intent().setClass(RepOst.this, Klients.class);
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    // Событие нажатия. Клиент
    private View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(cBoxOneKl.isChecked()){
                butOneKl.setVisibility(View.VISIBLE);
                // The button shows a prompt until a counterparty has been picked, then shows the
                // picked name.
                if(codeOneKl == 0) {
                    butOneKl.setText(getString(R.string.stLab43));
                }else{
                    butOneKl.setText(getString(R.string.stLab26)+": "+nameOneKl);
                }
            }else{
                butOneKl.setVisibility(View.GONE);
                // Clearing the selection here means runRepHTML neither filters by counterparty nor
                // prints its name in the header.
                codeOneKl = 0L;
                nameOneKl ="";
            }
        }
    };


    // Событие нажатия. Показ флажка вывода только нулевых остатков
    private View.OnClickListener listChBoxZero = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(cBoxZero.isChecked()){
                cBoxZeroOnly.setVisibility(View.VISIBLE);
                // ZeroOnly is unchecked on every toggle, so it cannot stay active while hidden or
                // carry over when zero rows are turned back on.
                cBoxZeroOnly.setChecked(false);
            }else{
                cBoxZeroOnly.setVisibility(View.GONE);
                cBoxZeroOnly.setChecked(false);
            }

        }
    };

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_ost);

        cBoxKol = (CheckBox) findViewById(R.id.cBoxKol);
        cBoxPack = (CheckBox)  findViewById(R.id.cBoxPack);
        cBoxZCen = (CheckBox)  findViewById(R.id.cBoxZCen);
        cBoxZCenAvg = (CheckBox)  findViewById(R.id.cBoxZCenAvg);
        cBoxZSum = (CheckBox)  findViewById(R.id.cBoxZSum);
        cBoxPCen = (CheckBox)  findViewById(R.id.cBoxPCen);
        cBoxPSum = (CheckBox)  findViewById(R.id.cBoxPSum);

        cBoxZero = (CheckBox)  findViewById(R.id.cBoxZero);
        cBoxZeroOnly = (CheckBox)  findViewById(R.id.cBoxZeroOnly);

        cBoxDat = (CheckBox)  findViewById(R.id.cBoxDat);
        selName = (TextView) findViewById(R.id.editSelName);
        butOneKl = (Button) findViewById(R.id.butOneKl);
        cBoxOneKl = (CheckBox)  findViewById(R.id.cBoxOneKl);


        Button butRun = (Button) findViewById(R.id.butRun);
        butRun.setOnClickListener(listRun);
        butOneKl.setOnClickListener(listOneKl);
        cBoxOneKl.setOnClickListener(listChBoxOneKl);

        // Событие для cBoxZero
        cBoxZero.setOnClickListener(listChBoxZero);

        butDat = (Button)  findViewById(R.id.butDat);
        butDat.setOnClickListener(listDat);

        // Truncating to midnight and adding one day gives the start of tomorrow, so a report
        // opened at any hour includes every document dated today under the docdate < bound rule.
        endDat.set(Calendar.HOUR_OF_DAY,0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.DAY_OF_MONTH,1);
        butDat.setText(localDF.format(endDat.getTime()));

        // The helper is built with the schema version kept in ComMod; runRep's deletes and inserts
        // into the temporary tables go through the database handle opened below.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB =  MyDBHelper.getReadableDatabase();

        // Рекламка
        AdView adView = findViewById(R.id.adView);
        // Ads load only when the global flag is set; otherwise the banner is removed from the
        // layout.
        if(ComMod.flagAdMob){
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Возможно, изменилось имя
        if(codeOneKl == 0) {
            // Same label rule as listChBoxOneKl, reapplied whenever the screen returns to the
            // foreground.
            butOneKl.setText(getString(R.string.stLab43));
        }else{
            butOneKl.setText(getString(R.string.stLab26)+": "+nameOneKl);
        }

    }

    /**
     *  Получаем список кодов товаров, которые закупались у контрагента
     *
     * @param codeKl код контрагента, для которого выбираем
     * @return список кодов товаров
     */
    private HashSet<String> getListPst(Long codeKl){
        // Item ids are stored as strings, so callers must compare with id_goods.toString(), as
        // runRepHTML does.
        HashSet<String> ret = new HashSet<>();
        String sql = "";

        // Collects every item appearing on any purchase document of this counterparty; the id is a
        // Long joined straight into the SQL text.
        sql = "SELECT DISTINCT t.id_goods" +
                " FROM prh_z z, prh_tl t" +
                " WHERE (z.id = t.id_z)" +
                " AND (z.id_klients = " + codeKl + ")" +
                " ORDER BY t.id_goods";

        // If the database is closed the set stays empty, and runRepHTML's filter then drops every
        // row.
        if(MyDB.isOpen()){
            Cursor cur = MyDB.rawQuery(sql,null);
            for(int i=0;i<cur.getCount();i++){
                cur.moveToPosition(i);
                ret.add(Integer.valueOf(cur.getInt(cur.getColumnIndexOrThrow("id_goods"))).toString());
            }
            cur.close();
        }

        return ret;
    }

    /**
     * Подготовка запросов и проверка условий
     *
     */
    private void runRep(){
        // Rows of one item sort together by upper-case name, and within an item the largest
        // quantity and then the highest purchase price come first, so the first row seen per item
        // is that one.
        String sortSQL = "upname COLLATE LOCALIZED ASC, ost_kol DESC, zcen DESC ";
        // All columns plus two computed products; runRepHTML recomputes its sums from ost_kol,
        // zcen and pcen instead of reading these.
        String[] columns = { "*", "ost_kol * zcen AS zsum", "ost_kol * pcen AS psum" };
        // ищем строку фильтра
        String selWhere = "upname LIKE ? ";
        // The typed text is trimmed, upper-cased and wrapped in wildcards, so " tea " becomes
        // "%TEA%" and matches any upname containing TEA; empty text gives "%%".
        String selNameLike = "%" + selName.getText().toString().trim().toUpperCase() + "%";
        String[] selWhereArgs = {selNameLike};
        // Single bind value shared by both INSERT statements below.
        final String[] selArg = {dbDF.format(endDat.getTime())};

        // надо считать на указанную дату. Создаем таблицы
        if(cBoxDat.isChecked()){

            if(MyDB.isOpen()){

                // очищаем таблицы
                MyDB.delete("nkl_itog_temp",null,null);
                MyDB.delete("prh_itog_temp",null,null);

                // поместить в prh_itog_temp все закупки
                String sql = "INSERT INTO prh_itog_temp" +
                        " SELECT        [prh_tl].[_id]," +
                        "        [prh_tl].[id_goods]," +
                        "        [prh_tl].[zcen]," +
                        "        [prh_z].[id_stores]," +
                        "        SUM ([prh_tl].[kol]) AS [prh_kol]" +
                        " FROM   [prh_z], [prh_tl]" +
                        " WHERE  ([prh_z].[id] = [prh_tl].[id_z]) AND ([prh_z].[docdate] < ?)" +
                        " GROUP  BY [prh_tl].[id_goods]," +
                        "           [prh_tl].[zcen]," +
                        "          [prh_z].[id_stores] ";

                // The date string fills the single ? placeholder.
                MyDB.execSQL(sql,selArg);

                // поместить в nkl_itog_temp все расходы
                sql = "INSERT INTO nkl_itog_temp" +
                        " SELECT        [nkl_tl].[_id]," +
                        "        [nkl_tl].[id_goods]," +
                        "        [nkl_tl].[zcen]," +
                        "        [nkl_z].[id_stores]," +
                        "        SUM ([nkl_tl].[kol]) AS [nkl_kol]" +
                        " FROM   [nkl_z], [nkl_tl]" +
                        " WHERE  ([nkl_z].[id] = [nkl_tl].[id_z]) AND ([nkl_z].[docdate] < ?)" +
                        " GROUP  BY [nkl_tl].[id_goods]," +
                        "           [nkl_tl].[zcen]," +
                        "           [nkl_z].[id_stores]" ;

                MyDB.execSQL(sql,selArg);

                // выдаем либо с нулем либо нет
                if (cBoxZero.isChecked()) {
                    // запускаем с нулем
                    curRep = MyDB.query("rest_with_zero_temp", columns, selWhere , selWhereArgs, null, null, sortSQL);
                } else {
                    // запускаем без нуля
                    curRep = MyDB.query("rest_temp", columns, selWhere, selWhereArgs, null, null, sortSQL);
                }

                // запустим отчет
                runRepHTML();
                curRep.close();

            }else{
                // With a closed database no report is built and nothing is shown to the user.
                curRep = null;
            }

        }else {

            // Without a date, current balances come from rest or rest_with_zero using the same
            // filter, columns and sort.
            if (MyDB.isOpen()) {

                // выдаем либо с нулем либо нет
                if (cBoxZero.isChecked()) {
                    // запускаем вместе с нулем
                    curRep = MyDB.query("rest_with_zero", columns, selWhere , selWhereArgs, null, null, sortSQL);
                } else {
                    // запускаем без нуля
                    curRep = MyDB.query("rest", columns, selWhere, selWhereArgs, null, null, sortSQL);
                }

                // запустим отчет
                runRepHTML();
                curRep.close();

            }else{
                curRep = null;
            }
        }
    }


    /**
     * Заполнение данными документа
     *
     */
    private void runRepHTML() {

        // Путь к файлу отчета
        String nameFile = ComMod.getDirReports()+"/rests.html";

        // Коды товаров, закупленных у выбранного контрагента
        HashSet<String> pstHS;

        // Массив для формирования отчета
        ArrayList<OstRec> dannie = new ArrayList<OstRec>();

        // The writer overwrites rests.html in the reports directory on every run and is closed by
        // try-with-resources on all paths.
        try (FileWriter fw = new FileWriter(nameFile)) {

            // A null set means no counterparty filter, both when the box is unchecked and when
            // nothing has been picked yet.
            if(cBoxOneKl.isChecked() && codeOneKl != 0L) {
                // флаг для одного контрагента
                pstHS = getListPst(codeOneKl);
            }else{
                pstHS = null;
            }

            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"></head>");
            fw.write("<body>");
            fw.write("<p>");
            fw.write(getString(R.string.stLabRep12_1)+ "<br/>");
            // The date line appears only in date mode; the counterparty line appears whenever a
            // code is set.
            if(cBoxDat.isChecked()) {fw.write(getString(R.string.stRepOstTemp)+ " " + localDF.format(endDat.getTime()) +"<br/>");}
            if(codeOneKl != 0L) {fw.write(getString(R.string.stLab26)+ ": " + nameOneKl +"<br/>");}
            fw.write("</p>");
            // Each optional column is guarded by the same checkbox in the header, in both row
            // variants and in the totals row, so all four places must change together to keep
            // cells aligned.
            fw.write("<table border=\"1\" width=\"95%\" >");

            // Шапка таблицы
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td>" + getString(R.string.stLabRep28) + "</td>");
            if(cBoxKol.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep13) + "</td>");}
            if(cBoxPack.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep14) + "</td>");}
            if(cBoxPCen.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep15) + "</td>");}
            if(cBoxPSum.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep16) + "</td>");}
            if(cBoxZCen.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep17) + "</td>");}
            if(cBoxZCenAvg.isChecked()) {fw.write("<td width=\"10%\">" + getString(R.string.stLabRep171) + "</td>");}
            if(cBoxZSum.isChecked()) {fw.write("<td>" + getString(R.string.stLabRep18) + "</td>");}
            fw.write("</tr>");
            fw.write("</thead>");

            // Running totals are accumulated only for rows actually printed in the normal branch.
            Double sumKol = 0.0;
            Double sumPack = 0.0;
            Double sumPsum = 0.0;
            Double sumZsum = 0.0;

            // Заполним временно массив с данными по остаткам
            OstRec OstRecTmp;
            // Records which items have already been output, so later rows of the same item can be
            // recognised.
            Set<Integer> seenGoods = new HashSet<Integer>();

            // Copies each cursor row into an OstRec; itogSumZ starts as that row's quantity times
            // purchase price.
            for (int i = 0; i < curRep.getCount(); i++) {
                curRep.moveToPosition(i);
                OstRecTmp = new OstRec();

                OstRecTmp.id_goods = curRep.getInt(curRep.getColumnIndexOrThrow("id_goods"));
                OstRecTmp.name = curRep.getString(curRep.getColumnIndexOrThrow("name"));
                OstRecTmp.ostKol = curRep.getDouble(curRep.getColumnIndexOrThrow("ost_kol"));
                OstRecTmp.pack = curRep.getDouble(curRep.getColumnIndexOrThrow("pack"));
                OstRecTmp.pCen = curRep.getDouble(curRep.getColumnIndexOrThrow("pcen"));
                OstRecTmp.zCen = curRep.getDouble(curRep.getColumnIndexOrThrow("zcen"));
                OstRecTmp.itogSumZ = OstRecTmp.ostKol * OstRecTmp.zCen;

                // надо проверить на контрагента
                if( cBoxOneKl.isChecked() && codeOneKl != 0L && pstHS != null) {
                    if (pstHS.contains(OstRecTmp.id_goods.toString())) {
                        dannie.add(OstRecTmp);
                    }
                }else{
                    dannie.add(OstRecTmp);
                }

            }

            // если группировать то удаляем все повторяющиеся строки
            if(!cBoxZCen.isChecked()) {
                // Without the price column, rows of one item with different prices or stores are
                // folded into the first occurrence. For example, rows (qty 3, zcen 10) and (qty 2,
                // zcen 12) become qty 5 with itogSumZ 54. The first row's prices and pack size are
                // kept, and the later rows are zeroed and flagged.
                for (int i = 0; i < dannie.size() - 1; i++) {
                    for (int j = i + 1; j < dannie.size(); j++) {
                        if (dannie.get(i).id_goods.compareTo(dannie.get(j).id_goods) == 0) {
                            dannie.get(i).ostKol = dannie.get(i).ostKol + dannie.get(j).ostKol;
                            dannie.get(i).itogSumZ = dannie.get(i).itogSumZ + dannie.get(j).itogSumZ;
                            // повторяющуюся строку обнуляем и отмечаем к удалению
                            dannie.get(j).ostKol = 0D;
                            dannie.get(j).itogSumZ = 0D;
                            dannie.get(j).flagDel = true;

                            Log.i("Sort2 ",Integer.toString(i)+" "+Integer.toString(j)+" ID = " + dannie.get(i).id_goods);

                        }
                    }
                }

                // и удаляем отмеченные к удалению строки
                for(int i=dannie.size()-1; i>0 ; i--) {
                    if(dannie.get(i).flagDel){
                        dannie.remove(i);
                    }
                }

                // если выводить без нулевых остатков то удаляем еще и все нулевые ostKol
                if(!cBoxZero.isChecked()) {
                    for(int i=dannie.size()-1; i>=0 ; i--) {
                        if(dannie.get(i).ostKol.compareTo(0D) == 0){
                            dannie.remove(i);
                        }
                    }
                }

            }

            // и теперь в цикле обрабатываем массив
            for (OstRec rec : dannie){

                // Формируем все возможные перед выводом
                String tName = rec.name;
                Double tKol = rec.ostKol;
                Double tPack = rec.pack;
                Double tPCen = rec.pCen;
                Double tPSum = rec.ostKol * rec.pCen;

                Double tZCen = rec.zCen;
                Double tZAvgCen = rec.getCenAvg();
                Double tZSum;
                // With the price column on, rows are not merged, so each row's cost is its own
                // quantity times price; otherwise the merged itogSumZ is used.
                if(cBoxZCen.isChecked()){
                    tZSum = rec.ostKol * rec.zCen;
                }else{
                    tZSum = rec.itogSumZ;
                }

                // Если товар уже есть в множестве, то вернет false, иначе вернет true (первый раз)
                Boolean flagFirst = seenGoods.add(rec.id_goods);

                // КОНЕЦ готовим для вывода

                if(tPack.equals(0.0))tPack = 1.0;

                // Zero-only mode prints just rows with a quantity of exactly 0, writes the sum
                // cells as 0 and adds nothing to the totals, so the totals row shows zeros.
                if(cBoxZeroOnly.isChecked()){
                    // если флаг работает, то вывод выполняется только для нулевых строк;
                    if( tKol.compareTo(0D) == 0){
                        // Обрамляем по областям
                        fw.write("<tr align=\"right\">");
                        fw.write("<td align=\"left\">" + tName + "</td>");
                        if(cBoxKol.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(tKol) + "</td>");}
                        if(cBoxPack.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(tKol/tPack) + "</td>");}
                        if(cBoxPCen.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tPCen) + "</td>");}
                        if(cBoxPSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(0.0) + "</td>");}
                        if(cBoxZCen.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tZCen) + "</td>");}
                        if(cBoxZCenAvg.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tZAvgCen) + "</td>");}
                        if(cBoxZSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(0.0) + "</td>");}
                        fw.write("</tr>");
                    }
                }else{
                    // With zero rows shown, only the first row of each item is printed and
                    // counted. This matters only when the price column is on; without it the merge
                    // has already left one row per item.
                    if( cBoxZero.isChecked() && !flagFirst){
                        // ничего не выводим
                    }else {
                        // считаем итоги
                        sumKol = sumKol + tKol;
                        sumPack = sumPack + (tKol / tPack);
                        sumPsum = sumPsum + tPSum;
                        sumZsum = sumZsum + tZSum;
                        // Обрамляем по областям
                        fw.write("<tr align=\"right\">");
                        fw.write("<td align=\"left\">" + tName + "</td>");
                        if(cBoxKol.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(tKol) + "</td>");}
                        if(cBoxPack.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(tKol/tPack) + "</td>");}
                        if(cBoxPCen.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tPCen) + "</td>");}
                        if(cBoxPSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(tPSum) + "</td>");}
                        if(cBoxZCen.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tZCen) + "</td>");}
                        if(cBoxZCenAvg.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCen.format(tZAvgCen) + "</td>");}
                        if(cBoxZSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(tZSum) + "</td>");}
                        fw.write("</tr>");
                    }
                }
            }

            // Отдельная строка для итога
            fw.write("<tr align=\"right\">");
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            if(cBoxKol.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(sumKol) + "</td>");}
            if(cBoxPack.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fCount.format(sumPack) +"</td>");}
            if(cBoxPCen.isChecked()) {fw.write("<td width=\"10%\">" + "" + "</td>");}
            if(cBoxPSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumPsum) +"</td>");}
            if(cBoxZCen.isChecked()) {fw.write("<td width=\"10%\">" + "" + "</td>");}
            if(cBoxZCenAvg.isChecked()) {fw.write("<td width=\"10%\">" + "" + "</td>");}
            if(cBoxZSum.isChecked()) {fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumZsum) +"</td>");}
            fw.write("</tr>");

            // Заключение к файлу
            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");
            // The file must be complete on disk before HtmlRep opens it, so it is flushed and
            // closed before the intent is started.
            fw.flush();
            fw.close();

           // Passes the file path and a display title to the viewer.
           Intent intent = new Intent().setClass(RepOst.this, HtmlRep.class);
           intent.putExtra("repFile", nameFile);
           intent.putExtra("repFileUserName", getString(R.string.stLabRep12));
           startActivityForResult(intent, REQUEST_CODE_HTML);


        }catch(IOException e){
            // Any write failure shows the exception text in a toast, and the viewer is not opened.
            Log.i("REP", "start error");
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Получение результата из дочерней формы
     *
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; an OK result with another request code falls
        // through the switch and does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL:
                    // A missing code defaults to 0, which the rest of the activity treats as no
                    // counterparty selected.
                    codeOneKl = data.getLongExtra("selKlCode", 0L);
                    nameOneKl = data.getStringExtra("selKlName");
                    butOneKl.setText(getString(R.string.stLab26)+": "+nameOneKl);
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Ввод даты
     *
     */

    private void showDat() {

        // Only year, month and day are changed, so the midnight time set in onCreate is kept; the
        // month arrives zero-based, matching Calendar.MONTH.
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDat.setText(localDF.format(endDat.getTime()));
            }
        };

        // The dialog opens on the current end date, which by default is tomorrow.
        DatePickerDialog pickDat = new DatePickerDialog(RepOst.this, myCallBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        pickDat.setTitle(getString(R.string.stLab12));
        pickDat.show();
        
    }



}
