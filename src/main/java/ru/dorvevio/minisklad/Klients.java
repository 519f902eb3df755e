/*
 * Shows the client records of one account type, read from the klients_plus view, in a list that
 * narrows as the user types in the search field; the spinner switches the type. Tapping a row
 * either opens the EditKl editor or returns that row's id, name and type to the calling screen,
 * depending on defAction. A context menu offers edit, select and delete, where delete only sets
 * flag_del. Each reload builds a new cursor and adapter and closes the previous cursor. A
 * RESULT_OK result from the editor triggers a reload, and InfoBinder computes the balance column.
 */
package ru.dorvevio.minisklad;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class Klients extends AppCompatActivity {

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private ListView listKl;
    private EditText edFind;
    private ImageButton butAdd;
    private Spinner spinType;
    /**
     * accountType is 1-based and matches both spinner position + 1 and the type_kl column;
     * defAction 2 makes a tap open the editor, and any other value makes a tap return the
     * selection.
     */
    private Integer accountType = 1, defAction = 1;
    private Cursor curKl;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so the chosen menu action
     * applies to the row that was long-pressed.
     */
    private Integer selPosKl;
    private SimpleCursorAdapter adpKl;
    private final ComMod comMod = new ComMod();
    /**
     * Holds the id between runDel and the dialog's positive button, which runs later.
     */
    private Integer delID = 0;

    final int REQUEST_CODE_EDIT = 1;
    /**
     * Each change to the search text runs a fresh query, so the list updates on every keystroke.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadKlients();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
    private final View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View view) {
            // Passes -1 as SelID instead of an id taken from the cursor.
            runEdit(-1);
        }
    };
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            // Spinner position 0 gives type 1 and position 1 gives type 2; each change requeries
            // with the new type.
            accountType = selectedItemPosition + 1;
            loadKlients();
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            // With defAction 2 the tapped row opens in the editor. Otherwise the extras selKlCode
            // (long id), selKlName and selKlGroup (type_kl) go back to the caller, and the screen
            // closes.
            if (defAction == 2) {
                curKl.moveToPosition(selectedItemPosition);
                Integer Id = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (Id != null) {
                    runEdit(Id);
                }
            } else {
                curKl.moveToPosition(selectedItemPosition);
                Long Code = curKl.getLong(curKl.getColumnIndexOrThrow("id"));
                Integer Type = curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
                String Name = curKl.getString(curKl.getColumnIndexOrThrow("name"));
                Intent intent = new Intent();
                intent.putExtra("selKlCode", Code);
                intent.putExtra("selKlName", Name);
                intent.putExtra("selKlGroup", Type);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
        // This cast holds because the menu was registered on the ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosKl = info.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.kl_info) {
            curKl.moveToPosition(selPosKl);
            Integer Id = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
            if (Id != null) {
                runEdit(Id);
            }
            return true;
        }
        if (id == R.id.kl_select) {
            curKl.moveToPosition(selPosKl);
            Long Code = curKl.getLong(curKl.getColumnIndexOrThrow("id"));
            Integer Type = curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
            String Name = curKl.getString(curKl.getColumnIndexOrThrow("name"));
            Intent intent = new Intent();
            intent.putExtra("selKlCode", Code);
            intent.putExtra("selKlName", Name);
            intent.putExtra("selKlGroup", Type);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // Deletion is not applied here; runDel first asks for confirmation.
        if (id == R.id.kl_del) {
            curKl.moveToPosition(selPosKl);
            Integer Id = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
            if (Id != null)
                runDel(Id);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klients);
        listKl = findViewById(R.id.listKlients);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        spinType = findViewById(R.id.spinType);
        registerForContextMenu(listKl);
        listKl.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();
        Intent intent = getIntent();
        // Both extras default to 1, so a bare launch shows type 1 in selection mode.
        accountType = intent.getIntExtra("accountType", 1);
        defAction = intent.getIntExtra("defAction", 1);
        Boolean flagAll = intent.getBooleanExtra("flagAll", true);
        // The spinner starts on the passed type; flagAll false disables it, so only that type can
        // be listed.
        spinType.setSelection(accountType - 1);
        spinType.setEnabled(flagAll);
        loadKlients();
        listKl.requestFocus();
        spinType.setOnItemSelectedListener(itemSelectedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the current cursor is left to close here, because loadKlients closes each one it
        // replaces.
        curKl.close();
        MyDBHelper.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK result, such as a saved edit, reloads the list so changes appear.
        if (resultCode == RESULT_OK) {
            loadKlients();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadKlients() {
        // The old cursor stays open until the new adapter is set and is closed only after that, so
        // the list is never bound to a closed cursor.
        Cursor oldKl = curKl;
        curKl = getKlients();
        // "prim" is mapped twice so the textDolg view also receives a bind call, where InfoBinder
        // replaces it with the computed balance.
        String[] from = new String[]{"name", "prim", "prim"};
        int[] to = new int[]{R.id.textName, R.id.textInfo, R.id.textDolg};
        adpKl = new SimpleCursorAdapter(this, R.layout.klient_row, curKl, from, to);
        listKl.setAdapter(adpKl);
        adpKl.setViewBinder(new InfoBinder());
        if (oldKl != null) oldKl.close();
    }

    private Cursor getKlients() {
        Cursor mCurs = null;
        // The filter is upper-cased to compare against upname and wrapped in % for a substring
        // match, so " ivan " becomes "%IVAN%".
        String flt = edFind.getText().toString().trim().toUpperCase();
        if (flt != null) {
            String[] fMask = new String[]{"%" + flt + "%", accountType.toString()};
            // When the database is not open, null is returned.
            if (MyDB.isOpen()) {
                // Soft-deleted rows are excluded, and results sort by upname with localized
                // collation.
                mCurs = MyDB.query("klients_plus", null,
                        "(upname LIKE ?)AND(flag_del = 0)AND(type_kl = ?)", fMask, null, null,
                        "upname COLLATE LOCALIZED ASC");
            }
        } else {
            if (MyDB.isOpen()) {
                String[] args = {accountType.toString()};
                mCurs = MyDB.query("klients_plus", null,
                        "(flag_del = 0)AND(type_kl = ?)", args, null, null,
                        "upname COLLATE LOCALIZED ASC");
            }
        }
        return mCurs;
    }

    private void runEdit(Integer selID) {
        Intent intent = new Intent().setClass(this, EditKl.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("accountType", accountType);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    private void runDel(Integer iD) {
        delID = iD;
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Type 1 gets one title and message pair and every other type gets another; both add the
        // same second line.
        if (accountType == 1) {
            adb.setTitle(getString(R.string.stLab09));
            adb.setMessage(getString(R.string.stMes08) + "\n" + (getString(R.string.stMes09)));
        } else {
            adb.setTitle(getString(R.string.stLab34));
            adb.setMessage(getString(R.string.stMes26) + "\n" + (getString(R.string.stMes09)));
        }
        // The dialog can't be dismissed by back or outside touch, so one of the two buttons must
        // be pressed.
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (MyDB.isOpen()) {
                    // The row is only marked as deleted, not removed
                    String[] qp = {delID.toString()};
                    ContentValues nv = new ContentValues();
                    nv.put("flag_del", 1);
                    MyDB.update("klients", nv, "(id = ?)", qp);
                }
                // getKlients filters on flag_del = 0, so this reload drops the marked row from the
                // list.
                loadKlients();
                dialog.cancel();
            }
        });

        adb.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb.show();
    }

    /**
     * Only the textDolg view is bound here; returning false for every other view lets the adapter
     * fill it with plain column text.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
            if (view.getId() == R.id.textDolg) {
                Integer Type = cursor.getInt(cursor.getColumnIndexOrThrow("type_kl"));
                // Balance = m1_sum − m2_sum + prh_sum − nkl_sum, with NULL columns counting as 0;
                // for example 100 − 30 + NULL − 20 = 50.
                Double Summ = 0.0;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("m1_sum")))
                    Summ += cursor.getDouble(cursor.getColumnIndexOrThrow("m1_sum"));
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("m2_sum")))
                    Summ -= cursor.getDouble(cursor.getColumnIndexOrThrow("m2_sum"));
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("prh_sum")))
                    Summ += cursor.getDouble(cursor.getColumnIndexOrThrow("prh_sum"));
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("nkl_sum")))
                    Summ -= cursor.getDouble(cursor.getColumnIndexOrThrow("nkl_sum"));
                // For type 1, zero shows blank, a positive balance gets the stLabRep39 label and a
                // negative one gets stLabRep38 with its absolute value, so −50 shows as 50. For
                // other types, any nonzero balance gets stLabRep40 with the sign flipped, so 50
                // shows as −50.
                if (Type == 1) {
                    if (Summ.compareTo(0.0) == 0)
                        ((TextView) view).setText("");
                    if (Summ.compareTo(0.0) > 0)
                        ((TextView) view).setText(getString(R.string.stLabRep39) + " " + ComMod.fSum.format(Summ));
                    if (Summ.compareTo(0.0) < 0)
                        ((TextView) view).setText(getString(R.string.stLabRep38) + " " + ComMod.fSum.format(-1 * Summ));
                } else {
                    if (Summ.compareTo(0.0) == 0)
                        ((TextView) view).setText("");
                    else
                        ((TextView) view).setText(getString(R.string.stLabRep40) + " " + ComMod.fSum.format(-1 * Summ));
                }
                return true;
            }
            return false;
        }
    }

}
