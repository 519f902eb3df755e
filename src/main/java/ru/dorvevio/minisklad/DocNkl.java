/*
 * Shows and edits one document: a header row in nkl_z (date, client, note) and item rows in nkl_tl
 * joined with goods. onCreate reads the mode and document id from the launching intent. It then
 * fills the header through videoDoc and the list through loadItems, which also recomputes the line
 * count, total quantity and total sum. Items come from the goods picker or a barcode scan; both
 * paths insert the header first when selID is -1, then insert a zero-quantity row and open the row
 * editor, whose OK result reloads the list. The Yes button writes only the header. Printing builds
 * an HTML file from a fresh query and hands it to a report viewer.
 */
package ru.dorvevio.minisklad;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Документ накладной
 
public class DocNkl extends AppCompatActivity {
 
    // Общие Классы
    private final ComMod comMod = new ComMod();              // общие методы
 
    // Реквизиты документа
    private final Calendar docD = Calendar.getInstance();    // дата документа
    /**
     * Zero means no client is set, and saveDoc refuses to write the header then; videoDoc puts 1
     * here for a new document, and the client picker may return any code.
     */
    private Long codeKl = 0L;                                // код клиента
    private String nameKl = "";                              // наименование клиента
    private String prim = "";                                // примечание к документу
    /**
     * Recomputed by every loadItems call as the sum of kol*rcen over all rows, then passed to the
     * payment screen as "sum".
     */
    private Double itSum = 0d;                               // сумма всего документа
 
    // DB_Variable
    private DBHelper MyDBHelper;                             // класс Helper
    /**
     * Opened writable in onCreate and shared by every query and write in this screen; the helper
     * that owns it is closed in onDestroy.
     */
    private SQLiteDatabase MyDB = null;                      // наша БД для постоянной работы
 
    // DB_CURSOR
    private Cursor curItems;                                 // Cursor Items
 
    // Mode
    private Long selMode = 1L;                               // Режим работы 1- просмотр, иначе редактирование
    /**
     * -1 means the header has not been inserted yet; addNewDoc replaces it with the new row id, so
     * later saves update instead of inserting again.
     */
    private Long selID = -1L;                                // код документа
 
    /**
     * Refreshed from the "options" preferences in onResume; the goods card menu item acts only
     * while this is 0.
     */
    private Integer selUserMode = 0;                             // Мода пользователя
 
    // ListView
    private ListView listItems;                              // список позиций для списка документов
    /**
     * Set when the context menu opens and read when an item is chosen, so curItems can be moved to
     * the long-pressed row.
     */
    private Integer selPosItems;                             // позиция списка для Items
 
    // Адаптер
    private SimpleCursorAdapter adpItems;
 
    // Обьекты экранной формы
    private Button butKl;                                    // Кнопка выбора контрагента
    private Button butDocDat;                                // дата документа
    private EditText editPrim;                               // примечание к документу
    private TextView labInfoDoc;                             // Информация о документе
 
    /**
     * Used for the date button and the printed header, so the shown date follows the device
     * locale.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);  // формат локальной даты
    /**
     * Format of the docdate column; zero-padded year-month-day text keeps string order equal to
     * date order. It is used both to parse the date in videoDoc and to write it on save.
     */
    private final SimpleDateFormat dbDF=new SimpleDateFormat("yyyy-MM-dd");            // формат даты документа
 
 
    // Коды закрытия экрана
    final int REQUEST_CODE_SEL_KL  = 10;     // выбор контрагента
    final int REQUEST_CODE_HELP = 20;        // Help
    final int REQUEST_CODE_SEL_TOV = 30;     // выбор номенклатуры для Items
    final int REQUEST_CODE_EDIT_TOV = 40;    // редактирование номенклатуры для Items
    final int REQUEST_CODE_HTML = 50;        // Отчёт в HTML
    final int REQUEST_CODE_CARD_GOOD = 60;        // Карточка товара
    /**
     * Passed only to the camera permission request in runScan.
     */
    final int REQUEST_CAMERA = 70;   // разрешение на камеру
    final int REQUEST_CODE_PRINT_OPTIONS = 80; // настройки печати
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up below, or findViewById returns null and the
        // listener setup fails.
        setContentView(R.layout.nkl_doc);
 
        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);
        ImageButton butPrintOptions = findViewById(R.id.butPrintOptions);
 
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);
        butPrintOptions.setOnClickListener(listPrintOptions);
 
        // Obj_Create
        butKl = findViewById(R.id.butKl);
        butDocDat = findViewById(R.id.butDD);
        Button butAdd = findViewById(R.id.butAdd);
        Button butAddBarCode = findViewById(R.id.butAddBarCode);
 
        butKl.setOnClickListener(listKl);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        butAddBarCode.setOnClickListener(listAddBarCode);
 
        Button butPrint = findViewById(R.id.butPrint);
        butPrint.setOnClickListener(listPrint);
 
        Button butMoney = findViewById(R.id.butMoney);
        butMoney.setOnClickListener(listMoney);
 
        editPrim = findViewById(R.id.editPrim);
 
        labInfoDoc = findViewById(R.id.labInfoDoc);
 
        // список номенклатуры документа
        listItems = findViewById(R.id.listItems);
        // Long-press menu on the rows; it is unregistered again below when the screen only views
        // the document.
        registerForContextMenu(listItems);
 
        // DB
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The schema version comes from ComMod, so this helper opens the database at the same
        // version as the rest of the app.
        MyDB = MyDBHelper.getWritableDatabase();
 
        // Данные от вызывающего обекта
        Intent intent = getIntent();
        // Missing extras default to view mode (1) and to a new, unsaved document (-1).
        selMode = intent.getLongExtra("modeInd", 1L);
        selID = intent.getLongExtra("SelID", -1L);
 
        // Делаем форму не доступной если просмотр
        if (selMode == 1){
            // In view mode every control that changes the header or adds rows is disabled; print,
            // payment, help and print options stay active.
            butYes.setEnabled(false);
            butKl.setEnabled(false);
            butDocDat.setEnabled(false);
            editPrim.setEnabled(false);
            butAdd.setEnabled(false);
            butAddBarCode.setEnabled(false);
 
            unregisterForContextMenu(listItems);
        }
 
        // Редактирование строк только вне режима просмотра
        if (selMode != 1) {
            // Tapping a row opens the row editor, so it is wired only when editing is allowed.
            listItems.setOnItemClickListener(myItemClickListener);
        }
 
        // Подготавливаем форму
        videoDoc(); // Видео документа
 
        // список подчинённых элементов
        loadItems();
 
        // Focus goes to the list so the note field does not open the keyboard on start.
        listItems.requestFocus();
 
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        // Same preference file that printDoc2 reads the print column flags from.
        SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
        try {
            // getInt throws ClassCastException when "mode" was stored with another type; the catch
            // falls back to 0.
            selUserMode = prefs.getInt("mode", 0);
        } catch (Exception e) {
            selUserMode = 0;
        }
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes MyDB. Cursors still held, such as curItems, are not used
        // after this.
        MyDBHelper.close();
    }
 
    // Обработка нажатий кнопок
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            // When no client is set, saveDoc shows its own message, and this handler then shows
            // stMes02 as well.
            if (saveDoc()) {
                Intent intent = new Intent();
                // The header was just written, and rows were written to nkl_tl as they were added,
                // so nothing else remains to save here.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(DocNkl.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }
    };
 
    private final View.OnClickListener listNo = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            // Cancel only finishes; a header inserted by addNewDoc while adding items, and the
            // inserted rows, stay in the database.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
 
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp",2);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
 
    private final View.OnClickListener listPrintOptions = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
            intent.putExtra("codeDoc",2);
            startActivityForResult(intent,REQUEST_CODE_PRINT_OPTIONS);
        }
    };
 
    // Кнопка Оплата
    private final View.OnClickListener listMoney = new View.OnClickListener() {
        public void onClick(View v) {
            // Payment opens only after the header is saved (a read-only document is not saved), with
            // the client and the total from the last reload.
            if (selMode == 1 || saveDoc()) {
                Intent intent = new Intent().setClass(getApplicationContext(), DocPay.class);
                // Uses the same extra names this screen reads itself: SelID -1 and modeInd 0, plus
                // the client code, the client name and the total.
                intent.putExtra("SelID",-1L);
                intent.putExtra("modeInd",0L);
                intent.putExtra("selKlCodeI",codeKl);
                intent.putExtra("selKlNameI",nameKl);
                intent.putExtra("sum",itSum);
                startActivity(intent);
            }
        }
    };
 
    // Кнопка Распечатать Документ
    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View v) {
            // Printing uses the in-memory header values, so it works in view mode and on a
            // document whose header has not been saved.
            printDoc2();
        }
    };
 
    // Обработка кнопки дата
    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View v) {
            showDocDat();
        }
    };
 
    // Кнока Контрагент
    private final OnClickListener listKl = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocNkl.this, Klients.class);
            intent.putExtra("accountType",1);
            intent.putExtra("flagAll",false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };
 
    // Кнока добавить товар в документ
    private final OnClickListener listAdd = new OnClickListener() {
        public void onClick(View v) {
            // The picker's OK result carries selTovCode and zCen and is handled under
            // REQUEST_CODE_SEL_TOV in onActivityResult.
            Intent intent=new Intent().setClass(DocNkl.this, RestsTree.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
 
        }
    };
 
    // Кнока добавить товар в документ по штрих коду
    private final OnClickListener listAddBarCode = new OnClickListener() {
        public void onClick(View v) {
            // Either starts the scanner or asks for the camera permission; a scanned code arrives
            // in the default branch of onActivityResult.
            runScan();
        }
    };
 
 
    // Обработка кликов для Items
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is bound to curItems, so the list position is also the cursor row.
            curItems.moveToPosition(position);
            // The "id" column, not "_id", is the key passed to the row editor and used by runDel.
            Long selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
            if (selRow != null) {
                // Вызываем окно редактирования документа
                Intent intent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                intent.putExtra("SelID",selRow);
                startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
            }
        }
 
    };
 
    // Работа с датами
    private void showDocDat() {
        // Выставляем дату
        DatePickerDialog.OnDateSetListener docDat = new DatePickerDialog.OnDateSetListener() {
 
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only the date fields change; the time of day left in docD is dropped when dbDF
                // formats it for saving.
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
 
                // Only the button text changes here; the new date reaches the database when
                // saveDoc or addNewDoc next runs.
                butDocDat.setText(localDF.format(docD.getTime()));
            }
        };
 
        // Показываем диалог
        DatePickerDialog dilDD = new DatePickerDialog(this, docDat,
                docD.get(Calendar.YEAR), docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        // The dialog opens on the current docD, which videoDoc set from the stored header or to
        // today.
        dilDD.setTitle(getString(R.string.stLab04));
        dilDD.show();
    }
 
    // Оформление по видео объектов документа
    public void videoDoc() {
        // Видео шапки заказа
        String wherez = "(" + "id" + " = ?)";
        // For a new document selID is -1, no header row matches, and the else branch below fills
        // defaults.
        String[] whereArgsz = {selID.toString()};
        Cursor curz = MyDB.query("nkl_z", null, wherez, whereArgsz, null, null, null);
 
        if (curz.moveToFirst()) {
            int indexz;
            indexz = curz.getColumnIndexOrThrow("docdate");
            try {
                // A docdate that dbDF cannot parse falls back to today instead of stopping the
                // screen.
                docD.setTime(dbDF.parse(curz.getString(indexz)));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());
            }
 
            indexz = curz.getColumnIndexOrThrow("id_klients");
 
            codeKl = curz.getLong(indexz);
 
            indexz = curz.getColumnIndexOrThrow("prim");
            prim = curz.getString(indexz);
 
        } else {
            docD.setTime(Calendar.getInstance().getTime());
            // Setting a client here means a new document passes the client check in saveDoc
            // without a choice being made.
            codeKl = 1L; // розничный покупатель
            prim = "";
        }
        curz.close();
 
        // Выборка информации о контрагенте
        String wherek = "(" + "id" + " = ?)";
        // Client name lookup; an unknown code leaves the name empty.
        String[] whereArgsk = {codeKl.toString()};
        Cursor curkl = MyDB.query("klients", null, wherek, whereArgsk, null, null, null);
 
        int indexkl;
        if (curkl.moveToFirst()) {
            indexkl = curkl.getColumnIndexOrThrow("name");
            nameKl = curkl.getString(indexkl);
        } else {
            nameKl = "";
        }
        curkl.close();
 
        // Client 1 shows the fixed stLab44 label; any other client shows stLab27 followed by its
        // name.
        if (codeKl == 1) {
            butKl.setText(getString(R.string.stLab44));
        } else {
            butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
        }
 
        // The note field shows prim; saveDoc reads it back from this field, not from prim.
        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);
    }
 
    // Добавить шапку заказа
    private void addNewDoc() {
        // Header values come from the in-memory fields; the note is whatever prim last held, which
        // saveDoc refreshes from the field first.
        ContentValues cv = new ContentValues();
        cv.put("docdate", dbDF.format(docD.getTime()));
        cv.put("id_klients", codeKl);
        // The store id is always written as 1.
        cv.put("id_stores", 1);
        cv.put("prim", prim);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so selID then stays -1
        // and the next save inserts again.
        selID = MyDB.insert("nkl_z", null, cv); // код новой записи
    }
 
    // Сохранить изменения шапки заказа
    private void saveOldDoc() {
        ContentValues cv = new ContentValues();
        cv.put("docdate", dbDF.format(docD.getTime()));
        cv.put("id_klients", codeKl);
        cv.put("id_stores", 1);
        cv.put("prim", prim);
 
        // обновляем по id
        String wherez = "(" + "id" + " = ?)";
        String[] whereArgsz = {selID.toString()};
        // Updates the single header row whose id equals selID.
        MyDB.update("nkl_z", cv, wherez, whereArgsz);
    }
 
    // сохраняем шапку документа
    private Boolean saveDoc() {
        Boolean vSave = false;
 
        // Checked before any write so no header is ever stored without a client code.
        if (codeKl == 0L) {
            Toast.makeText(DocNkl.this, getString(R.string.stMes03), Toast.LENGTH_LONG).show();
            return vSave;
        }
 
        // The note is trimmed before it is written, so leading and trailing spaces are not stored.
        prim = editPrim.getText().toString().trim();
 
        try {
            // The choice between insert and update depends only on selID, so once addNewDoc has
            // run every later save is an update.
            if (selID == -1L)
                addNewDoc();
            else
                saveOldDoc();
 
            vSave = true;
        } catch (Exception e) {
            vSave = false;
        }
 
        return vSave;
    }
 
    // == Для Items ==============================================================================
 
    // Отображение подчинённых строк документа
    private void loadItems() {
        // The old cursor stays open until the new adapter is set and is closed only after that, so
        // the list is never left bound to a closed cursor.
        Cursor oldItems = curItems;
        curItems = getItems();
 
        // определяем какие столбцы из курсора будут выводиться в ListView
        String[] from = {"name", "kol", "rcen", "rsum"};
 
        // создаем адаптер, передаем в него курсор
        adpItems = new SimpleCursorAdapter(this, R.layout.doc_tl_row_1, curItems, from,
                new int[] {R.id.textName,R.id.textKol,R.id.textCen1,R.id.textSum1});
 
        listItems.setAdapter(adpItems);
        if (oldItems != null) oldItems.close();
        // The binder formats price, sum and quantity with ComMod's formats; the name column keeps
        // the adapter's default text binding.
        adpItems.setViewBinder(new InfoBinder());
 
        // == Идёт оперативный расчёт количества и суммы документа
        Integer itKol = 0;     // количество строк
        // The quantities of all rows added together, shown with the count format; itKol above
        // counts rows instead.
        Double itKolSum = 0d;  // общее количество
        // Reset before summing, because the field keeps the total from the previous load.
        itSum = 0d;
 
        // getItems returns null when the database is closed; all three totals then stay zero.
        if (curItems != null){
            itKol = curItems.getCount();
 
            int i;
            // Example: rows with kol 2 at rcen 10 and kol 0.5 at rcen 4 give itKol 2, itKolSum 2.5
            // and itSum 22.
            for (i=0; i < curItems.getCount(); i++) { // Переводим позицию на строку i
                curItems.moveToPosition(i);
                // Количество
                Double kol = curItems.getDouble(curItems.getColumnIndexOrThrow("kol"));
                // Цена
                Double rcen = curItems.getDouble(curItems.getColumnIndexOrThrow("rcen"));
                // Сумма
                itSum = itSum+(kol*rcen);
                itKolSum = itKolSum+kol;
            }
        }
 
        // выводим информацию о документе
        labInfoDoc.setText(getString(R.string.stLab01) + " " + itKol +"\n"+
                getString(R.string.stLab02) +" "+ ComMod.fCount.format(itKolSum)+"\n"+
                getString(R.string.stLab03) +" "+ ComMod.fSum.format(itSum));
    }
 
 
    /**
     * Returns the rows of the current document joined with their goods, with rsum = kol*rcen
     * computed in SQL and rows sorted by the goods' upname using Android's LOCALIZED collation.
     * The caller owns the returned cursor and must close it.
     */
    private Cursor getItems() {
        Cursor cItemsZ = null;
        if (MyDB.isOpen()) {
            String[] whereArgsz = {selID.toString()};
 
            // The join is written in the WHERE clause, so rows whose goods record is missing do
            // not appear; the parentheses keep "AND" apart from its neighbours even without
            // spaces.
            String wherejz = "(t.[id_z] = ?)" + "AND" +
                    "(t.[id_goods] = g.[id])";
            // "_id" is included because SimpleCursorAdapter requires a column with that name;
            // "name", "kol", "rcen", "rsum", "pack" and "barcode" feed the list and the printout.
            String columnjz[] = {"t.[_id]", "t.[id]", "t.[id_z]", "t.[id_goods]",
                    "t.[kol]", "t.[zcen]", "t.[rcen]","g.[name]","g.[upname]","g.[pack]", "g.[barcode]","(t.[kol] * t.[rcen]) AS rsum" };
 
            cItemsZ = MyDB.query("nkl_tl t, goods g",
                    columnjz, wherejz, whereArgsz, null, null, "upname COLLATE LOCALIZED ASC");
        }
        return cItemsZ;
    }
 
    // Удаление строки по коду
    private void runDel(Long idd) {
        // Проверка на то, что удаляем, может возникнуть ошибка в движении
        Double zcen;
        Long idgoods;
        Double kol;
        Double rezKol;
 
        // The row is found by its "id" column, the same key the list passes in.
        String whered = "(id = ?)";
        String[] whereArgsd = {idd.toString()};
 
        if (MyDB.isOpen()) {
            // The row is read first so its quantity, purchase price and goods can be checked
            // before deleting.
            Cursor curDEL = MyDB.query("nkl_tl", null,
                    whered, whereArgsd, null, null, null);
 
            // Stays false when the row is not found, so the delete then runs and simply matches
            // nothing.
            Boolean flProblem = false;
 
            if (curDEL.moveToFirst()) {
                kol = curDEL.getDouble(curDEL.getColumnIndexOrThrow("kol"));
                zcen = curDEL.getDouble(curDEL.getColumnIndexOrThrow("zcen"));
                idgoods = curDEL.getLong(curDEL.getColumnIndexOrThrow("id_goods"));
 
                // The value MyDBHelper.ostKol returns for these goods at this purchase price, plus
                // the row quantity. Example: ostKol -3 with kol 2 gives -1, so deletion is
                // refused; ostKol 0 with kol 2 gives 2, so it goes ahead.
                rezKol = MyDBHelper.ostKol(idgoods, zcen).doubleValue()+kol.doubleValue();
 
                if (rezKol < 0) {
                    flProblem = true;
                    // The message names the goods so the user can see which row was kept.
                    Toast.makeText(DocNkl.this,MyDBHelper.nameGood(idgoods)+"\n"+ getString(R.string.stMes01), Toast.LENGTH_LONG).show();
                }
            }
 
            // Сам запрос
            if (!flProblem) {
                // The list is reloaded after this block whether or not the row was deleted.
                MyDB.delete("nkl_tl", whered, whereArgsd);
            }
        }
 
        // нужно перегрузить
        loadItems();
    }
 
    // == Конец данных для Items =========================================================
 
    // Пришли с выбора контрагента или получения информации по номенклатуре
    // или с вызываемого экрана
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only OK results are handled, including the scanner's; any other result code goes to the
        // superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEL_KL:
                    // Пришли с выбора контрагента
                    codeKl = intent.getLongExtra("selKlCode", 0L);
                    nameKl = intent.getStringExtra("selKlName");
                    // The label always shows the name here, even for client 1, unlike in videoDoc.
                    butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
                    break;
 
                // The header is inserted before the row so the row's id_z holds a real header id
                // instead of -1.
                case REQUEST_CODE_SEL_TOV:
                    // Возможно нужно сохранить шапку
                    // Пришли с выбора номенклатуры
                    if (selID == -1L)
                        addNewDoc();
 
                    // добавляем строку в документ
                    Long idgoods = intent.getLongExtra("selTovCode", 0L);
 
                    // zCen is the purchase price chosen in the picker and is stored on the row;
                    // the retail price comes from goods.
                    Double zCen = intent.getDoubleExtra("zCen", 0.0);
 
                    Double rCen = 0d;
 
                    Log.i("Ost zCen Select ", zCen.toString());
 
                    // Находим розничную цену по номенклатуре
                    rCen = getRCen(idgoods);
 
                    // A new row starts with quantity 0; the row editor opened below is where the
                    // quantity is set.
                    ContentValues cvTl = new ContentValues();
                    cvTl.put("id_z", selID);
                    cvTl.put("id_goods", idgoods);
                    cvTl.put("kol", 0);
                    cvTl.put("zcen", zCen);
                    cvTl.put("rcen", rCen);
 
                    Long vZ = 0L; // Возвращаемый код вставленной строки
                    // insert returns the new row id, or -1 on failure, and that value is sent to
                    // the editor as SelID.
                    vZ = MyDB.insert("nkl_tl", null, cvTl);
 
                    // Вызываем окно редактирования строки
                    Intent intentz = new Intent().setClass(DocNkl.this,
                            DocNklItems.class);
                    intentz.putExtra("SelID", vZ);
                    startActivityForResult(intentz, REQUEST_CODE_EDIT_TOV);
 
                    break;
 
                case REQUEST_CODE_EDIT_TOV:
                    // Пришли с Items, перегружаем список
                    loadItems();
                    break;
 
                default:
                    // Сканирование шрихкода
                    IntentResult scanningResultContent = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanningResultContent != null) {
                        String scanContent = scanningResultContent.getContents();
 
                        if (scanContent != null) {
                            Toast.makeText(DocNkl.this, "Ok " + "\n" + scanContent, Toast.LENGTH_LONG).show();
                            // The scanned text is looked up as a barcode; the toast only echoes
                            // it.
                            insertTovByBarCode(scanContent);
 
                        } else {
                            Toast.makeText(DocNkl.this, "Error", Toast.LENGTH_LONG).show();
                        }
 
                    }
                    break;
            }
 
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
 
    // вставка номенклатуры по штрих коду
    private void insertTovByBarCode(String vbarcode) {
        // Возможно нужно сохранить шапку
        if (selID == -1L)
            addNewDoc();
 
        // Lookup in the rest table by barcode, giving the goods id and purchase price of each
        // match.
        String oBy = "upname"+" COLLATE LOCALIZED ASC";
        String whereBar = "(barcode = ?)";
        String[] whereArgsBar={vbarcode};
 
        if (MyDB.isOpen()) {
            Cursor curO = MyDB.query("rest", null,
                    whereBar, whereArgsBar, null, null, oBy);
            // Exactly one match inserts a row directly; more than one opens the picker filtered by
            // the barcode; no match adds nothing, though a new header was already inserted above.
            if ((curO != null)&&(curO.getCount()==1)){
                curO.moveToFirst();
                Long idgoods = curO.getLong(curO.getColumnIndexOrThrow("id_goods"));
                Double zCen = 0.00;
                Double rCen = 0.00;
                // Unlike the picker path, the purchase price comes from the matched rest row.
                zCen = curO.getDouble(curO.getColumnIndexOrThrow("zcen"));
 
                Log.i("Ost zCen Select ", zCen.toString());
 
                // Находим розничную цену по номенклатуре
                rCen = getRCen(idgoods);
                // Same row shape as the picker path: quantity 0, purchase price from rest and
                // retail price from goods.
                ContentValues cvTl = new ContentValues();
                cvTl.put("id_z", selID);
                cvTl.put("id_goods", idgoods);
                cvTl.put("kol", 0);
                cvTl.put("zcen", zCen);
                cvTl.put("rcen", rCen);
 
                Long vZ = 0L; // Возвращаемый код вставленной строки
                vZ = MyDB.insert("nkl_tl", null, cvTl);
 
                // Вызываем окно редактирования строки
                Intent intentz = new Intent().setClass(DocNkl.this,
                        DocNklItems.class);
                // The row editor's result reloads the list through REQUEST_CODE_EDIT_TOV.
                intentz.putExtra("SelID", vZ);
                startActivityForResult(intentz, REQUEST_CODE_EDIT_TOV);
            }
 
 
            // Если неоднозначность
            if ((curO != null) && (curO.getCount()>1)){
                // The picker gets the barcode so the user chooses among the matching rows; its
                // result takes the normal REQUEST_CODE_SEL_TOV path.
                Intent intent = new Intent().setClass(DocNkl.this, RestsTree.class);
                intent.putExtra("selBarCode", vbarcode);
                startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
            }
        }
 
    }
 
    // Берём цену товара из справочника номенклатуры
    private Double getRCen(Long goodsCode) {
        // Stays 0 when the database is closed or the goods id is not found.
        Double rezRCen = 0D;
 
        if (MyDB.isOpen()) {
            String oBy = "id" + " DESC";
            String where = "id" + " = ?";
            String[] whereArgs = {"" + goodsCode};
 
            String cols[] = {"pcen"};
 
            // Reads only pcen with a limit of one row; since id is matched exactly, the descending
            // order changes nothing.
            Cursor cG = MyDB.query("goods", cols,
                    where, whereArgs, null, null, oBy, "1"); // для ускорения
            // получения
            // одной
            // записи
            if (cG != null)
                if (cG.moveToFirst())
                    rezRCen = cG.getDouble(cG.getColumnIndexOrThrow("pcen"));
        }
 
        // The value becomes the row's rcen and so also drives rsum and the document total.
        return rezRCen;
    }
 
    // Печать документа
    private void printDoc2() {
        try {
            // Берём сохранённые установки по печати
            SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
            // Column flags saved by the print options screen; pack, quantity, price and sum
            // default to shown, barcode to hidden.
            Boolean isPack = prefs.getBoolean("nkl_print_1", true);
            Boolean isKol = prefs.getBoolean("nkl_print_2", true);
            Boolean isPCen = prefs.getBoolean("nkl_print_3", true);
            Boolean isRSum = prefs.getBoolean("nkl_print_4", true);
            Boolean isBarCode = prefs.getBoolean("nkl_print_5", false);
 
            Double itPackKol = 0d;
            // A local total that hides the field; it sums the rsum column of the fresh query
            // rather than reusing the field loadItems computed.
            Double itSum = 0d;
 
            // A separate cursor from curItems, so printing does not move the list's cursor; it is
            // closed after the row loop.
            Cursor curItemsR = getItems();
 
            // One fixed file name, so each print overwrites the last report.
            String fnm = ComMod.getDirReports() + "/nkl_doc.html";
            // Создаём html файл
            FileWriter fr=new FileWriter(fnm);
 
            // начинаем создавать html
            fr.write("<!DOCTYPE html>");    // начало HTML формата
            fr.write("<html>");
            fr.write("<head><meta charset=\"utf-8\"></head>");
            fr.write("<body>");
 
            // начинаем таблицу
            fr.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");
 
            // заголовок документа
 
            if (selID > 0){
                // A saved document shows its id as the number; a new one (-1) prints an empty
                // number.
                fr.write("<p>" + getString(R.string.stLabRep43) + " № " + selID.toString() + "<br/>");
            } else {
                fr.write("<p>" + getString(R.string.stLabRep43) + " № " + "<br/>");
            }
 
            fr.write(getString(R.string.stLab271)+": "+nameKl+"<br/>");
            fr.write(getString(R.string.stLabRep04)+ ": "+localDF.format(docD.getTime()));
            fr.write("</p>");
 
            // заголовок для таблицы
            fr.write("<thead>");
                fr.write("<tr>");
                    fr.write("<td>"+"<b>"+"№"+"</b>");
                    fr.write("</td>");
                    // Header cells are optional in the same order as the row and total cells
                    // below: number, barcode, name, packs, quantity, price, sum. Changing one
                    // order without the others shifts the columns.
                    if (isBarCode){
                        fr.write("<td>"+"<b>"+getString(R.string.stLabBarCode)+"</b>"+"</td>");
                    }
 
                    fr.write("<td>"+"<b>"+getString(R.string.stLabRep28)+"</b>"+"</td>");
                    if (isPack){
                        fr.write("<td>"+"<b>"+getString(R.string.stLabRep14)+"</b>"+"</td>");
                    }
 
                    if (isKol){
                        fr.write("<td>"+"<b>"+getString(R.string.stLabRep13)+"</b>"+"</td>");
                    }
 
                    if (isPCen){
                        fr.write("<td>"+"<b>"+getString(R.string.stLabRep15)+"</b>"+"</td>");
                    }
 
                    if (isRSum){
                        fr.write("<td>"+"<b>"+getString(R.string.stLabRep16)+"</b>"+"</td>");
                    }
                fr.write("</tr>");
            fr.write("</thead>");
 
            // Обрабатываем строки
            Double i_kol;    // Количество
            Double i_pack;   // Упаковка
            Double iT_kol;   // Итоговое количество
            Double i_rcen;   // цена реализации
            Double i_rsum;   // сумма реализации
 
            // Running totals for quantity and packs; i_rsum is overwritten on every row.
            iT_kol = 0D;
            i_rsum = 0D;
            itPackKol = 0D;
 
            String i_name;
            String i_barCode;
 
            if (curItemsR!=null) {
                int i;
                for (i=0; i < curItemsR.getCount(); i++){
                    curItemsR.moveToPosition(i);
                    // наименование товара
                    i_name = curItemsR.getString(curItemsR.getColumnIndexOrThrow("name"));
                    // Баркод если он есть
                    i_barCode = curItemsR.getString(curItemsR.getColumnIndexOrThrow("barcode"));
                    // Количество
                    i_kol = curItemsR.getDouble(curItemsR.getColumnIndexOrThrow("kol"));
                    // Упаковка
                    i_pack = curItemsR.getDouble(curItemsR.getColumnIndexOrThrow("pack"));
                    // Розничная цена
                    i_rcen = curItemsR.getDouble(curItemsR.getColumnIndexOrThrow("rcen"));
                    // Розничная сумма
                    i_rsum = curItemsR.getDouble(curItemsR.getColumnIndexOrThrow("rsum"));
 
                    // Example: kol 12 with pack 6 prints 2 packs; with pack 0 the divisor becomes
                    // 1 and 12 is printed.
                    if (i_pack.equals(0d)) {i_pack = 1d;} // защита от деления на ноль
 
                    iT_kol = iT_kol + i_kol;
                    // Packs may be fractional: kol 9 with pack 6 adds 1.5.
                    itPackKol = itPackKol + (i_kol/i_pack);
                    itSum = itSum+i_rsum;
 
                    // формируем строку для печати
 
                    fr.write("<tr align=\"right\">");
 
                    // № строки документа
                    fr.write("<td align=\"left\" width=\"10%\">"+ ComMod.fCount.format(i+1)+"</td>");
 
                    // Each optional cell is written only when its header cell was, which keeps the
                    // columns in line.
                    if (isBarCode){
                        fr.write("<td align=\"left\" width=\"10%\">"+i_barCode+"</td>");
                    }
 
                    // наименование
                    fr.write("<td align=\"left\">"+i_name+"</td>");
 
                    if (isPack){
                        // упаковки
                        fr.write("<td width=\"10%\">"+ ComMod.fCount.format(i_kol/i_pack)+"</td>");
                    }
 
                    if (isKol){
                        // количество
                        fr.write("<td width=\"10%\">"+ ComMod.fCount.format(i_kol)+"</td>");
                    }
 
                    if (isPCen){
                        // Цена
                        fr.write("<td width=\"10%\">"+ ComMod.fSum.format(i_rcen)+"</td>");
 
                    }
 
                    if (isRSum){
                        // Сумма
                        fr.write("<td width=\"10%\">"+ ComMod.fSum.format(i_rsum)+"</td>");
                    }
 
                    fr.write("</tr>");
 
                }
                // Closed only when it was opened; a null cursor prints an empty table with zero
                // totals.
                curItemsR.close();
            }
 
            // список Товаров - конец
 
 
            // строка - итого по документу
            fr.write("<tr align=\"right\">");
 
                // Empty cells keep the totals row aligned with the optional number and barcode
                // columns.
                fr.write("<td width=\"10%\">");  //№ строки документа
                fr.write("</td>");
 
                if (isBarCode){
                    fr.write("<td width=\"10%\">");
                    fr.write("</td>");
                }
 
                fr.write("<td align=\"left\">"+"<b>"+getString(R.string.stLabRep10)+"</b>"+"</td>");
                // Упаковки по документу
                if (isPack){
                    fr.write("<td width=\"10%\">"+"<b>"+ ComMod.fCount.format(itPackKol)+"</b>"+"</td>");
                }
                // Количество по документу
                if (isKol){
                    fr.write("<td width=\"10%\">"+"<b>"+ ComMod.fCount.format(iT_kol)+"</b>"+"</td>");
                }
 
                // Пусто, не нужно
                if (isPCen){
                    // The price column has no meaningful total, so the cell is left empty.
                    fr.write("<td width=\"10%\"><b></td>");
                }
                // Сумма по документу
                if (isRSum){
                    fr.write("<td width=\"10%\">"+"<b>"+ ComMod.fSum.format(itSum)+"</b>"+"</td>");
                }
 
            fr.write("</tr>");
 
 
            // таблица - конец
            fr.write("</table>");
 
            // конец тела
            fr.write("</body>");
            // конец документа
            fr.write("</html>");
 
            // The file is flushed and closed before the viewer opens so it reads complete content.
            fr.flush();
            fr.close();
 
            Intent intent = new Intent().setClass(DocNkl.this, HtmlRep.class);
            intent.putExtra("repFile", fnm);
            // Suggested file name for the report, built from the document id, so a new document
            // gives "DocOut-1".
            intent.putExtra("repFileUserName", "DocOut"+
                    selID.toString());
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            // Any write error is shown as a short toast, and the viewer is not opened.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
 
    /**
     * Formats the numeric columns of each list row; returning false hands any other view back to
     * the adapter's default text binding.
     */
    private class InfoBinder implements ViewBinder {
        public boolean setViewValue(View view, Cursor curz, int columnIndex){
            // формат цены, суммы и количества
            if (view.getId() == R.id.textCen1) {
                TextView textCen1 = (TextView) view;
                // Price and sum use the money format and quantity uses the count format, the same
                // formats as the totals label and the printout.
                textCen1.setText(ComMod.fSum.format(curz.getDouble(curz.getColumnIndexOrThrow("rcen"))));
                return true;
            }
 
            if (view.getId() == R.id.textSum1) {
                TextView textSum1 = (TextView) view;
                textSum1.setText(ComMod.fSum.format(curz.getDouble(curz.getColumnIndexOrThrow("rsum"))));
                return true;
            }
 
            if (view.getId() == R.id.textKol) {
                TextView textKol = (TextView) view;
                textKol.setText(ComMod.fCount.format(curz.getDouble(curz.getColumnIndexOrThrow("kol"))));
                return true;
            }
 
            return false;
        }
    }
 
    // создаём меню списка Номенклатуры
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.doc_items_menu, menu);
 
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is saved here because onContextItemSelected reads it from this field, not
        // from the menu item.
        selPosItems = info.position;
 
    }
 
    // Обработка нажатий меню
    public boolean onContextItemSelected(MenuItem item) {
        Long selRow;
 
        switch (item.getItemId()) {
            // Same flow as the Add button: pick goods, then the SEL_TOV branch inserts a row.
            case R.id.doc_new:
                // выбор товара для добавления строки в документ
                Intent intent=new Intent().setClass(this, RestsTree.class);
                startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                return true;
 
            case R.id.doc_edit:
                // Редактирование строки документа
                curItems.moveToPosition(selPosItems);
                // The cursor is moved to the saved position first, so the id read here belongs to
                // the long-pressed row.
                selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
                if (selRow != null) {
                    // Вызываем окно редактирования строки
                    Intent intentz = new Intent().setClass(DocNkl.this,
                            DocNklItems.class);
                    intentz.putExtra("SelID", selRow);
                    startActivityForResult(intentz, REQUEST_CODE_EDIT_TOV);
                }
                return true;
 
            case R.id.doc_del:
                // Удаление строки документа
                curItems.moveToPosition(selPosItems);
                selRow = curItems.getLong(curItems.getColumnIndexOrThrow("id"));
                if (selRow != null) {
                    // runDel may refuse the delete after its stock check; it reloads the list
                    // either way.
                    runDel(selRow);
                }
                return true;
 
            case R.id.card_goods:
                // In any user mode other than 0 the item is consumed and nothing opens.
                if (selUserMode.compareTo(0) == 0) {
                    // Карточка товара
                    Long idGoods;
                    curItems.moveToPosition(selPosItems);
                    idGoods = curItems.getLong(curItems.getColumnIndexOrThrow("id_goods"));
                    Log.i("Goods ", idGoods.toString());
                    if (idGoods != null) {
                        // Вызываем окно просмотра карточки номенклатуры
                        Intent intentGood = new Intent().setClass(this, EditGood.class);
                        // This screen receives the goods id as an int, while the other screens
                        // here receive ids as longs.
                        intentGood.putExtra("SelID", idGoods.intValue());
                        startActivityForResult(intentGood, REQUEST_CODE_CARD_GOOD);
                    }
 
                }
                return true;
 
 
        }
        return super.onContextItemSelected(item);
    }
 
    // СКАНИРОВАНИЕ
    // кнопка Сканировать (ZXing)
    protected void runScan() {
        try {
            // Without the camera permission this tap only requests it; the scan starts on a tap
            // made while the permission is held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
 
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
 
            } else {
                IntentIntegrator integrator = new IntentIntegrator(this);
 
                // Сканируем по 800 на 300
                integrator.addExtra("SCAN_WIDTH", 800);
                integrator.addExtra("SCAN_HEIGHT", 300);
 
                // The scanner shows the read code for 1000 ms before returning it.
                integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                // подсказка перед сканированием
                integrator.addExtra("PROMPT_MESSAGE", "Scan");
                // Any barcode format is accepted; the result comes back through the default branch
                // of onActivityResult.
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            }
        } catch (Exception e) {
            // Any exception while starting the scan is shown as a short toast instead of stopping
            // the screen.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
 
}
