/*
 * Checks the SQLite schema that DBHelper builds. It covers a fresh database's tables, views and
 * version, the per-price stock its views compute from rows that GoodsTest's helpers insert, and an
 * upgrade from version 1 back to the whole schema. Each test opens its own DBHelper on the data
 * folder AppTest links for that test.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.dorvevio.minisklad.GoodsTest.doc;
import static ru.dorvevio.minisklad.GoodsTest.good;
import static ru.dorvevio.minisklad.GoodsTest.line;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class DBHelperTest extends AppTest {

    @Test
    public void freshDatabaseHasTheWholeSchema() {
        SQLiteDatabase db = new DBHelper(context, new ComMod().getVerDB()).getReadableDatabase();
        Set<String> names = new HashSet<>();
        // Tables and views are collected together, so each expected name passes whichever of the
        // two kinds DBHelper makes it.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view')", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        for (String name : new String[]{"stores", "klients", "goods", "prh_z", "prh_tl", "nkl_z", "nkl_tl",
                "invoice_z", "invoice_tl", "money", "photo", "bank", "prh_itog_temp", "nkl_itog_temp",
                "prh_itog", "nkl_itog", "rest", "rest_with_zero", "rest_temp", "rest_with_zero_temp",
                "ost", "klients_plus"}) {
            assertTrue(name, names.contains(name));
        }
        // SQLiteOpenHelper stamps a new file with the version it was given, so this pins getVerDB
        // at 12.
        assertEquals(12, db.getVersion());
        // A fresh database already holds a klients row with id 1, and GoodsTest.doc relies on it
        // for id_klients.
        c = db.rawQuery("SELECT id FROM klients", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void stockIsKeptPerPurchasePrice() {
        DBHelper helper = new DBHelper(context, new ComMod().getVerDB());
        SQLiteDatabase db = helper.getWritableDatabase();
        long idGood = good(db, "Гвозди");
        long prh = doc(db, "prh_z");
        line(db, "prh_tl", prh, idGood, 10, 4.35);
        line(db, "prh_tl", prh, idGood, 5, 5.0);
        line(db, "nkl_tl", doc(db, "nkl_z"), idGood, 3, 4.35);

        // 10 at 4.35 less 3 at 4.35 leaves 7, while the 5 at 5.0 stay separate, so the price is
        // part of what ostKol keys stock by.
        assertEquals(7.0, helper.ostKol(idGood, 4.35), 0.0005);
        assertEquals(5.0, helper.ostKol(idGood, 5.0), 0.0005);
        // rest holds one row per good and price, here two; ordered by zcen, the 4.35 row with 7
        // comes first.
        Cursor c = db.rawQuery("SELECT ost_kol FROM rest WHERE id_goods = ? ORDER BY zcen",
                new String[]{String.valueOf(idGood)});
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(7.0, c.getDouble(0), 0.0005);
        c.close();
    }

    @Test
    public void versionOneDatabaseUpgradesToTheWholeSchema() {
        DBHelper helper = new DBHelper(context, new ComMod().getVerDB());
        SQLiteDatabase db = helper.getWritableDatabase();
        // back to version 1: no client type, no money table, no VAT column
        db.execSQL("DROP VIEW klients_plus");
        db.execSQL("DROP TABLE money");
        db.execSQL("ALTER TABLE klients DROP COLUMN type_kl");
        db.execSQL("ALTER TABLE goods DROP COLUMN nds");
        // With the version set back to 1 and the helper closed, the next helper sees 1 below
        // getVerDB when it opens the file and takes the upgrade path.
        db.setVersion(1);
        helper.close();

        db = new DBHelper(context, new ComMod().getVerDB()).getReadableDatabase();
        // The view exists and yields type_kl and m1_sum again only if the upgrade rebuilt money,
        // type_kl and klients_plus.
        Cursor c = db.rawQuery("SELECT type_kl, m1_sum FROM klients_plus WHERE id = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
