package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Sales report by goods for a chosen period, for all buyers or for one buyer. It writes an HTML
 * file and opens it in HtmlRep.
 */
public final class RepSaleSt extends AppCompatActivity {

    /**
     * Used only for button labels and the report header. Query arguments use dbDF instead.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    // Формат даты в БД
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Opened read-only in onCreate. Every query first checks isOpen().
     */
    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    private Button butBeginDat;
    private Button butEndDat;
    /**
     * onCreate replaces both calendars with values from the stored "int_code" setting.
     */
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat = Calendar.getInstance();
    private final ComMod comMod = new ComMod();
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;
    /**
     * Only this request code is handled in onActivityResult. The others just return to this
     * screen.
     */
    final int REQUEST_CODE_SEL_KL = 50;
    final int REQUEST_CODE_REP_OPTIONS = 80;
    private Cursor curRep;
    private Button butOneKl;
    private TextView selName;
    private CheckBox cBoxOneKl;
    private CheckBox cBoxKol;
    private CheckBox cBoxPack;
    private CheckBox cBoxZSum;
    private CheckBox cBoxPSum;
    private CheckBox cBoxDelta;
    /**
     * Zero means "all buyers". Both the query choice and the header line test this value.
     */
    private Long codeOneKl = 0L;
    private String nameOneKl = "";


    // После создания
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Кнопка помощь
        ImageButton butHelp;

        // Родительский
        super.onCreate(savedInstanceState);
        // Получить сохраненные данные
        Integer intCode;

        // Вид
        setContentView(R.layout.rep_sale_st);
        // Кнопка дата начала периода
        this.butBeginDat = findViewById(R.id.butBeginDat);
        // Кнопка дата окончания периода
        this.butEndDat = findViewById(R.id.butEndDat);
        // Кнопка помощь
        butHelp = findViewById(R.id.butHelp);
        // Кнопка опции печати
        ImageButton butRepOptions = findViewById(R.id.butRepOptions);
        // Кнопка выполнить
        Button butRun = findViewById(R.id.butRun);
        // Кнопка один
        this.butOneKl = findViewById(R.id.butOneKl);
        // Слушатель нажатий на нее
        this.butBeginDat.setOnClickListener(this.listBegin);
        // Слушатель нажатий на нее
        this.butEndDat.setOnClickListener(this.listEnd);
        // Слушатель нажатий на нее
        butHelp.setOnClickListener(this.listHelp);
        // Слушатель нажатий на нее
        butRepOptions.setOnClickListener(this.listRepOptions);
        // Слушатель нажатий на нее
        butRun.setOnClickListener(this.listRun);
        // Слушатель нажатий на нее
        this.butOneKl.setOnClickListener(this.listOneKl);
        // Один
        this.cBoxOneKl = findViewById(R.id.cBoxOneKl);
        // Количество
        this.cBoxKol = findViewById(R.id.cBoxKol);
        // Количетво в упаковках
        this.cBoxPack = findViewById(R.id.cBoxPack);
        // Себесто
        this.cBoxZSum = findViewById(R.id.cBoxZSum);
        // Продажи
        this.cBoxPSum = findViewById(R.id.cBoxPSum);
        // Дельта
        this.cBoxDelta = findViewById(R.id.cBoxDelta);
        // Редактировать шаблон поиск
        this.selName = findViewById(R.id.editSelName);
        // Слушатель нажатий на чекбос выбор одного покупателя
        this.cBoxOneKl.setOnClickListener(this.listChBoxOneKl);
        // Параметры
        SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);
        // Если сохраненные данные не пустые
        if (settings.contains("int_code")) {
            // Получить
            intCode = settings.getInt("int_code", 0);
        } else {
            // Установить
            intCode = 0;
        }
        // Получить из кода
        this.beginDat = ComMod.getBeginDat(intCode);
        // Получить из кода
        this.endDat = ComMod.getEndDat(intCode);
        // Обновить дату
        this.butBeginDat.setText(this.localDF.format(this.beginDat.getTime()));
        // Обновить дату
        this.butEndDat.setText(this.localDF.format(this.endDat.getTime()));
        // База
        this.MyDBHelper = new DBHelper(this, this.comMod.getVerDB());
        // БД
        this.MyDB = this.MyDBHelper.getReadableDatabase();
        // AdMob Включена?
        AdView adView = findViewById(R.id.adView);
        // The ad view is hidden when ads are off, so it takes no layout space.
        if (ComMod.flagAdMob) {
            AdRequest adReq = new AdRequest.Builder().build();
            adView.loadAd(adReq);
        } else {
            adView.setVisibility(View.GONE);
        }
    }


    // Возобновление
    @Override
    protected void onResume() {
        // Родительский
        super.onResume();
        // Если все
        if (this.codeOneKl == 0) {
            // Если код не установлен
            butOneKl.setText(getString(R.string.stLab44));
        } else {
            // Если код установлен
            butOneKl.setText(getString(R.string.stLab27) + ": " + this.nameOneKl);
        }
    }


    // Слушатель нажатий на кнопку дата начала периода
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        // Opens a date picker for the period start.
        public void onClick(View v) {
            // Показать дату начала
            showBeginDD();
        }
    };


    // Слушатель нажатий на кнопку дата конца периода
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        // Opens a date picker for the period end.
        public void onClick(View v) {
            showEndDD();
        }
    };


    // Слушатель нажатий на кнопку помощь
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        // Help document 101 belongs to this report screen.
        public void onClick(View v) {
            // Помощь
            Intent helpInfo = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Код документа
            helpInfo.putExtra("codeHelp", 101);
            // Старт
            startActivityForResult(helpInfo, REQUEST_CODE_HELP);
        }
    };


    // Слушатель нажатий на кнопку опции документ
    private final View.OnClickListener listRepOptions = new View.OnClickListener() {
        // Print options for document code 10.
        public void onClick(View v) {
            // Опции отчета
            Intent repOptions = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            // Код документа
            repOptions.putExtra("codeDoc", 10);
            // Старт
            startActivityForResult(repOptions, REQUEST_CODE_REP_OPTIONS);
        }
    };


    // Слушатель нажатий на кнопку выполнить
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            // Выполнить
            runRep();
        }
    };


    // Слушатель нажатий на кнопку выбора одного покупателя
    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        // Buyer picker. The chosen code and name come back through onActivityResult under
        // "selKlCode" and "selKlName".
        public void onClick(View v) {
            // Выбор покупателя
            Intent selKl = new Intent().setClass(RepSaleSt.this, Klients.class);
            // Тип
            selKl.putExtra("accountType", 1);
            // Это выбор?
            selKl.putExtra("flagAll", false);
            // Старт
            startActivityForResult(selKl, REQUEST_CODE_SEL_KL);
        }
    };


    // Слушатель нажатий на чекбос выбора одного покупателя
    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        // Unchecking resets the code to zero, so the next run covers all buyers again.
        public void onClick(View v) {
            // Если это Один
            if (cBoxOneKl.isChecked()) {
                // Стал видимым
                butOneKl.setVisibility(View.VISIBLE);
                // Если код не установлен
                if (codeOneKl == 0) {
                    // Zero code means no buyer was picked yet, so the button asks for one.
                    butOneKl.setText(getString(R.string.stLab44));
                } else {
                    // Если код установлен
                    butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
                }
            } else {
                // Если не Один
                butOneKl.setVisibility(View.GONE);
                // Обнулить код
                codeOneKl = 0L;
                // Обнулить имя
                nameOneKl = "";
            }
        }
    };


    // Показать дату начала периода
    private void showBeginDD() {
        // Листнер диалога добавить интервал
        DatePickerDialog.OnDateSetListener beginDSL;
        // Only year, month and day change. The time of day already in beginDat stays as it was.
        beginDSL = new DatePickerDialog.OnDateSetListener() {
            // monthOfYear is zero-based like Calendar.MONTH, so it is stored without adjustment.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Год
                beginDat.set(Calendar.YEAR, year);
                // Месяц
                beginDat.set(Calendar.MONTH, monthOfYear);
                // День
                beginDat.set(Calendar.DATE, dayOfMonth);
                // Обновить
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };

        // Диалог
        DatePickerDialog addIntDD = new DatePickerDialog(this, beginDSL, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        // Заголовок
        addIntDD.setTitle(getString(R.string.stLab11));
        // Показать
        addIntDD.show();
    }


    // Показать дату конца периода
    private void showEndDD() {
        // Листнер диалога
        DatePickerDialog.OnDateSetListener endDSL;
        // Same rules as the start date: only the date part of endDat changes.
        endDSL = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Год
                endDat.set(Calendar.YEAR, year);
                // Месяц
                endDat.set(Calendar.MONTH, monthOfYear);
                // День
                endDat.set(Calendar.DATE, dayOfMonth);
                // Обновить
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        // Диалог
        DatePickerDialog addIntDD = new DatePickerDialog(this, endDSL, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        // Заголовок
        addIntDD.setTitle(getString(R.string.stLab12));
        // Показать
        addIntDD.show();
    }


    // Выполнить отчет
    private void runRep() {
        // Массив для выборки данных
        String[] projectionRep = {
                "t.[_id]", "g.[id]", "g.[name]", "g.[pack]", "SUM(t.[kol]) AS kol", "SUM(t.[kol] * t.[zcen]) AS zsum",
                "SUM(t.[kol] * t.[rcen]) AS rsum"
        };

        // Аргументы WHERE
        String[] selectionArgRep;
        // WHERE
        String selectionRep;

        // Если база открыта
        if (MyDB.isOpen()) {
            // Если все
            if (codeOneKl == 0) {
                // Both the start and the end date are inclusive, because the test is docdate <=
                // end. With 2024-03-01 to 2024-03-31, documents dated the 31st count. The name
                // filter is trimmed and upper-cased to match g.[upname]. An empty field gives
                // "%%", which matches every name.
                selectionArgRep = new String[]{dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), "%" + selName.getText().toString().trim().toUpperCase() + "%"};
                // The three tables are joined in the WHERE clause. The grouping is by goods, so
                // the sums cover all invoice lines of one product.
                selectionRep = "(z.[docdate] >= ?)AND(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])AND(t.[id_goods] = g.[id])AND(g.[upname] like ?)";
                // Rows are sorted by upper-cased name using the device locale's collation.
                curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ", projectionRep, selectionRep, selectionArgRep, "g.[id], g.[name], g.[pack]", null, "g.[upname] COLLATE LOCALIZED ASC");
            } else {
                // Если один
                selectionArgRep = new String[]{codeOneKl.toString(), dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), "%" + selName.getText().toString().trim().toUpperCase() + "%"};
                // The buyer code comes first here, so it must stay first in the argument array
                // above. Placeholders bind by position.
                selectionRep = "(z.[id_klients] = ?)AND(z.[docdate] >= ?)AND(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])AND(t.[id_goods] = g.[id])AND(g.[upname] like ?)";
                curRep = MyDB.query("nkl_z z, nkl_tl t, goods g ", projectionRep, selectionRep, selectionArgRep, "g.[id], g.[name], g.[pack]", null, "g.[upname] COLLATE LOCALIZED ASC");
            }
            // Called only while the database is open, so curRep is set when the HTML writer reads
            // it.
            runRepHTML();
            curRep.close();
        } else {
            // Если база закрыта
            curRep = null;
        }
    }


    // HTML версия отчета
    private void runRepHTML() {
        // Имя файла отчета
        String repFileName = ComMod.getDirReports() + "/salest.html";
        // Документ
        FileWriter fos;

        // Each run overwrites the same salest.html. On an IOException the method returns, and the
        // viewer is not opened.
        try {
            // Документ
            fos = new FileWriter(repFileName);
            // Заголовок 1
            fos.write("<!DOCTYPE html>");
            // Открыть
            fos.write("<html>");
            // Заголовок 2
            fos.write("<head><meta charset=\"utf-8\"></head>");
            // Открыть
            fos.write("<body>");
            // Таблица
            fos.write("<table border=\"1\" width=\"95%\" >");
            // Раздел
            fos.write("<p>" + getString(R.string.stLabRep27_1) + "<br/>");
            // Если не все
            if (codeOneKl != 0) {
                // The buyer name is HTML-encoded before it goes into the page.
                fos.write(getString(R.string.stLab27) + ": " + (nameOneKl == null ? null : TextUtils.htmlEncode(nameOneKl)) + "<br/>");
            }
            // Раздел
            fos.write(getString(R.string.stLabRep02) + " " + this.localDF.format(this.beginDat.getTime()) + " " + getString(R.string.stLabRep03) + " " + this.localDF.format(this.endDat.getTime()) + "</p>");
            // Открыть
            fos.write("<thead>");
            // Строка
            fos.write("<tr>");
            // Ячейка
            fos.write("<td>" + getString(R.string.stLabRep28) + "</td>");
            // Если нужно
            if (this.cBoxKol.isChecked()) {
                // Header cells, data cells and the totals row use the same checkbox tests in the
                // same order. Changing one without the others shifts the columns.
                fos.write("<td>" + getString(R.string.stLabRep13) + "</td>");
            }
            // Если нужно
            if (this.cBoxPack.isChecked()) {
                fos.write("<td>" + getString(R.string.stLabRep14) + "</td>");
            }
            // Если нужно
            if (this.cBoxZSum.isChecked()) {
                fos.write("<td>" + getString(R.string.stLabRep24) + "</td>");
            }
            // Если нужно
            if (this.cBoxPSum.isChecked()) {
                fos.write("<td>" + getString(R.string.stLabRep25) + "</td>");
            }
            // Если нужно
            if (this.cBoxDelta.isChecked()) {
                fos.write("<td>" + getString(R.string.stLabRep26) + "</td>");
            }
            // Закрыть
            fos.write("</tr>");
            // Закрыть
            fos.write("</thead>");

            // Per-row values read from the cursor. Columns are looked up by the aliases given in
            // the query projection.
            Double kol;
            Double pack;
            Double zsum;
            Double rsum;
            String name;

            // Итого
            Double itKol = 0d;
            // Итого
            Double itPack = 0d;
            // Итого
            Double itZSum = 0d;
            // Итого
            Double itPSum = 0d;

            // Каждая строка
            for (int i = 0; i < curRep.getCount(); i++) {
                // Перейти к
                curRep.moveToPosition(i);
                // Наименование
                name = curRep.getString(curRep.getColumnIndexOrThrow("name"));
                // Количество
                kol = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
                // В упаковках
                pack = curRep.getDouble(curRep.getColumnIndexOrThrow("pack"));
                // Себестоимость
                zsum = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
                // Розница
                rsum = curRep.getDouble(curRep.getColumnIndexOrThrow("rsum"));

                // Если упаковка не заполнена
                if (pack.equals(0d)) {
                    // Если нет упаковки
                    pack = 1d;
                }

                // Итого
                itKol = itKol + kol;
                // Итого
                itPack = itPack + kol / pack;
                // The totals add up the unrounded per-row values, not the formatted text.
                itPSum = itPSum + rsum;
                itZSum = itZSum + zsum;

                // Строка
                fos.write("<tr align=\"right\">");
                // Ячейка
                fos.write("<td align=\"left\">" + (name == null ? null : TextUtils.htmlEncode(name)) + "</td>");
                // Если нужно
                if (this.cBoxKol.isChecked()) {
                    // Quantity in base units, formatted with the shared count format.
                    fos.write("<td width=\"10%\">" + ComMod.fCount.format(kol) + "</td>");
                }
                // Если нужно
                if (this.cBoxPack.isChecked()) {
                    // Quantity in packs, where a zero pack size was already replaced by 1.
                    // Example: kol 12 with pack 6 gives 2. With pack 0 it gives 12.
                    fos.write("<td width=\"10%\">" + ComMod.fCount.format(kol / pack) + "</td>");
                }
                // Если нужно
                if (this.cBoxZSum.isChecked()) {
                    // Cost sum, which is kol times zcen summed by the query.
                    fos.write("<td width=\"10%\">" + ComMod.fSum.format(zsum) + "</td>");
                }
                // Если нужно
                if (this.cBoxPSum.isChecked()) {
                    // Sales sum, which is kol times rcen summed by the query.
                    fos.write("<td width=\"10%\">" + ComMod.fSum.format(rsum) + "</td>");
                }
                // Если нужно
                if (this.cBoxDelta.isChecked()) {
                    // Margin is sales minus cost. Example: rsum 150 and zsum 100 give 50. A
                    // negative value means the goods sold below cost.
                    fos.write("<td width=\"10%\">" + ComMod.fSum.format(rsum - zsum) + "</td>");
                }
                // Закрыть
                fos.write("</tr>");
            }

            /***************************
             * Итоги по отчету
             **************************/
            // Строка
            fos.write("<tr align=\"right\">");
            // Ячейка
            fos.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            // Если нужно
            if (this.cBoxKol.isChecked()) {
                // The totals row follows the same column set as the header.
                fos.write("<td width=\"10%\">" + ComMod.fCount.format(itKol) + "</td>");
            }
            // Если нужно
            if (this.cBoxPack.isChecked()) {
                // Sum of the per-row pack counts, each already divided by its own pack size. It is
                // not the total quantity divided by one pack size.
                fos.write("<td width=\"10%\">" + ComMod.fCount.format(itPack) + "</td>");
            }
            // Если нужно
            if (this.cBoxZSum.isChecked()) {
                fos.write("<td width=\"10%\">" + ComMod.fSum.format(itZSum) + "</td>");
            }
            // Если нужно
            if (this.cBoxPSum.isChecked()) {
                fos.write("<td width=\"10%\">" + ComMod.fSum.format(itPSum) + "</td>");
            }
            // Если нужно
            if (this.cBoxDelta.isChecked()) {
                // Total margin is taken from the two totals, so it equals the sum of the row
                // margins.
                fos.write("<td width=\"10%\">" + ComMod.fSum.format(itPSum - itZSum) + "</td>");
            }
            // Закрыть
            fos.write("</tr>");


            // Закрыть
            fos.write("</table>");
            // Закрыть
            fos.write("</body>");
            // Закрыть
            fos.write("</html>");
            // Скинуть на диск
            fos.flush();
            // Закрыть файл
            fos.close();
        } catch (IOException ignored) {
            // Отчет не записан
            return;
        }
        // Просмотр отчета
        Intent repIntent = new Intent().setClass(this, HtmlRep.class);
        // Имя файла для печати
        repIntent.putExtra("repFile", repFileName);
        // Имя отчета
        repIntent.putExtra("repFileUserName", getString(R.string.stLabRep27));
        // Старт
        startActivityForResult(repIntent, REQUEST_CODE_HTML);
    }


    // При возврате
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Если все нормально
        if (resultCode == RESULT_OK) {
            //  Вернулись из выбора покупателя
            if (requestCode == REQUEST_CODE_SEL_KL) {
                // Выбранный код
                this.codeOneKl = data.getLongExtra("selKlCode", 0L);
                // Выбранная наименование
                this.nameOneKl = data.getStringExtra("selKlName");
                // Показать выбранного покупателя
                this.butOneKl.setText(getString(R.string.stLab27) + ": " + this.nameOneKl);
            }
        } else {
            // Родительский
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
