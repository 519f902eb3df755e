/*
 * Shows the rest table as an expandable list of goods grouped by the first letter of their
 * upper-cased name, filtered live by the text in the find field. loadGoods builds the group cursor
 * from getGoodsGroup and a new MyAdapter, whose getChildrenCursor queries the goods under each
 * letter with the same filter; InfoBinder formats the price and quantity columns. A child tap or a
 * context menu choice either returns the goods code and the price packed in the row id to the
 * caller, or opens EditGood. A successful edit result reloads the list and re-expands the last
 * group. Showing the zcen price and editing from the menu depend on the mode read in onResume.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class RestsTree extends AppCompatActivity {

	private final ComMod comMod = new ComMod();
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;

	private String selBarCode = "";
	/**
	 * Group cursor currently held by the adapter, kept so that loadGoods can close it after the
	 * replacement is attached.
	 */
	private Cursor curTov;
	private EditText edFind;   
	private ExpandableListView listTov;   
	private MyAdapter adpTov;
	/**
	 * Group position of the last context-menu target, -1 until one is chosen; onActivityResult
	 * re-expands it after a reload.
	 */
	private Integer selGroup = -1;
	/**
	 * A value of 2 makes a child tap open the editor; any other value makes it return the tapped
	 * goods as the result.
	 */
	private Integer defAction = 1;
	final int REQUEST_CODE_EDIT = 1;
	
	// код товара и цена упакованы в id: код * L9 + цена * D2
	final Long L9 = 1000000000L;
	/**
	 * Example: id 42000012500 gives code 42000012500 / L9 = 42 and price (42000012500 % L9) / D2 =
	 * 12500 / 1000 = 12.5, so prices keep three decimals and must stay below L9 / D2 = 1,000,000.
	 */
	final Double D2 = 1000d;
	/**
	 * Mode from the "options" preferences; 0 shows the zcen price and enables the info action.
	 */
	private Integer selMode = 0;	
	
	// создаем контекстное меню
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.kl_menu, menu);
	}

	// обработка выбора из контекстного меню
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		Long packedId = info.id;
		Long selTovCode = packedId / L9;
		// The remainder is a long, and dividing it by the Double gives a fractional price.
		Double zCen = packedId % L9 / D2;
		// Group headers carry no goods, so only child rows act on the menu items; selGroup is
		// still recorded for either kind.
		boolean isGroup = ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
		selGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		
		if (!isGroup) {

			switch (item.getItemId()) {
			case R.id.kl_select:
				// возвращаем результат
				Intent resintent = new Intent();
				resintent.putExtra("selTovCode", selTovCode);
				resintent.putExtra("zCen", zCen);
				setResult(RESULT_OK, resintent);
				finish();
				break;
			case R.id.kl_info:
				// Editing is offered only in mode 0; in other modes the info item is consumed
				// without doing anything.
				if (selMode.compareTo(0) == 0) {
					runEdit(selTovCode.intValue());
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}			
			
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rests_tree);
		// grab handles
		listTov = this.findViewById(R.id.listGoods);
		edFind = this.findViewById(R.id.edFind);
		// attach context menu to my ListView
		registerForContextMenu(listTov);
		listTov.setOnChildClickListener(myChildClickListener);
		// tie up the Find text change event
		edFind.addTextChangedListener(myTextWatcher);
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		// The database stays open for the activity's lifetime because child cursors are queried
		// lazily whenever a group expands.
		MyDB = MyDBHelper.getReadableDatabase();
		Intent intent = getIntent();
		// 1 - выбор 2 - редактирование
		defAction = intent.getIntExtra("defAction", 1);
		selBarCode = intent.getStringExtra("selBarCode");
		if (selBarCode == null) selBarCode = "";
		// The first load uses the empty field; setText then fires the TextWatcher, so a non-empty
		// barcode reloads the list filtered by it and expands every group.
		loadGoods();
		edFind.setText(selBarCode);
		listTov.requestFocus();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPref = getSharedPreferences("options", MODE_PRIVATE);
		// Read on every resume, so a mode changed in the options screen applies to rows bound
		// after returning.
		selMode = sharedPref.getInt("mode", 0);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, MyDB.isOpen() is false and the query methods return null cursors.
		MyDBHelper.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// setAdapter resets expansion, so the group that held the edited goods is expanded
			// again.
			loadGoods();
			if (selGroup >= 0) {
				listTov.expandGroup(selGroup);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// если идет локализованный поиск, то сразу разворачиваем узлы
	private void expandAllGroup() {
		// A blank filter leaves all groups collapsed, since the full list can be long.
		if (!edFind.getText().toString().trim().equalsIgnoreCase("")) {
			int countG = listTov.getExpandableListAdapter().getGroupCount();
			for (int f = 0; f <= countG - 1; f++) {
				listTov.expandGroup(f);
			}
		}
	}

	// Обработчик события
	private TextWatcher myTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			// если идет локализованный поиск, то сразу разворачиваем узлы
			loadGoods();
			expandAllGroup();
		}
	};

	// Обработчик события
	private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (defAction == 2) {
				// Only the goods code is passed to the editor; the price part of the id is
				// dropped.
				int rid = (int) (id / L9);
				runEdit(rid);
			} else {
				Long packedId = id;
				Log.i("Ost idItem ",packedId.toString());

				Long selTovCode = packedId / L9;
				Double zCen = packedId % L9 / D2;
				// rCen is always 0 and selTovName empty here, so only selTovCode and zCen carry
				// data back to the caller.
				Double rCen = 0.00D;
				// возвращаем результат
				Intent resintent = new Intent();
				resintent.putExtra("selTovCode", selTovCode);
				resintent.putExtra("selTovName", "");
				resintent.putExtra("zCen", zCen);
				resintent.putExtra("rCen", rCen);
				setResult(RESULT_OK, resintent);
				finish();
				
			}			
			return true;
		}
	};

	// заполнение массивов
	private void loadGoods() {
		String[] groupFrom;
		int[] groupTo;
		String[] childFrom;
		int[] childTo;
		// построим разделы
		Cursor oldTov = curTov;
		curTov = getGoodsGroup();
		groupFrom = new String[] { "first_char" };
		groupTo = new int[] { R.id.textName };
		// создаем адаптер и настраиваем список
		childFrom = new String[] { "name", "zcen",
				"pcen", "ost_kol" };
		childTo = new int[] { R.id.textName, R.id.textZCen, R.id.textPCen, R.id.textOstKol };
		adpTov = new MyAdapter(this, curTov, R.layout.rest_group_row,
				groupFrom, groupTo, R.layout.rest_row, childFrom, childTo);
		listTov.setAdapter(adpTov);
		// The binder is set after setAdapter; rows are bound later, when the list draws them.
		adpTov.setViewBinder(new InfoBinder());
		if (oldTov != null) oldTov.close();
	}

	// адаптер дерева: группы по первой букве, внутри товары
	private class MyAdapter extends SimpleCursorTreeAdapter {
		// Конструктор
		public MyAdapter(Context context, Cursor cursor, int groupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childFrom, childTo);
		}

		// переопределим получение курсора с дочерними элементами

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Called by the adapter for each expanded group, with groupCursor positioned on that
			// group.
			Cursor c;
			// получим значение родительской записи
			String cFChar = groupCursor.getString(groupCursor.getColumnIndexOrThrow("first_char"));
				
			StringBuilder SQL = new StringBuilder();
			SQL.append("upname").append(" COLLATE LOCALIZED ASC");
			String cFind = edFind.getText().toString().trim().toUpperCase();
			String WHERE = null;
			String[] selArgs = null;
			
			if (cFind != null) {
				WHERE = "((upname LIKE ?)OR(barcode LIKE ?))AND(upname LIKE ?)";
				// Example: find text "ab" in group "M" gives "%AB%", "AB", "M%": a row matches if
				// its upname contains AB or its barcode is LIKE AB, and its upname starts with M.
				// Any % or _ typed into the field acts as a wildcard.
				selArgs = new String[] { "%" + cFind + "%", cFind, cFChar + "%" };
			} else {
		        WHERE = "(upname LIKE ?)";
				selArgs = new String[] { cFChar + "%" };
			}
			
			// A null cursor leaves the group without children.
			if (MyDB.isOpen())
				c = MyDB.query("rest", null, WHERE, selArgs, null, null,
						SQL.toString());
			else
				c = null;
			return c;
		}
	}

	// вывод цен и остатка в строках списка
	private class InfoBinder implements SimpleCursorTreeAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			// Returning true marks the view as handled; false lets the adapter bind the name and
			// first_char text itself.
			if (view.getId() == R.id.textZCen) {
				// в зависимости от режима влияем на видимость
				if (selMode.compareTo(0) == 0) {
					((TextView) view).setText(getString(R.string.stLab18) + " "
							+ ComMod.fSum.format(cursor.getDouble(cursor
									.getColumnIndexOrThrow("zcen"))));
				} else {
					((TextView) view).setText("");
				}
				return true;
			}

			if (view.getId() == R.id.textPCen) {
				((TextView) view).setText(getString(R.string.stLab19) + " "
						+ ComMod.fSum.format(cursor.getDouble(cursor
								.getColumnIndexOrThrow("pcen"))));
				return true;
			}

			if (view.getId() == R.id.textOstKol) {
				((TextView) view).setText(ComMod.fCount.format(cursor.getDouble(cursor
						.getColumnIndexOrThrow("ost_kol"))));
				return true;
			}

			return false;
		}
	}

	// получим данные по группам
	private Cursor getGoodsGroup() {
		// сформируем запрос
		StringBuilder SQL = new StringBuilder();
		// LOCALIZED collation sorts the letter groups by the device locale rather than by raw
		// character codes.
		SQL.append("first_char").append(" COLLATE LOCALIZED ASC");
		String cFind = edFind.getText().toString().trim().toUpperCase();
		String WHERE = null;
		String[] selArgs = null;
		// CursorTreeAdapter needs an _id column; with GROUP BY, SQLite takes it from one row of
		// each letter group, and it becomes the group id.
		String[] GroupByCols = new String[] { "_id", "SUBSTR(upname,1,1) AS " + "first_char"};
		String GROUPBY = "first_char";
		String HAVING = null;


		Cursor mCursor;
		if (cFind != null) {
			// The same name or barcode filter as in getChildrenCursor, without the letter
			// condition, so only letters that have matching goods appear.
			WHERE = "(upname LIKE ?)OR(barcode LIKE ?)";
			selArgs = new String[] { "%" + cFind + "%", cFind };
			if (MyDB.isOpen())
				mCursor = MyDB.query("rest", GroupByCols, WHERE, selArgs, GROUPBY, HAVING,
						SQL.toString());
			else mCursor = null;
		} else {
			if (MyDB.isOpen())
				mCursor = MyDB.query("rest", GroupByCols, null, null, GROUPBY, null,
						SQL.toString());
			else mCursor = null;
		}

		return mCursor;
	}

	/**
	 * The result comes back through onActivityResult, which reloads the list on RESULT_OK.
	 */
	private void runEdit(Integer idItem) {
		Intent edtintent = new Intent()
				.setClass(RestsTree.this, EditGood.class);
			edtintent.putExtra("SelID", idItem);
			startActivityForResult(edtintent,REQUEST_CODE_EDIT);
	}
	
}
