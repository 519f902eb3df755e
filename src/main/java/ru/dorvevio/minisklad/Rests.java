package ru.dorvevio.minisklad;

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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Остатки 
final public class Rests extends AppCompatActivity {

    // Общие функции
    private ComMod comMod=new ComMod();
    // БД
    private SQLiteDatabase MyDB;
    // База
    private DBHelper MyDBHelper;
    // Список
    private ListView listTov;
    // Адаптер списка
    private SimpleCursorAdapter adpTov;
    // Курсор
    private Cursor curTov;
    // Фильтр
    private EditText edFind;
    // Номер позиции в списке долгого тапа
    private Integer selPosTov;
    // Код запроса редактирование 
    final int REQUEST_CODE_EDIT=1;


     // Создание опций меню для списка
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // The row position is saved here because onContextItemSelected gets only the menu item.
        // The later handlers read the cursor at this saved position.
        super.onCreateContextMenu(menu, v, menuInfo);
        // Меню
        MenuInflater inflater = getMenuInflater();
        // Опции
        inflater.inflate(R.menu.kl_menu, menu);
        // Позиция в списке
        selPosTov=((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }


    // При долгом тапе
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Goods id read from the "id_goods" column of the rest view.
        Integer selId;
    
        // Какое нажатие
        switch (item.getItemId()) {
        // Opens the goods editor. On RESULT_OK, onActivityResult reloads the list.
        case R.id.kl_info:
            // Редактирование
            // Курсор на позицию
            this.curTov.moveToPosition(this.selPosTov);
            // ID
            selId=this.curTov.getInt(this.curTov.getColumnIndexOrThrow("id_goods"));
            // Если что-то получили то контуем
            if (selId!=null) this.runEdit(selId);
        break;
        // Picker mode: the chosen goods go back to the caller, and this screen closes. The extra
        // keys must match what the caller reads.
        case R.id.kl_select:
            // Код
            Long tovCode;
            // Наименование
            String tovName;
            // Цена реализации и закупки
            Double zCen,pCen;
            
            // Курсор на позицию
            this.curTov.moveToPosition(this.selPosTov);
            // ID
            tovCode=this.curTov.getLong(this.curTov.getColumnIndexOrThrow("id_goods"));
            // Наименование
            tovName=this.curTov.getString(this.curTov.getColumnIndexOrThrow("name"));
            // Цена закупки
            zCen=this.curTov.getDouble(this.curTov.getColumnIndexOrThrow("zcen"));
            // Цена розницы
            pCen=this.curTov.getDouble(this.curTov.getColumnIndexOrThrow("pcen"));
            
            // Определить опции выбора
            Intent mIntent=new Intent();
            // Код
            mIntent.putExtra("selTovCode",tovCode);
            // Наименование
            mIntent.putExtra("selTovName",tovName);
            // Цена закупки
            mIntent.putExtra("zCen",zCen);
            // Цена розницы
            mIntent.putExtra("rCen",pCen);
            // Установить результ ОК код возрата и закончить работу
            setResult(RESULT_OK, mIntent);
            // Закрыть активити
            finish();
        // The sale price read from "pcen" is returned under the key "rCen".
        break;
        default:
            // Если не чего не выбрали
            return super.onContextItemSelected(item);
        }
        // Обработали сами
        return true;
    }


    // После созадния
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Слушатель изменений текста фильтра
        TextWatcher myTextWatcher= new TextWatcher() 
        {
            // Each text change runs a new query and builds a new adapter for the list.
            @Override
            public void afterTextChanged(Editable arg0) 
            {
                // Загрузка данных
                loadGoods();
            }
    
            // Not needed. Only the final text is used, in afterTextChanged.
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) 
            {
                // Тут ни чего не делаем
            }
    
            // Not needed, for the same reason.
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) 
            {
                // Тут ни чего не делаем
            }
        };


        // Родительский
        super.onCreate(savedInstanceState);
        // Обновить GUI
        setContentView(R.layout.rests);
        // Список
        this.listTov=(ListView) findViewById(R.id.listGoods);
        // Фильтр
        this.edFind=(EditText) findViewById(R.id.edFind);
        // Зарегистрировать список для долгого тапа
        registerForContextMenu(this.listTov);
        // Говорить текстбоксу, что он будет ожидать изменения текста
        this.edFind.addTextChangedListener(myTextWatcher);
        // База
        MyDBHelper=new DBHelper(this, this.comMod.getVerDB());
        // БД
        MyDB = MyDBHelper.getReadableDatabase();
        // Загрузить
        loadGoods();
        // Перейти на список
        listTov.requestFocus();
    }


    // Возобновление
    @Override
    protected void onResume() {
        // Родительский
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyDBHelper.close();
    }


    // При возврате
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Если все нормально
        if (resultCode == RESULT_OK) {
            // Возврат с редактировать
            this.loadGoods();
        }
    }


    // Загрузить товары
    private void loadGoods()
    {
        // Получить список товаров
        Cursor oldTov=this.curTov;
        this.curTov=this.getGoods();
        // Маппинг полей к контролу
        String[] from = new String[] {"name","zcen","pcen","ost_kol"};
        // и полей списка
        int[] to = new int[] { R.id.textName, R.id.textZCen, R.id.textPCen, R.id.textOstKol};
        // Создаем адаптер, передаем в него курсор
        this.adpTov = new SimpleCursorAdapter(this, R.layout.rest_row, this.curTov, from, to);
        // Установить его списку
        this.listTov.setAdapter(this.adpTov);
        // Связать адаптер с нашим собственным вариантом
        this.adpTov.setViewBinder(new InfoBinder());
        if (oldTov!=null) oldTov.close();
    }


    // Получить список товаров
    private Cursor getGoods()
    {
        // Массив
        String[] likeArgs;
        // Сам фильтр
        String likeEdit;

        // Получить фильтр
        likeEdit=this.edFind.getText().toString().trim().toUpperCase();
        // Если фильтр есть
        if (likeEdit!=null) {
            // The filter is trimmed and upper-cased to match upname. An empty field becomes "%%",
            // which matches every row whose upname is not NULL.
            likeArgs=new String[]{"%" + likeEdit + "%"};
            // База открыта?
            if (this.MyDB.isOpen()) {
                // Returns null when the database is closed. The adapter then gets a null cursor
                // and shows an empty list.
                return this.MyDB.query("rest", null, "(upname LIKE ?)", likeArgs, null, null, "upname COLLATE LOCALIZED ASC");
            }
        }
        else {
            // База открыта?
            if (this.MyDB.isOpen()) {
                // Если фильтра нет, не чего не указываем
                return this.MyDB.query("rest", null, null, null, null, null, "upname COLLATE LOCALIZED ASC");
        }
        }
        // Если не получили данных
        return null;
    }
    

    // Редактирование товаров
    private void runEdit(Integer selID)
    {
        // Редактирование
        Intent editGoods = new Intent().setClass(this, EditGood.class);
        // ID товара
        editGoods.putExtra("SelID", selID);
        // Старт
        startActivityForResult(editGoods, REQUEST_CODE_EDIT);
    }
    
    

    // Класс для обработки текста в адаптере списка
    private final class InfoBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * The three numeric fields are formatted here. Returning false for other views lets the
         * adapter fill them, such as the name, as plain text.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            // Если полей на закуп цене
            if(view.getId()==R.id.textZCen) {
                // Поле с информацией
                TextView val=(TextView)view;
                // Добавляем текст
                val.setText(Rests.this.getString(R.string.stLab18)+" "+ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("zcen"))));
                // Purchase price with its label, in the shared sum format.
                return true;
            }
            // Если полей на цена розницы
            if(view.getId()==R.id.textPCen) {
                // Поле с информацией
                TextView val=(TextView)view;
                // Добавляем текст
                val.setText(Rests.this.getString(R.string.stLab19)+" "+ComMod.fSum.format(cursor.getDouble(cursor.getColumnIndexOrThrow("pcen"))));
                // Retail price with its label, in the shared sum format.
                return true;
            }
            // Если колиечество
            if(view.getId()==R.id.textOstKol) {
                // Поле с информацией
                TextView val=(TextView)view;
                // Добавляем текст
                val.setText(ComMod.fCount.format(cursor.getDouble(cursor.getColumnIndexOrThrow("ost_kol"))));
                // Stock quantity in the shared count format, with no label.
                return true;
            }
            // не обработанный случай
            return false;
        }
    }
    
}
