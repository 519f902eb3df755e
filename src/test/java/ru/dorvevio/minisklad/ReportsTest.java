/*
 * Drives each report screen through Robolectric against a fixed seeded database and checks the
 * figures by parsing the HTML file each run writes. setUp inserts rows through the static helpers,
 * and the client and goods ids land in shared static fields that tests later pass to pickers
 * through kl. Each test opens a fresh report with openReport and sets options with tap, pick and
 * pickDate. It then calls run to capture the HtmlRep intent, and rows turns that intent's file
 * into pipe-joined cell strings. Expected numbers follow from the seed quantities and prices;
 * three-year-old documents fall outside the default period but still feed opening balances.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The ten reports, each opened from the main screen's report list and run with butRun, on a
 * database of receipts, sales and payments made today and three years ago. Figures are read from
 * the HTML file each report writes.
 */
public class ReportsTest extends AppTest {
    /**
     * Formats dates in the yyyy-MM-dd form written to the docdate columns; seed and the extra sale
     * in stockBalanceOptions both use it, so every inserted document carries the same date text
     * form.
     */
    static final SimpleDateFormat DB_DF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Row ids of seeded clients and goods, set by seed before each test and read by tests when
     * they build picker results with kl or add documents.
     */
    static long alfa, beta, gamma, kassa, nails, glue;

    /**
     * Clients by group: 1 retail buyer (seed), Альфа, Бета, Гамма; 2 Касса; 3 Аренда, Связь. Receipts
     * and sales three years ago and today (kol, zcen[, rcen]); money today (payer, receiver, sum).
     */
    @Before
    public void setUp() {
        seed(context);
    }

    static void seed(Context context) {
        // One Calendar yields both dates: today first, then moved back three years, so the old
        // documents precede the yearly default period checked in
        // periodDefaultsFollowReportOptions.
        Calendar c = Calendar.getInstance();
        String today = DB_DF.format(c.getTime());
        c.add(Calendar.YEAR, -3);
        String old = DB_DF.format(c.getTime());
        // Opens the database through the app's DBHelper at the version ComMod reports, so the
        // tables the reports read exist before rows go in.
        SQLiteDatabase db = new DBHelper(context, new ComMod().getVerDB()).getWritableDatabase();
        // The returned ids are what reports key rows on; type_kl 2 and 3 drive the separate
        // columns and spinIndGroup selections checked in debts and clientMovement.
        alfa = client(db, "Альфа", 1);
        beta = client(db, "Бета", 1);
        gamma = client(db, "Гамма", 1);
        kassa = client(db, "Касса", 2);
        long arenda = client(db, "Аренда", 3);
        long svyaz = client(db, "Связь", 3);
        // pack sets the package size for the pack columns: 5 nails sold over a pack of 10 show as
        // 0,5 in salesByGoods, and 30 screws received over a pack of 5 show as 6 in
        // purchasesByGoods.
        nails = good(db, "Гвозди", 10, 8);
        long screws = good(db, "Шурупы", 5, 3);
        glue = good(db, "Клей Weiß", 1, 15);
        // Receipts: 10 old nails at 4, then today 20 nails at 5 and 30 screws at 2, all from
        // Альфа, plus 5 glue at 10 from Гамма. That makes Альфа owed 40 + 100 + 60 = 200 and Гамма
        // 50 before payments.
        prh(db, doc(db, "prh_z", old, alfa), nails, 10, 4);
        long prhNow = doc(db, "prh_z", today, alfa);
        prh(db, prhNow, nails, 20, 5);
        prh(db, prhNow, screws, 30, 2);
        prh(db, doc(db, "prh_z", today, gamma), glue, 5, 10);
        // Sales to Бета: 2 nails three years ago at 7 (14 owed, later its opening balance), and
        // today 5 nails at 8 plus 10 screws at 3, a further 70. zcen is the cost the margin
        // columns subtract: nails 5*5 = 25 against 40.
        nkl(db, doc(db, "nkl_z", old, beta), nails, 2, 4, 7);
        long nklNow = doc(db, "nkl_z", today, beta);
        nkl(db, nklNow, nails, 5, 5, 8);
        nkl(db, nklNow, screws, 10, 2, 3);
        // Buyer id 1 is the retail buyer; its 4 screws at 3,5 add 14 to debts and bring screws
        // sold today to 14, giving 44,00 of screw sales in salesByGoods.
        nkl(db, doc(db, "nkl_z", today, 1), screws, 4, 2, 3.5);
        // Money goes from payer to receiver: Бета pays 30 into Касса, leaving 70 + 14 − 30 = 54,
        // and Касса pays Альфа 150, leaving 200 − 150 = 50 owed. Аренда gets 100 and returns 10, a
        // cost of 90, and Связь gets 20, 110 in all.
        money(db, today, beta, kassa, 30);
        money(db, today, kassa, alfa, 150);
        money(db, today, kassa, arenda, 100);
        money(db, today, arenda, kassa, 10);
        money(db, today, kassa, svyaz, 20);
        db.close();
    }

    @Test
    public void stockBalance() throws Exception {
        // Item 0 is the stock balance; ticking cBoxZSum adds the purchase-cost sum column.
        Activity rep = openReport(0);
        tap(rep, R.id.cBoxZSum);
        Intent html = run(rep);
        assertEquals("Остатки", html.getStringExtra("repFileUserName"));
        // Nails: 10 + 20 received minus 2 + 5 sold is 23, valued 10*4 + 20*5 − 2*4 − 5*5 = 107;
        // screws 30 − 10 − 4 = 16 at 2 gives 32. Old and new documents all count because no as-of
        // date is set.
        assertRows(html, 0, "Наименование|Количество|Сумма в закупочных ценах", "Гвозди|23|107,00",
                "Клей Weiß|5|50,00", "Шурупы|16|32,00", "Итого|44|189,00");
    }

    @Test
    public void stockBalanceOptions() throws Exception {
        Activity rep = openReport(0);
        // Nails at price 5 hold 20 − 5 = 15 and at price 4 hold 10 − 2 = 8; the total row then has
        // an empty sum cell.
        tap(rep, R.id.cBoxZCen);                                   // one row per purchase price
        assertTrue(rows(run(rep)).containsAll(Arrays.asList("Гвозди|15|5,00", "Гвозди|8|4,00", "Итого|44|")));
        // tap toggles, so passing cBoxZCen again switches it off while cBoxOneKl switches on.
        tap(rep, R.id.cBoxZCen, R.id.cBoxOneKl);                   // goods ever received from Гамма
        pick(rep, R.id.butOneKl, kl(gamma, "Гамма", 1));
        assertRows(run(rep), 1, "Клей Weiß|5", "Итого|5");
        // A year ago lies between the old and today's documents, so only 10 − 2 = 8 nails remain
        // and glue and screws show nothing.
        tap(rep, R.id.cBoxOneKl, R.id.cBoxDat);                    // as of a year ago: the old documents only
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        pickDate(rep, R.id.butDat, yearAgo);
        assertRows(run(rep), 1, "Гвозди|8", "Итого|8");

        tap(rep, R.id.cBoxDat);                                    // all Клей sold: zero stock
        SQLiteDatabase db = new DBHelper(context, new ComMod().getVerDB()).getWritableDatabase();
        // Selling all 5 glue today brings its stock to 0; the report reruns on the same screen and
        // reads the new rows.
        nkl(db, doc(db, "nkl_z", DB_DF.format(new Date()), beta), glue, 5, 10, 12);
        db.close();
        assertFalse(String.join(" ", rows(run(rep))).contains("Клей Weiß"));
        // cBoxZero keeps zero rows; cBoxZeroOnly on top of it narrows the table to them, so the
        // total is 0.
        tap(rep, R.id.cBoxZero);
        assertTrue(rows(run(rep)).contains("Клей Weiß|0"));
        tap(rep, R.id.cBoxZeroOnly);
        assertRows(run(rep), 1, "Клей Weiß|0", "Итого|0");
    }

    @Test
    public void goodsMovement() throws Exception {
        Activity rep = openReport(1);
        // The goods picker result carries only selTovCode, here the nails id.
        pick(rep, R.id.butSelTov, new Intent().putExtra("selTovCode", nails));
        Intent html = run(rep);
        assertEquals("Движение товара", html.getStringExtra("repFileUserName"));
        String today = local(new Date());
        // Opening balance 8 comes from the old documents before the period; the last cell is the
        // running stock: 8 + 20 = 28, then 28 − 5 = 23.
        assertRows(html, 1, "|Остаток на начало|||8", today + "|Альфа|20||28", today + "|Бета||5|23",
                "|Итого|20|5|23");
    }

    @Test
    public void salesByGoods() throws Exception {
        Activity rep = openReport(2);
        tap(rep, R.id.cBoxPack, R.id.cBoxZSum, R.id.cBoxPSum, R.id.cBoxDelta);
        Intent html = run(rep);
        assertEquals("Продажи", html.getStringExtra("repFileUserName"));
        // Columns are quantity, packages, cost sum, sale sum and their difference: nails 5, 5/10 =
        // 0,5, 25,00, 40,00, 15,00; screws 10 + 4 = 14, 14/5 = 2,8, 28,00, 10*3 + 4*3,5 = 44,00,
        // 16,00.
        assertRows(html, 1, "Гвозди|5|0,5|25,00|40,00|15,00", "Шурупы|14|2,8|28,00|44,00|16,00",
                "Итого|19|3,3|53,00|84,00|31,00");
        tap(rep, R.id.cBoxOneKl);                                  // one buyer and a name filter
        pick(rep, R.id.butOneKl, kl(beta, "Бета", 1));
        ((EditText) rep.findViewById(R.id.editSelName)).setText("шуруп");
        // The lower-case filter still matches Шурупы, and only Бета's 10 screws remain: 10/5 = 2
        // packages, 20,00 cost, 30,00 sales.
        assertRows(run(rep), 1, "Шурупы|10|2|20,00|30,00|10,00", "Итого|10|2|20,00|30,00|10,00");
    }

    @Test
    public void salesDynamics() throws Exception {
        Activity rep = openReport(3);
        tap(rep, R.id.cBoxZSum, R.id.cBoxPSum, R.id.cBoxDelta);
        Intent html = run(rep);
        assertEquals("Динамика продаж", html.getStringExtra("repFileUserName"));
        String today = local(new Date());
        // All today's sales fall in one day row: 19 units, 53,00 cost, 84,00 sales.
        assertRows(html, 1, today + "|19|53,00|84,00|31,00", "Итого|19|53,00|84,00|31,00");
        ((Spinner) rep.findViewById(R.id.spinCodeDetal)).setSelection(1);   // by month, one buyer
        tap(rep, R.id.cBoxOneKl);
        pick(rep, R.id.butOneKl, kl(beta, "Бета", 1));
        html = run(rep);
        assertTrue(text(html).contains("по месяцам"));
        // Бета alone today: 5 + 10 = 15 units, 25 + 20 = 45,00 cost, 40 + 30 = 70,00 sales, 25,00
        // margin; the label uses the default-locale MMM yyyy form.
        assertEquals(new SimpleDateFormat("MMM yyyy").format(new Date()) + "|15|45,00|70,00|25,00", rows(html).get(1));
        ((Spinner) rep.findViewById(R.id.spinCodeDetal)).setSelection(2);   // by week
        String day = new SimpleDateFormat("dd MMM").format(new Date());
        // The expected week label repeats today's dd MMM on both sides of the dash, for the same
        // 15 units.
        assertEquals(day + "-" + day + "|15|45,00|70,00|25,00", rows(run(rep)).get(1));
    }

    @Test
    public void debts() throws Exception {
        Activity rep = openReport(4);
        Intent html = run(rep);
        assertEquals("Задолженность", html.getStringExtra("repFileUserName"));
        // The left column is what a counterparty owes, the right what is owed to it: Бета 54, the
        // retail buyer 14, Альфа 50, Гамма 50. The total line reads 68 − 100 = −32.
        assertRows(html, 1, "Альфа||50,00", "Бета|54,00|", "Гамма||50,00", "Розничный покупатель|14,00|",
                "Итого  -32,00|68,00|100,00");
        ((Spinner) rep.findViewById(R.id.spinIndGroup)).setSelection(2);    // cost items, signed
        // Cost items show one signed balance: Аренда 100 − 10 = 90, Связь 20.
        assertRows(run(rep), 0, "Контрагент|Сальдо", "Аренда|90,00", "Связь|20,00", "Итого|110,00");
        ((Spinner) rep.findViewById(R.id.spinIndGroup)).setSelection(0);    // as of today: old documents
        pickDate(rep, R.id.butEndDat, Calendar.getInstance());
        // With today as the end date only the three-year-old documents count: Альфа 40 from the
        // old receipt and Бета 14 from the old sale, so 14 − 40 = −26.
        assertRows(run(rep), 1, "Альфа||40,00", "Бета|14,00|", "Итого  -26,00|14,00|40,00");
    }

    @Test
    public void clientMovement() throws Exception {
        Activity rep = openReport(5);
        pick(rep, R.id.butSelKl, kl(beta, "Бета", 1));
        Intent html = run(rep);
        assertEquals("Движение по контрагенту", html.getStringExtra("repFileUserName"));
        String today = local(new Date());
        // The running debt starts at 14 from the old sale, rises by the 70,00 sale to 84,00 and
        // falls by the 30,00 payment to 54,00.
        assertRows(html, 0, "Дата|Документ|Получено|Отпущено|Долг контрагента", "|Остаток на начало|||14,00",
                today + "|Расходная накладная||70,00|84,00", today + "|Оплата Касса|30,00||54,00",
                "|Итого|30,00|70,00|54,00");
        // Касса got 30 from Бета and 10 from Аренда, 40, and paid 150 + 100 + 20 = 270, so its
        // saldo is 40 − 270 = −230.
        pick(rep, R.id.butSelKl, kl(kassa, "Касса", 2));           // another group: swapped columns, saldo
        List<String> rows = rows(run(rep));
        assertEquals("Дата|Документ|Получено|Отпущено|Сальдо", rows.get(0));
        assertEquals("|Итого|40,00|270,00|-230,00", rows.get(rows.size() - 1));
    }

    @Test
    public void purchasesByGoods() throws Exception {
        Activity rep = openReport(6);
        tap(rep, R.id.cBoxPack, R.id.cBoxZCenAvg, R.id.cBoxZSum);
        Intent html = run(rep);
        assertEquals("Закупки", html.getStringExtra("repFileUserName"));
        // Columns are quantity, packages, average purchase price and sum, with the total leaving
        // the average empty. Packages are 20/10 = 2, 5/1 = 5 and 30/5 = 6, 13 in all, and 100 + 50
        // + 60 = 210,00. The old receipt lies outside the period.
        assertRows(html, 1, "Гвозди|20|2|5,00|100,00", "Клей Weiß|5|5|10,00|50,00", "Шурупы|30|6|2,00|60,00",
                "Итого|55|13||210,00");
        tap(rep, R.id.cBoxOneKl);
        pick(rep, R.id.butOneKl, kl(gamma, "Гамма", 1));
        assertRows(run(rep), 1, "Клей Weiß|5|5|10,00|50,00", "Итого|5|5||50,00");
    }

    @Test
    public void purchaseDynamics() throws Exception {
        Activity rep = openReport(7);
        tap(rep, R.id.cBoxZSum);
        Intent html = run(rep);
        assertEquals("Динамика закупок", html.getStringExtra("repFileUserName"));
        String today = local(new Date());
        // One day row holds today's 55 units received, worth 210,00.
        assertRows(html, 1, today + "|55|210,00", "Итого|55|210,00");
        tap(rep, R.id.cBoxOneKl);
        pick(rep, R.id.butOneKl, kl(alfa, "Альфа", 1));
        // Row 2 is the total, after the header and the one day row: Альфа's 20 + 30 = 50 units
        // worth 160,00.
        assertEquals("Итого|50|160,00", rows(run(rep)).get(2));
    }

    @Test
    public void expenses() throws Exception {
        Intent html = run(openReport(8));
        assertEquals("Затраты", html.getStringExtra("repFileUserName"));
        // Only money paid to cost-item clients counts, net of what they return: 100 − 10 = 90 for
        // Аренда.
        assertRows(html, 0, "Статья затрат|Итого", "Аренда|90,00", "Связь|20,00", "Итого|110,00");
    }

    @Test
    public void turnover() throws Exception {
        Activity rep = openReport(9);
        Intent html = run(rep);
        assertEquals("Оборотная ведомость", html.getStringExtra("repFileUserName"));
        // Columns are opening stock, received, sold and closing: nails 8 + 20 − 5 = 23, screws 0 +
        // 30 − 14 = 16.
        assertRows(html, 1, "Гвозди|8|20|5|23", "Клей Weiß|0|5|0|5", "Шурупы|0|30|14|16", "Итого|8|55|19|44");
        // the filter is upper-cased as upname is: Cyrillic lower case, and ß that upper-cases to SS
        ((EditText) rep.findViewById(R.id.editSelName)).setText("клей weiß");
        assertRows(run(rep), 1, "Клей Weiß|0|5|0|5", "Итого|0|5|0|5");
    }

    /** An empty period (begin = end = yesterday), or an as-of date before every document. */
    @Test
    public void emptyPeriodGivesEmptyReports() throws Exception {
        // Expected last rows by report index; null marks reports 0 and 4, which take an as-of date
        // and are checked inside the loop. Reports 1, 5 and 9 keep opening values from the old
        // documents: 8 nails and Бета's 14,00.
        String[] last = {null, "|Итого|0|0|8", "Итого|0", "Итого|0", null, "|Итого|0,00|0,00|14,00", "Итого|0",
                "Итого|0", "Итого|0,00", "Итого|8|0|0|8"};
        for (int item = 0; item < 10; item++) {
            Activity rep = openReport(item);
            // An as-of date four years back precedes the old documents, so every figure is zero;
            // for report 0 the test ticks cBoxDat first.
            if (item == 0 || item == 4) {
                Calendar before = Calendar.getInstance();
                before.add(Calendar.YEAR, -4);
                if (item == 0) tap(rep, R.id.cBoxDat);
                pickDate(rep, item == 0 ? R.id.butDat : R.id.butEndDat, before);
                assertRows(run(rep), 1, item == 0 ? "Итого|0" : "Итого  0,00|0,00|0,00");
                continue;
            }
            if (item == 1) pick(rep, R.id.butSelTov, new Intent().putExtra("selTovCode", nails));
            if (item == 5) pick(rep, R.id.butSelKl, kl(beta, "Бета", 1));
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            pickDate(rep, R.id.butBeginDat, yesterday);
            pickDate(rep, R.id.butEndDat, yesterday);
            List<String> rows = rows(run(rep));
            assertEquals(last[item], rows.get(rows.size() - 1));
            // Reports 1, 5 and 9 keep a header, an opening or nails row and a total, three rows;
            // the others keep only the header and total.
            assertEquals(item == 1 || item == 5 || item == 9 ? 3 : 2, rows.size());
        }
    }

    /** A one-day period (begin = end = today) holds the documents dated on its end day. */
    @Test
    public void periodIncludesItsEndDay() throws Exception {
        // Report indexes that take a begin and end date; 0 and 4 are left out as they take a
        // single date.
        int[] items = {1, 2, 3, 5, 6, 7, 8, 9};
        // Each total equals the default-period figure, as every current document is dated today.
        String[] last = {"|Итого|20|5|23", "Итого|19", "Итого|19", "|Итого|30,00|70,00|54,00", "Итого|55", "Итого|55",
                "Итого|110,00", "Итого|8|55|19|44"};
        for (int i = 0; i < items.length; i++) {
            Activity rep = openReport(items[i]);
            if (items[i] == 1) pick(rep, R.id.butSelTov, new Intent().putExtra("selTovCode", nails));
            if (items[i] == 5) pick(rep, R.id.butSelKl, kl(beta, "Бета", 1));
            pickDate(rep, R.id.butBeginDat, Calendar.getInstance());
            pickDate(rep, R.id.butEndDat, Calendar.getInstance());
            List<String> rows = rows(run(rep));
            assertEquals(last[i], rows.get(rows.size() - 1));
        }
    }

    /** PrintOptions (code 10) from a report sets the period the report screens open with. */
    @Test
    public void periodDefaultsFollowReportOptions() throws Exception {
        LocalDate now = LocalDate.now();
        // The Monday on or before today starts the weekly period, which ends seven days later.
        LocalDate week = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        Activity rep = openReport(8);
        // Report 8's yearly default runs from 1 January of this year, or of last year in January,
        // to 1 January of next year.
        assertPeriod(rep, now.withDayOfYear(1).minusYears(now.getMonthValue() == 1 ? 1 : 0),
                now.withDayOfYear(1).plusYears(1));
        // Code 1 selects a monthly and code 2 a weekly default; each is saved from the screen then
        // open and checked on a freshly opened report, 2 and then 9.
        for (int code = 1; code <= 2; code++) {
            tap(rep, R.id.butRepOptions);
            // Robolectric records the started PrintOptions intent without launching it, so the
            // test builds that activity from the captured intent.
            Intent intent = shadowOf(rep).getNextStartedActivity();
            assertEquals(10, intent.getIntExtra("codeDoc", 0));
            PrintOptions options = Robolectric.buildActivity(PrintOptions.class, intent).setup().get();
            ((Spinner) options.findViewById(R.id.spinCodeInt)).setSelection(code);
            tap(options, R.id.butSavePrintOptions);
            assertTrue(options.isFinishing());
            rep = openReport(code == 1 ? 2 : 9);
            if (code == 1) assertPeriod(rep, now.withDayOfMonth(1), now.withDayOfMonth(1).plusMonths(1));
            else assertPeriod(rep, week, week.plusDays(7));
        }
    }

    static void assertPeriod(Activity rep, LocalDate begin, LocalDate end) {
        // Both dates become start-of-day instants in the default zone, formatted as the buttons
        // show them, so the check does not depend on the time of day.
        ZoneId zone = ZoneId.systemDefault();
        assertEquals(local(Date.from(begin.atStartOfDay(zone).toInstant())),
                ((Button) rep.findViewById(R.id.butBeginDat)).getText().toString());
        assertEquals(local(Date.from(end.atStartOfDay(zone).toInstant())),
                ((Button) rep.findViewById(R.id.butEndDat)).getText().toString());
    }

    /** The help button of every report screen but the stock balance opens its help text. */
    @Test
    public void helpFromEachReport() throws Exception {
        // Expected beginnings of the help text by report index; index 0 is null and skipped, as
        // the loop starts at 1.
        String[] titles = {null, "Движение товара и", "Отчёты по товарам", "Динамика продаж и", "Справка",
                "Движение товара и", "Отчёты по товарам", "Динамика продаж и", "Справка", "Отчёты по товарам"};
        for (int item = 1; item < 10; item++) {
            Activity rep = openReport(item);
            tap(rep, R.id.butHelp);
            HelpInfo help = Robolectric.buildActivity(HelpInfo.class, shadowOf(rep).getNextStartedActivity())
                    .setup().get();
            String text = ((TextView) help.findViewById(R.id.textHelp)).getText().toString();
            assertTrue(text, text.startsWith(titles[item]));
            tap(help, R.id.butClose);
            assertTrue(help.isFinishing());
        }
    }

    /** The report's rows from row from on are the given ones. */
    static void assertRows(Intent html, int from, String... expected) throws Exception {
        // subList throws when the report has fewer rows than from plus the expected count, which
        // also fails the test.
        assertEquals(Arrays.asList(expected), rows(html).subList(from, from + expected.length));
    }

    /** Opens report number item from the main screen's report list. */
    static Activity openReport(int item) throws Exception {
        // A new main screen is built for each report, so no dialog or started intent from an
        // earlier call is picked up.
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        main.findViewById(R.id.butReport).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps butRun and returns the HtmlRep intent the report started. */
    static Intent run(Activity rep) {
        rep.findViewById(R.id.butRun).performClick();
        idle();
        // Only the next started activity is taken, so each run consumes the intent its own butRun
        // click produced.
        Intent html = shadowOf(rep).getNextStartedActivity();
        assertEquals(HtmlRep.class.getName(), html.getComponent().getClassName());
        return html;
    }

    static void tap(Activity a, int... ids) {
        // Every id is clicked in turn and the looper is idled once after all of them.
        for (int id : ids) a.findViewById(id).performClick();
        idle();
    }

    /** Taps a picker button and hands back the picker's result. */
    static void pick(Activity a, int button, Intent result) {
        tap(a, button);
        // The picker is never run; its intent is answered with RESULT_OK and the given extras, as
        // if the picker had returned them.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
    }

    static Intent kl(long code, String name, int group) {
        // Mirrors the extras a client picker returns: code, name and group.
        return new Intent().putExtra("selKlCode", code).putExtra("selKlName", name).putExtra("selKlGroup", group);
    }

    /** Taps a date button and sets the date in its DatePickerDialog. */
    static void pickDate(Activity a, int button, Calendar c) {
        tap(a, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects; the positive button then fires the
        // screen's date listener.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A date as the report screens show it. */
    static String local(Date d) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
    }

    static String text(Intent html) throws Exception {
        // repFile is the path of the HTML the report wrote, read as UTF-8 so the Cyrillic letters
        // and ß survive.
        return new String(Files.readAllBytes(Paths.get(html.getStringExtra("repFile"))), StandardCharsets.UTF_8);
    }

    /** The report's table rows, each as its cell texts joined by '|'. */
    static List<String> rows(Intent html) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each fragment after a <tr is one row; fragments without a <td, such as the text before
        // the first row, are dropped.
        for (String tr : text(html).split("<tr")) {
            if (!tr.contains("<td")) continue;
            List<String> cells = new ArrayList<>();
            for (String td : tr.split("<td")) {
                if (td.contains("</td>")) {
                    // Cell text runs from the first '>' after <td to </td>; inner tags are removed
                    // and spaces trimmed, so an empty cell becomes an empty string between two
                    // bars.
                    cells.add(td.substring(td.indexOf('>') + 1, td.indexOf("</td>")).replaceAll("<[^>]*>", "").trim());
                }
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    static long client(SQLiteDatabase db, String name, int type) {
        // upname holds the upper-cased name that the name filters compare against; Клей Weiß
        // becomes КЛЕЙ WEISS.
        return put(db, "klients", "name", name, "upname", name.toUpperCase(), "type_kl", type);
    }

    static long good(SQLiteDatabase db, String name, double pack, double pcen) {
        return put(db, "goods", "name", name, "upname", name.toUpperCase(), "pack", pack, "pcen", pcen);
    }

    static long doc(SQLiteDatabase db, String table, String date, long client) {
        return put(db, table, "docdate", date, "id_klients", client, "id_stores", 1);
    }

    static void prh(SQLiteDatabase db, long idZ, long idGood, double kol, double zcen) {
        put(db, "prh_tl", "id_z", idZ, "id_goods", idGood, "kol", kol, "zcen", zcen);
    }

    static void nkl(SQLiteDatabase db, long idZ, long idGood, double kol, double zcen, double rcen) {
        put(db, "nkl_tl", "id_z", idZ, "id_goods", idGood, "kol", kol, "zcen", zcen, "rcen", rcen);
    }

    static long money(SQLiteDatabase db, String date, long payer, long receiver, double sum) {
        return put(db, "money", "docdate", date, "id_klient_i", payer, "id_klient_p", receiver, "sum_m", sum);
    }

    /** Inserts a row given as column, value pairs. */
    static long put(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // Every value is stored as its String.valueOf text, so doubles go in as 10.0; keys at even
        // positions must be Strings or the cast fails.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // insert returns the new row id, or −1 on error, and callers pass that on as client, goods
        // or document ids.
        return db.insert(table, null, cv);
    }
}
