/*
 * Shows the goods in the "goods" table that are not marked deleted as an expandable list, grouped
 * by the first letter of the upper-cased name and filtered live by the search field against a name
 * substring or the barcode. loadGoods takes a group cursor from getGoodsGroup and builds a new
 * MyAdapter. Its getChildrenCursor queries the goods under each letter and re-reads the same
 * search text, so both levels apply one filter. Depending on the defAction extra, tapping a good
 * either returns its id to the caller with RESULT_OK or opens EditGood. The context menu offers
 * select, edit and soft delete. The list is rebuilt after the editor returns OK or after a
 * deletion, and every query shares MyDB, opened in onCreate and released in onDestroy.
 */
package ru.dorvevio.minisklad;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleCursorTreeAdapter;

import androidx.appcompat.app.AppCompatActivity;

public final class Goods extends AppCompatActivity {

    // константы
    final int REQUEST_CODE_EDIT = 1; // идентификатор запроса редактор товара

    // переменные
    private ComMod comMod = new ComMod();   // модули общего назначения
    private DBHelper MyDBHelper;    // помощник для работы с БД
    private SQLiteDatabase MyDB;    // база данных
    private Cursor curTov; //  список товаров
    private ExpandableListView listTov; // список отображения товаров
    private MyAdapter adpTov;   // адаптер основного списка
    private EditText edFind;    // строка поиска
    private ImageButton butAdd; // кнопка добавления
    /**
     * Group position of the last long-pressed item, -1 until a context menu is used;
     * onActivityResult re-expands this group after reloading.
     */
    private Integer selGroup = -1; // выбранная группа
    /**
     * 1 returns the tapped good to the caller, 2 opens the editor; overwritten from the intent in
     * onCreate.
     */
    private Integer defAction = 1; // стандартное действие
    /**
     * Placed into the search field at start, so the list opens already filtered by this code.
     */
    private String selBarCode = ""; // значение сканированого штрих кода
    /**
     * Set by runDel to the goods id chosen for deletion.
     */
    private Integer delID = 0;      // код удаляемого товара

    // обработчик изменения текстового поля
    private TextWatcher myTextWatcher = new TextWatcher() {
        // Every edit of the search text rebuilds the group cursor and adapter, then expands all
        // groups so matches show without tapping letters.
        public void afterTextChanged(Editable s) {
            loadGoods();
            expandAllGroup();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    // обработчик нажатия кнопки добавления
    private View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the editor with SelID -1 instead of the id of a listed good.
            runEdit(-1);
        }
    };

    // обработчик выбора дочернего элемента
    private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // id is the child row id, which is the goods id because the children cursor aliases id
            // as _id.
            if (defAction == 2) { runEdit((int) id);  }
            else {
                Long codeId;
                String tovName;
                codeId = id;
                // Only the code carries data back: the name goes as an empty string and both
                // prices as 0.0.
                tovName = "";
                Double zCen = 0.0;  // закупочная цена
                Double rCen = 0.0;  // розничная цена

                Intent intent = new Intent();
                intent.putExtra("selTovCode", codeId); // код товара
                intent.putExtra("selTovName", tovName); // наименование товара
                intent.putExtra("zCen", zCen); // закупочная цена товара
                intent.putExtra("rCen", rCen); // розничная цена товара
                setResult(RESULT_OK, intent);
                finish();
            }

            return true;    // обработано
        }
    };

    // адаптер
    private class MyAdapter extends SimpleCursorTreeAdapter {
        // Конструктор
        public MyAdapter(Context context, Cursor cursor, int groupLayout,
                         String[] groupFrom, int[] groupTo, int childLayout,
                         String[] childFrom, int[] childTo) {
            // Group rows come from the cursor given here; children come from getChildrenCursor for
            // each group.
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom,
                    childTo);
        }

        // Здесь мы возвращаем курсор с дочерними элементами
        // для каждой из групп
        // Он вызывается при разворачивании каждой из групп
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // получаем значение поля, которое используется для
            // определения содержимого данной группы
            String fch = groupCursor.getString(groupCursor
                    .getColumnIndexOrThrow("first_char"));

            // The LOCALIZED collation, registered by Android's SQLite, sorts names by the device
            // locale rather than by raw character codes.
            String OrderBy = "upname" + " COLLATE LOCALIZED ASC";

            // поиск
            String sfValue;
            String sfRequest;
            // Upper-cased because it is matched against upname; for example "mil " becomes "MIL"
            // and the name pattern becomes "%MIL%".
            sfValue = edFind.getText().toString().trim().toUpperCase();

            Cursor mCur;
            // CursorTreeAdapter needs an _id column, so id is also aliased; that value becomes the
            // id passed to click and context-menu handlers.
            String[] colT = {"id AS _id", "id", "name"
                    , "upname", "prim", "pcen"};

            if (sfValue != null) {
                // The last condition keeps the group's own letter; for group "M" and search "MIL"
                // the arguments are "%MIL%", "MIL" and "M%". The barcode is matched against the
                // whole search text, without wildcards.
                sfRequest = "((upname LIKE ?)OR(barcode LIKE ?))AND(flag_del = 0)AND(upname LIKE ?)";
                // With the database closed, null is returned and the adapter shows the group with
                // no children.
                if (MyDB.isOpen()) {
                    mCur = MyDB.query("goods", colT,
                            sfRequest, new String[]{"%" + sfValue + "%", sfValue, fch + "%"}, null, null, OrderBy);
                } else {
                    mCur = null;
                }
            } else {
                sfRequest = "(flag_del = 0)AND(upname LIKE ?)";
                if (MyDB.isOpen()) {
                    mCur = MyDB.query("goods", colT,
                            sfRequest, new String[]{fch + "%"}, null, null, OrderBy);
                } else {
                    mCur = null;
                }
            }

            return mCur;
        }
    }

    /**
     * Inflates kl_menu for any long press in the list, groups included; onContextItemSelected then
     * ignores group items.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Double zCen = 0.0;  // закупочная цена
        Double rCen = 0.0;  // розничная цена

        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        // For a child this is its _id, that is, the goods id.
        long rec_id = info.id;
        // тип нажатого элемента (группа/элемент)
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        Boolean isChild;

        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
            isChild = false;
        else
            isChild = true;

        // позиция в списке (группа/элемент)
        selGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // Comes back as -1 when a group was pressed.
        Integer selChild = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // контекстное меню доступно только для дочерних элементов
        if (!isChild) return true;

        Log.i("ELV", rec_id + " " + selGroup.toString() + " " + selChild.toString());

        switch (item.getItemId()) {
            // Same result as tapping in select mode: the goods id, an empty name and zero prices.
            case R.id.kl_select:

                Intent intent = new Intent();
                intent.putExtra("selTovCode", rec_id); // код товара
                intent.putExtra("selTovName", ""); // наименование товара
                intent.putExtra("zCen", zCen); // закупочная цена товара
                intent.putExtra("rCen", rCen); // розничная цена товара
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.kl_info:
                runEdit((int) rec_id);
                break;

            // Asks for confirmation before anything is changed.
            case R.id.kl_del:
                runDel((int) rec_id);
                break;
            default:
                // Items not handled here go to the base implementation.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.goods);

        listTov = (ExpandableListView) findViewById(R.id.listGoods);
        edFind = (EditText) findViewById(R.id.edFind);
        butAdd = (ImageButton) findViewById(R.id.butAdd);

        // регистрация контекстного меню
        registerForContextMenu(listTov);

        listTov.setOnChildClickListener(myChildClickListener);

        // устанавливаем обработчик изменения текста
        edFind.addTextChangedListener(myTextWatcher);

        // устанавливаем обработчик нажатия кнопки добавления
        butAdd.setOnClickListener(listAdd);

        // открываем подключение к БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        // получаем параметры из активности
        Intent intent = getIntent();
        // A missing extra falls back to 1, select mode.
        defAction = intent.getIntExtra("defAction", 1); // 1 - выбор, 2 - редактирование
        selBarCode = intent.getStringExtra("selBarCode");
        if (selBarCode == null) selBarCode = "";

        // loadGoods must run first so an adapter exists; setText then fires myTextWatcher, which
        // reloads with the barcode filter and expands groups when it is not empty.
        loadGoods();
        edFind.setText(selBarCode);

        listTov.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes the database that every query here uses.
        MyDBHelper.close();
    }


    // обработчик второстепенных активностей
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the editor saves, for example when a long-pressed item in group 3 was edited, the
        // list is rebuilt and group 3 is expanded again.
        if (resultCode == RESULT_OK) {
            loadGoods();
            if (selGroup >= 0) listTov.expandGroup(selGroup);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // разворачивание всех групп
    private void expandAllGroup() {
        String sfValue;
        sfValue = edFind.getText().toString().trim();
        // With an empty search the groups stay collapsed.
        if (!sfValue.equalsIgnoreCase("")) {
            // Counts groups of the adapter just set by loadGoods.
            int count = listTov.getExpandableListAdapter().getGroupCount();
            for (int position = 0; position <= count - 1; position++)
                listTov.expandGroup(position);
        }
    }

    /**
     * Builds a fresh adapter on each call, so a new group cursor and new child queries reflect the
     * current search text and deletions.
     */
    private void loadGoods() {

        // получить данные из БД
        Cursor oldTov = curTov;
        curTov = getGoodsGroup();

        // сформировать массивы из столбцов
        String[] groupFrom = new String[]{"first_char"};
        int[] groupTo = new int[]{R.id.textName};

        String[] childFrom = new String[]{"name", "prim"};
        int[] childTo = new int[]{R.id.textName, R.id.textInfo};

        // создать списочный адаптер
        adpTov = new MyAdapter(this, curTov, R.layout.good_group_row, groupFrom, groupTo,
                R.layout.good_row, childFrom, childTo);

        // Устанавливаем адаптер для listTov
        listTov.setAdapter(adpTov);
        // The previous cursor is closed only after the list has switched to the new adapter, so
        // the view is never bound to a closed cursor.
        if (oldTov != null) oldTov.close();
    }

    // категории товаров
    private Cursor getGoodsGroup() {

        // Groups are the first letters, sorted by device locale.
        String OrderBy = "first_char" + " COLLATE LOCALIZED ASC";

        // поиск

        String sfValue;
        String sfRequest;
        sfValue = edFind.getText().toString().trim().toUpperCase();
        Cursor mCur;
        // GROUP BY first_char yields one row per letter; SQLite fills _id for each group from one
        // of its rows.
        String[] colT = {"_id", "SUBSTR(upname,1,1) AS " + "first_char"};
        // если строки запроса заданы
        if (sfValue != null) {
            // Uses the same name or barcode match as the children query, so letters with no
            // matching goods produce no group.
            sfRequest = "((upname LIKE ?)OR(barcode LIKE ?))AND(flag_del = 0)";
            if (MyDB.isOpen()) {
                mCur = MyDB.query("goods", colT, sfRequest,
                        new String[]{"%" + sfValue + "%", sfValue}, "first_char",
                        null, OrderBy);
            } else {
                mCur = null;
            }
        } else { // без поиска

            sfRequest = "(flag_del = 0)";
            if (MyDB.isOpen()) {
                mCur = MyDB.query("goods", colT, sfRequest,
                        null, "first_char",
                        null, OrderBy);
            } else {
                mCur = null;
            }
        }
        return mCur;
    }

    // запуск редактора товара
    private void runEdit(Integer SelID) {
        // The result arrives in onActivityResult, which reloads the list on RESULT_OK.
        Intent intent = new Intent().setClass(Goods.this, EditGood.class);
        intent.putExtra("SelID", SelID); // код товара
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    // запуск удаления товара
    private void runDel(Integer delID) {

        this.delID = delID;
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(Goods.this);
        ad.setTitle(getString(R.string.stLab30));  // заголовок
        ad.setMessage(getString(R.string.stMes22) + "\n"
                + getString(R.string.stMes09));  // сообщение
        // Not cancelable: the dialog closes only through one of its two buttons.
        ad.setCancelable(false);
        ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                if (MyDB.isOpen()) {
                    // Uses the runDel parameter captured by this listener.
                    String delId = delID.toString();
                    String whereStr = "(id = ?)";
                    String[] whereArgs = new String[]{delId};
                    // Пометить как удалённый
                    ContentValues cv = new ContentValues();
                    // Soft delete: the row stays in the table, but every query here requires
                    // flag_del = 0, so it drops out of the list.
                    cv.put("flag_del", 1);  // Пометить на удаление
                    MyDB.update("goods", cv, whereStr, whereArgs);
                }
                // Reloads even when the database was closed and nothing was updated.
                loadGoods();
                dialog.cancel();
            }
        });
        ad.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        ad.show();

    }


}
