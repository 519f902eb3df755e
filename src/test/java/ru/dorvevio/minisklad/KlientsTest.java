/*
 * Drives the clients catalogue and the own-organisation card through Robolectric the way a user
 * would, using the shared GoodsTest helpers for clicks, typing and passing results back. The test
 * then checks both the screens and the database rows behind them. The catalogue test writes a
 * receipt, a sale and two payments straight into the database so the list has balances to show. It
 * then covers search, soft delete, the type spinner and the single-type picker. The organisation
 * test saves requisites twice under id -100 and checks that the second save updates the first.
 */
package ru.dorvevio.minisklad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.minisklad.GoodsTest.back;
import static ru.dorvevio.minisklad.GoodsTest.click;
import static ru.dorvevio.minisklad.GoodsTest.confirm;
import static ru.dorvevio.minisklad.GoodsTest.db;
import static ru.dorvevio.minisklad.GoodsTest.doc;
import static ru.dorvevio.minisklad.GoodsTest.menu;
import static ru.dorvevio.minisklad.GoodsTest.one;
import static ru.dorvevio.minisklad.GoodsTest.open;
import static ru.dorvevio.minisklad.GoodsTest.text;
import static ru.dorvevio.minisklad.GoodsTest.type;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Clients catalogue (Klients, EditKl) and the own organisation's requisites, run as a user runs them. */
public class KlientsTest extends AppTest {

    @Test
    public void clientsCatalogueFromMainMenu() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        click(main, R.id.butListKl);
        Klients klients = open(main, Klients.class);
        ListView list = klients.findViewById(R.id.listKlients);
        // Each client is saved through EditKl; the second has an empty INN, and it is still saved
        // and listed.
        addClient(klients, "ООО Ромашка", "7701234567");
        addClient(klients, "ИП Васильев", "");
        String romashka = one("SELECT id FROM klients WHERE name = 'ООО Ромашка'");
        String vasiliev = one("SELECT id FROM klients WHERE name = 'ИП Васильев'");
        // The INN typed in EditKl is stored in the bank table under the client's own id, not in
        // klients.
        assertEquals("7701234567", one("SELECT inn FROM bank WHERE id = ?", romashka));

        SQLiteDatabase db = db();
        long prh = doc(db, "prh_z");                 // bought from Ромашка for 100, paid 30
        db.execSQL("UPDATE prh_z SET id_klients = ? WHERE id = ?", new Object[]{romashka, prh});
        db.execSQL("INSERT INTO prh_tl (id_z, id_goods, kol, zcen) VALUES (?, 1, 10, 10)", new Object[]{prh});
        db.execSQL("INSERT INTO money (id_klient_p, sum_m) VALUES (?, 30)", new Object[]{romashka});
        long nkl = doc(db, "nkl_z");                 // sold to Васильев for 50, he paid 20
        db.execSQL("UPDATE nkl_z SET id_klients = ? WHERE id = ?", new Object[]{vasiliev, nkl});
        db.execSQL("INSERT INTO nkl_tl (id_z, id_goods, kol, rcen) VALUES (?, 1, 5, 10)", new Object[]{nkl});
        db.execSQL("INSERT INTO money (id_klient_i, sum_m) VALUES (?, 20)", new Object[]{vasiliev});

        // Position 1 is the second row, in the order asserted after the save.
        list.performItemClick(null, 1, 0);            // ООО Ромашка: its card with the requisites
        idle();
        EditKl edit = open(klients, EditKl.class);
        assertEquals("ООО Ромашка", text(edit, R.id.editNameKl));
        assertEquals("7701234567", text(edit, R.id.editInn));
        // The note typed here is what the list shows as the middle field of the row.
        type(edit, R.id.editPrimKl, "поставщик");
        click(edit, R.id.butSave);
        // back passes EditKl's result to Klients, whose list then shows the saved note.
        back(klients, edit);
        // Row 0: 5 × 10 = 50 sold, minus 20 received, leaves 30 owed by the buyer. Row 1: 10 × 10
        // = 100 bought, minus 30 paid, leaves 70 that we owe. The retail buyer row is not added by
        // this test and shows no note and no balance.
        assertEquals("[ИП Васильев||Долг контрагента 30,00, ООО Ромашка|поставщик|Наш долг 70,00, "
                + "Розничный покупатель||]", rows(list).toString());

        // Search ignores case: the lowercase fragment finds the capitalised name, while a name not
        // in the list leaves the adapter empty.
        type(klients, R.id.edFind, "ромаш");
        assertEquals(1, list.getAdapter().getCount());
        type(klients, R.id.edFind, "Сидоров");
        assertEquals(0, list.getAdapter().getCount());
        // Clearing the field brings back the full list before the delete step.
        type(klients, R.id.edFind, "");

        menu(list, 0, 2);                             // delete ИП Васильев: hidden, row kept
        assertEquals("Удаление контрагента", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        // The list drops from three rows to two, but the klients row stays, marked with flag_del
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", one("SELECT flag_del FROM klients WHERE id = ?", vasiliev));

        ((Spinner) klients.findViewById(R.id.spinType)).setSelection(2);   // expense items, type 3
        idle();
        // No client of this type exists yet, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());
        click(klients, R.id.butAdd);
        edit = open(klients, EditKl.class);
        // The requisites section is hidden for this type, while addClient expects it to be visible
        // for a new client of the first type.
        assertEquals(View.GONE, edit.findViewById(R.id.layoutDopInfo).getVisibility());
        type(edit, R.id.editNameKl, "Аренда");
        click(edit, R.id.butSave);
        back(klients, edit);
        assertEquals("[Аренда||]", rows(list).toString());
        // The type chosen on the spinner is stored as type_kl 3.
        assertEquals("3", one("SELECT type_kl FROM klients WHERE name = 'Аренда'"));

        // a document's client picker (type 1 only): a tap returns the client
        Klients picker = Robolectric.buildActivity(Klients.class, new Intent(context, Klients.class)
                .putExtra("accountType", 1).putExtra("flagAll", false)).setup().get();
        // With accountType 1 and flagAll false, the type spinner is disabled.
        assertFalse(picker.findViewById(R.id.spinType).isEnabled());
        ((ListView) picker.findViewById(R.id.listKlients)).performItemClick(null, 0, 0);
        // Position 0 is the supplier because the deleted buyer is hidden. The tap finishes the
        // picker with the supplier's id, name and group 1 in the result extras.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Long.parseLong(romashka), result.getLongExtra("selKlCode", 0));
        assertEquals("ООО Ромашка", result.getStringExtra("selKlName"));
        assertEquals(1, result.getIntExtra("selKlGroup", 0));
    }

    @Test
    public void ownOrganisationFromMainMenu() {
        SBMiniSklad main = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        click(main, R.id.butMyOrg);
        EditKl edit = open(main, EditKl.class);
        // The own organisation opens as EditKl with its own title, showing only the requisites
        // section.
        assertEquals("Моя организация", edit.getTitle().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.layoutMainInfo).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutDopInfo).getVisibility());
        type(edit, R.id.editFullName, "ООО Ромашка");
        type(edit, R.id.editInn, "7709876543");
        click(edit, R.id.butSave);
        // The card is saved as a klients row with the fixed id -100 and type_kl 10, the same id
        // and type that the main menu's button passes.
        assertEquals("10", one("SELECT type_kl FROM klients WHERE id = -100"));

        click(main, R.id.butMyOrg);                  // again: the requisites are there, one is changed
        edit = open(main, EditKl.class);
        assertEquals("ООО Ромашка", text(edit, R.id.editFullName));
        assertEquals("7709876543", text(edit, R.id.editInn));
        type(edit, R.id.editTel, "+7 495 123-45-67");
        click(edit, R.id.butSave);
        // The full name is stored in bank.name. Values from the first save survive the second
        // save, which changed only the phone.
        assertEquals("ООО Ромашка|7709876543|+7 495 123-45-67",
                one("SELECT name || '|' || inn || '|' || tel FROM bank WHERE id = -100"));
        // The second save updated the row for id -100, so the bank table still holds one row.
        assertEquals("1", one("SELECT COUNT(*) FROM bank"));
    }

    /**
     * Adds one client through the Add button and EditKl, checks that the requisites section is
     * shown, saves, and hands the result back to the catalogue.
     */
    private static void addClient(Klients klients, String name, String inn) {
        click(klients, R.id.butAdd);
        EditKl edit = open(klients, EditKl.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutDopInfo).getVisibility());
        type(edit, R.id.editNameKl, name);
        type(edit, R.id.editInn, inn);
        click(edit, R.id.butSave);
        back(klients, edit);
    }

    /** Each row as the user sees it: name | note | balance. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so the
            // list does not need to be laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textInfo)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textDolg)).getText());
        }
        return rows;
    }
}
