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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RepOborot extends AppCompatActivity {

    // объекты БД
    private    SQLiteDatabase MyDB;
    private    DBHelper       MyDBHelper;

    // формат для преобразования даты к локальному виду
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    // Формат для запросов в БД
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    // даты периода отчета
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat   = Calendar.getInstance();

    private Cursor curRep;     // курсор для отчета
    private Button butBeginDat;
    private Button butEndDat;
    private TextView selName;   // фильтр по имени товара

    private final ComMod comMod = new ComMod(); // вспомогательные методы

    // коды для связи с другими активити
    final int REQUEST_CODE_HELP  = 20;
    final int REQUEST_CODE_HTML  = 30;
    // для запроса на выбор контрагента
    final int REQUEST_CODE_SEL_KL = 50;
    // запрос вызова  настроек
    final int REQUEST_CODE_REP_OPTIONS = 80;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.rep_oborot);

        butBeginDat = (Button)findViewById(R.id.butBeginDat);
        butEndDat   = (Button)findViewById(R.id.butEndDat);
        ImageButton butHelp = (ImageButton)findViewById(R.id.butHelp);
        ImageButton butRepOptions = (ImageButton)findViewById(R.id.butRepOptions);
        Button butRun  = (Button)findViewById(R.id.butRun);

        // обработчики нажатий на кнопки
        butBeginDat.setOnClickListener(listBegin);    // нач. даты
        butEndDat.setOnClickListener(listEnd);    // кон. даты
        butHelp.setOnClickListener(listHelp);
        butRepOptions.setOnClickListener(listRepOptions);
        butRun.setOnClickListener(listRun);

        selName = (TextView)findViewById(R.id.editSelName);

        // проинициализируем даты
        SharedPreferences sPref= getSharedPreferences("options", MODE_PRIVATE);

        Integer intCode = sPref.getInt("int_code",0);  // тек код настр
        // The report period comes from the option code saved under "int_code", or 0 when none is
        // stored. These calendars replace the ones created at declaration.
        beginDat = ComMod.getBeginDat(intCode);  // получим даты для текущих настроек
        endDat   = ComMod.getEndDat(intCode);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // откроем базу данных
        MyDBHelper = new DBHelper(this, comMod.getVerDB()); // откроем БД
        // The database stays open for the life of the activity, and runRep checks isOpen before
        // querying.
        MyDB = MyDBHelper.getReadableDatabase();

        // баннер
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The banner loads only when ComMod.flagAdMob is set. Otherwise the view is removed from
        // the layout.
        if (ComMod.flagAdMob) {
            AdRequest adRequest       = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else {
            mAdView.setVisibility(View.GONE); // не показываем
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    // обработчики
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

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 101); // код для отчета
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
    private final View.OnClickListener listRepOptions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            intent.putExtra("codeDoc",10); // код для отчета
            startActivityForResult(intent, REQUEST_CODE_REP_OPTIONS);
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        public void onClick(View v) {
            // вызов другого активити
            Intent intent = new Intent().setClass(RepOborot.this, Klients.class);
            intent.putExtra("accountType", 1);  // тип контрагентов
            intent.putExtra("flagAll", false);

            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    /**
     * Показать диалог с выбором даты
     */
    // для начальной даты
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged. The
            // time of day keeps its old value.
            public void onDateSet (DatePicker dp, int year, int month, int dayOfMonth) {
                // запишем результат в селектор
                beginDat.set(Calendar.YEAR,       year);
                beginDat.set(Calendar.MONTH,      month);
                beginDat.set(Calendar.DATE,       dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));  // сообщим
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this, d,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }
    // для конечной даты
    private void  showEndDD() {
        DatePickerDialog.OnDateSetListener de = new DatePickerDialog.OnDateSetListener() {
            // The month is zero-based here as well, so it is stored unchanged.
            public void onDateSet (DatePicker dp, int year, int month, int dayOfMonth) {
                // запишем результат в селектор
                endDat.set(Calendar.YEAR,   year);
                endDat.set(Calendar.MONTH,  month);
                endDat.set(Calendar.DATE, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));  // сообщим
            }
        };
        DatePickerDialog dped = new DatePickerDialog(this, de,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dped.setTitle(getString(R.string.stLab12));
        dped.show();
    }

    /**
     * запуск выбранного отчета
     */
    private void runRep() {
    if (MyDB.isOpen()) {
        // Dates go to SQL as yyyy-MM-dd text, so comparing them with docdate as strings keeps date
        // order. The opening columns count documents dated before the start date. The period
        // columns count docdate >= start and <= end, so the end bound is inclusive.
        String date1 = dbDF.format(beginDat.getTime()); // дата1
        // Only year, month and day reach the query, because this format drops the time of day held
        // in the calendars.
        String date2 = dbDF.format(endDat.getTime());   // дата2

        // сделаем фильтр по имени
        String name = "%"+ selName.getText().toString().trim().toUpperCase()+"%" ;

        // запрос для SQL
        String MyQuery = "SELECT *," +
              "        (SELECT SUM(t.kol) FROM prh_z z, prh_tl t "+
                      "WHERE (z.id = t.id_z)AND(t.id_goods = g.id)AND(z.docdate < '"+date1+"')) AS kol_ost_plus,"+
  "        (SELECT SUM(t.kol) FROM nkl_z z, nkl_tl t WHERE (z.id = t.id_z)AND(t.id_goods = g.id)AND(z.docdate < '"+date1+"')) AS kol_ost_minus,"+
            "        (SELECT SUM(t.kol) FROM prh_z z, prh_tl t "+
                "WHERE (z.id = t.id_z)AND(t.id_goods = g.id)AND(z.docdate >= '"+date1+"')AND(z.docdate <= '"+date2+"')) AS kol_plus,"+
  "        (SELECT SUM(t.kol) FROM nkl_z z, nkl_tl t WHERE (z.id = t.id_z)AND(t.id_goods = g.id)AND(z.docdate >= '"+date1+"')AND(z.docdate <= '"+date2+"')) AS kol_minus "+
                "FROM goods g " +
                "WHERE g.upname like ? "+
            "ORDER BY g.upname ASC ";

        // получим курсор
        curRep = MyDB.rawQuery(MyQuery, new String[]{name});

        // The name filter is trimmed, uppercased and wrapped in %, so an empty field becomes "%%"
        // and matches every product. It is bound as a parameter, while the dates are written into
        // the query text.
        runRepHTML();  // создание отчета
        curRep.close();
    } // if MyDB.isOpen
    else{
        // If the database is not open, no cursor exists and no report is built.
        curRep = null;
    }
    }

    /**
     *
     * Построение отчета в виде файла HTML
     */
    private void runRepHTML() {
        //  создание html файла
        String fileName = ComMod.getDirReports()+"/"+"oborot.html";

        // The report always goes to the same oborot.html, so each run overwrites the previous one.
        // FileWriter uses the platform default charset, which is UTF-8 on Android and matches the
        // meta tag. If any write throws IOException, the file is closed, the error is shown in a
        // toast and the report screen is not started.
        try (FileWriter outHTML = new FileWriter(fileName)) {
            // начинаем писать
            outHTML.write("<!DOCTYPE html>");
            outHTML.write("<html>");
            outHTML.write("<head><meta charset=\"utf-8\"></head>");
            outHTML.write("<body>");
            outHTML.write("<table border=\"1\" width=\"95%\" >"); // border - параметр

            // заголовок с параметрами
            outHTML.write("<p>" + getString(R.string.stRepOborot) + "<br/>");
            outHTML.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " +
                    getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");

            // заголовок с названиями колонок
            outHTML.write("<thead>");
            outHTML.write("<tr>");
            outHTML.write("<td>"+getString(R.string.stLabRep28)+"</td>" ); // имя товара
            outHTML.write("<td>"+getString(R.string.stLabRep08)+" "+localDF.format(beginDat.getTime())+"</td>" );
            outHTML.write("<td>"+getString(R.string.stLabRep06) +"</td>" );
            outHTML.write("<td>"+getString(R.string.stLabRep07) +"</td>" );
            outHTML.write("<td>"+getString(R.string.stLabRep08)+" "+localDF.format(endDat.getTime())+"</td>" );
            outHTML.write("</tr>" );
            outHTML.write("</thead>");

            Double kol_ost_plus   ;
            Double kol_ost_minus  ;
            Double kol_plus       ;
            Double kol_minus      ;
            Double kol_ost_sum  = 0D;  // остаток на начало по товару
            Double ost_beg_sum  = 0D;  // приходы до начала периода
            Double ost_end_sum  = 0D;  // расходы до начала периода
            Double pr_sum   = 0D;      // сумма приходов
            Double rs_sum   = 0D;      // сумма расходов
            Double delta;              // вычисляемые остатки
            String gname;
            // Заполнение отчета
            for (int i = 0; i < curRep.getCount(); i++) { // бежим по товарам

                // Each cursor row is one product from goods, in upname order. The column indexes
                // are looked up again on every row.
                curRep.moveToPosition(i);  // переместим курсор

                int g_indx      =curRep.getColumnIndexOrThrow("name");
                gname   = curRep.getString(g_indx);
                // приходы и расходы до начала периода и за период
                int kl_ost_indx =curRep.getColumnIndexOrThrow("kol_ost_plus");
                // SUM over no matching rows yields NULL, so a product with no documents in a range
                // is counted as 0 explicitly.
                if(!curRep.isNull(kl_ost_indx)) {
                    kol_ost_plus = curRep.getDouble(kl_ost_indx);
                }
                else{
                    kol_ost_plus = 0D;
                };
                int kl_ost_m_idx =curRep.getColumnIndexOrThrow("kol_ost_minus");
                if(!curRep.isNull(kl_ost_m_idx)) {
                    kol_ost_minus = curRep.getDouble(kl_ost_m_idx);
                }
                else{
                    kol_ost_minus = 0D;
                };
                int kl_pr_idx =curRep.getColumnIndexOrThrow("kol_plus");
                if(!curRep.isNull(kl_pr_idx)) {
                    kol_plus = curRep.getDouble(kl_pr_idx);
                }
                else{
                    kol_plus = 0D;
                };
                int kl_rs_idx =curRep.getColumnIndexOrThrow("kol_minus");
                if(!curRep.isNull(kl_rs_idx)) {
                    kol_minus = curRep.getDouble(kl_rs_idx);
                }
                else{
                    kol_minus = 0D;
                };
                // The opening balance is incoming minus outgoing before the start date. For
                // example, 10 in and 4 out before it give 6, and with 5 in and 3 out during the
                // period the closing column shows 6 + 5 - 3 = 8. Products with a zero opening
                // balance and no movement in the period are skipped and add nothing to the totals.
                // The test compares against an exact Double zero.
                kol_ost_sum = kol_ost_plus - kol_ost_minus;
                // проверим критерий отбора
                if( !kol_ost_sum.equals(0D) || !kol_plus.equals(0D) || !kol_minus.equals(0D) ) {
                    // накопим суммы общие
                    ost_beg_sum += kol_ost_plus;
                    // The totals keep incoming and outgoing before the period apart. The opening
                    // total is their difference, taken after the loop.
                    ost_end_sum += kol_ost_minus;
                    pr_sum      += kol_plus;
                    rs_sum      += kol_minus;

                    // Cells follow the header order: name, opening balance, incoming, outgoing,
                    // closing balance.
                    outHTML.write("<tr align=\"right\">");  // выравнивание в одной строке
                    outHTML.write("<td align=\"left\">"+gname+"</td>" ); // имя товара
                    outHTML.write("<td width=\"10%\">"+comMod.fCount.format(kol_ost_sum) +"</td>" );
                    outHTML.write("<td width=\"10%\">"+comMod.fCount.format(kol_plus) +"</td>" );
                    outHTML.write("<td width=\"10%\">"+comMod.fCount.format(kol_minus) +"</td>" );
                    // остаток на конец
                    delta = kol_ost_sum + kol_plus - kol_minus;
                    outHTML.write("<td width=\"10%\">"+comMod.fCount.format(delta)  +"</td>" );
                    outHTML.write("</tr>" );
                }
            } // for i

            outHTML.write("<tr align=\"right\">");  // выравнивание в одной строке
            outHTML.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>" ); // все
            // The total opening balance equals the sum of the listed rows' openings, since every
            // listed row added both of its before-period figures.
            delta = ost_beg_sum - ost_end_sum;
            outHTML.write("<td width=\"10%\">"+comMod.fCount.format(delta) +"</td>" );
            outHTML.write("<td width=\"10%\">"+comMod.fCount.format(pr_sum) +"</td>" );
            outHTML.write("<td width=\"10%\">"+comMod.fCount.format(rs_sum) +"</td>" );
            // остаток на конец
            delta = ost_beg_sum - ost_end_sum + pr_sum - rs_sum;
            // The closing total is the opening total plus period incoming minus period outgoing,
            // the same formula used for each row.
            outHTML.write("<td width=\"10%\">"+comMod.fCount.format(delta)  +"</td>" );
            outHTML.write("</tr>" );

            // закрываем файл
            outHTML.write("</table>");
            outHTML.write("</body>");
            outHTML.write("</html>");

            // The file is flushed and closed before HtmlRep is given its path.
            outHTML.flush(); outHTML.close();

            // запуск активити с html
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            // HtmlRep receives the file path and a shorter display name for the report.
            intent.putExtra("repFile", fileName); // передаем имя файла с отчетом
            intent.putExtra("repFileUserName", getString(R.string.stRepOborot)); //имя облегченное

            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
