/*
 * Lists invoice documents from the invoice_z table between a begin and an end date, optionally
 * narrowed by a search text, and lets the user create, edit, open in video mode or delete them.
 * onCreate opens the database and sets both dates. After that, each change to the search field or
 * to either date calls loadListDoc, which gets a fresh cursor from getListDoc, binds it through
 * InfoBinder and closes the previous cursor. Create, edit and video launch DocInvoice for a
 * result, and among those returns only the edit request code reloads the list. Deleting first asks
 * for confirmation in runDel(Long, Calendar), then the one-argument runDel removes the row and
 * reloads.
 */
package ru.dorvevio.minisklad;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ListInvoice extends AppCompatActivity {

	private DBHelper MyDBHelper ;
	private SQLiteDatabase MyDB;			//Объект для работы с БД

	private ListView  	 listDoc ;		//Список документов
	private SimpleCursorAdapter  adpListDoc;	//Адаптер списка документов
	private Cursor 		curListDoc ;			//Набор данных по списку документов
	private EditText 	edFind ;			//Поле поиск
	private Button 		butBeginDat; 		//Дата начала выборки
	private Button 		butEndDat; 			//Дата окончания выборки

	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected to move curListDoc to the
	 * long-pressed row.
	 */
	private Integer selPosListDoc ;			//Позиция в списке документов
	/**
	 * localDF formats dates for the buttons and rows in the device's medium style. dbDF is the
	 * yyyy-MM-dd form used to parse docdate and to build the query bounds, so the two must not be
	 * swapped.
	 */
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Both start as now and are reset to midnight on the first of a month in onCreate; the pickers
	 * change only year, month and day.
	 */
	private final Calendar beginDat = Calendar.getInstance(); 	//Дата начала выборки
	private final Calendar endDat = Calendar.getInstance(); 		//Дата окончания выборки

	private final ComMod comMod = new ComMod();

	/**
	 * onActivityResult reloads only on REQUEST_CODE_EDIT, so returns from video mode and from help
	 * go to super.
	 */
	final int REQUEST_CODE_EDIT = 1;
	final int REQUEST_CODE_VIDEO = 2;
	final int REQUEST_CODE_HELP = 20;

	/**
	 * Id of the document awaiting delete confirmation; runDel(Long, Calendar) sets it and the
	 * dialog's positive button reads it later.
	 */
	private Long delID = (long) 0;


	/**
	 * Inflates list_doc_menu for the long-pressed row and records its position for
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
   		MenuInflater inflater = getMenuInflater();
   		inflater.inflate(R.menu.list_doc_menu, menu);

   		// Позиция выбранного элемента списка
   		selPosListDoc = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	}


	/**
	 * Each row action moves curListDoc to selPosListDoc and reads its id column; doc_new ignores
	 * the row and passes -1, as the add button does.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	Long rowID ;
    	
    	switch (item.getItemId()){
    		case R.id.doc_new:
    			runEdit(-1L);
   				return true;	
	    		
    		case R.id.doc_edit:
    			curListDoc.moveToPosition(selPosListDoc);
    			rowID =curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
    			if(rowID != null){
    				runEdit(rowID);
    			}
    			return true;	

    		case R.id.doc_del:
    			curListDoc.moveToPosition(selPosListDoc);
    			rowID =curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
    			// The document date drives the age warning in runDel; if docdate does not parse as
    			// yyyy-MM-dd, today is used, giving an age of 0 days and no warning.
    			final Calendar delDocDat = Calendar.getInstance();
    			try {
					delDocDat.setTime(dbDF.parse(curListDoc.getString(
		   						 curListDoc.getColumnIndexOrThrow("docdate"))));
				} catch (ParseException e) {
					delDocDat.setTime(Calendar.getInstance().getTime());
				}
    			if(rowID != null){
    				runDel( rowID , delDocDat  );
    			}
    			return true;

    		case R.id.doc_video: 
    			curListDoc.moveToPosition(selPosListDoc);
    			rowID =curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
    			if(rowID != null){
    				runVideo(rowID);
    			}

    			return true;	
	    		
    		default:
    	        return super.onContextItemSelected(item);
    	}  
    }


	/**
	 * Every edit to the search field re-runs the query and rebuilds the adapter; only
	 * afterTextChanged does any work.
	 */
	private TextWatcher myTxwFind = new TextWatcher() {
 		  public void afterTextChanged(Editable s) {
 			  loadListDoc() ;
 		  }

    	       // методы которым мы не будем пользоваться, но 
 		  	  // они нужны , тк они абстрактные внутри TextWatcher
	    		public void beforeTextChanged(CharSequence s,  int start, int count, int after){}
	    		public void onTextChanged(CharSequence s, int start,  int before, int count){}
 	  };

	 private View.OnClickListener listAdd = new View.OnClickListener() {
 		   public void onClick(View vb) {
 			   runEdit(-1L);
 		   }
 	 } ;	

	 private final View.OnClickListener listBegin = new View.OnClickListener() {
		   public void onClick(View vb) {
		   	   showBeginDD();
		   }
	 } ;	

	 private final View.OnClickListener listEnd = new View.OnClickListener() {
		   public void onClick(View vb) {
		   	   showEndDD();
		   }
	 } ;	


	 
	 /**
	  * Opens HelpInfo with codeHelp 0; its result falls through to super in onActivityResult.
	  */
	 private View.OnClickListener listHelp = new View.OnClickListener() {
	    public void onClick(View v) {
			Intent i = new Intent().setClass(getApplicationContext(), HelpInfo.class);
			i.putExtra("codeHelp", 0); 
			startActivityForResult(i, REQUEST_CODE_HELP);    	     
	    }
	  } ;

	 /**
	  * A tap on a row opens that document by its id, as the edit menu item does.
	  */
	 private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
    			curListDoc.moveToPosition(position);
    			Long rowID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));

    			if(rowID != null){
       				runEdit(rowID);
    			}
 		   }
 	 } ;	

//--------------------------------------
	 private void showBeginDD(){
		    // Only the date fields change, so beginDat keeps the midnight time set in onCreate;
		    // the button label and the list are refreshed at once. The range is used as picked, so
		    // a begin later than the end matches no rows.
		    DatePickerDialog.OnDateSetListener beginDD = new DatePickerDialog.OnDateSetListener() {
		        public void onDateSet(DatePicker view, int year,  int monthOfYear, int dayOfMonth) {
		        	beginDat.set(Calendar.YEAR, year);
		        	beginDat.set(Calendar.MONTH, monthOfYear);
		        	beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        	butBeginDat.setText(localDF.format(beginDat.getTime()));
		        	loadListDoc();
		             }
		         };

		    // The picker opens at the current beginDat; Calendar.MONTH is zero-based, which is
		    // what DatePickerDialog expects.
		    DatePickerDialog dp = new DatePickerDialog(this, beginDD, beginDat.get(Calendar.YEAR), 
		    										   beginDat.get(Calendar.MONTH), 
		    										   beginDat.get(Calendar.DAY_OF_MONTH));

		    dp.setTitle(getString(R.string.stLab11));
		    dp.show();
		 }
//------------------------------------------
	 private void showEndDD(){   
		    // Same as showBeginDD but for endDat; getListDoc compares the end with <=, so
		    // documents dated on the picked day are included.
		    DatePickerDialog.OnDateSetListener endDD = new DatePickerDialog.OnDateSetListener() {
		        public void onDateSet(DatePicker view, int year,  int monthOfYear, int dayOfMonth) {
		        	endDat.set(Calendar.YEAR, year);
		        	endDat.set(Calendar.MONTH, monthOfYear);
		        	endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        	butEndDat.setText(localDF.format(endDat.getTime()));
		        	loadListDoc();
		             }
		         };

		    DatePickerDialog dp = new DatePickerDialog(this, endDD, endDat.get(Calendar.YEAR), 
		    										   endDat.get(Calendar.MONTH), 
		    										   endDat.get(Calendar.DAY_OF_MONTH));

		    dp.setTitle(getString(R.string.stLab12));
		    dp.show();
		 }
	 
//----------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {	
	
		// Views and listeners are wired first, then the default range is set and shown, and MyDB
		// is opened before loadListDoc, because getListDoc queries MyDB and reads edFind and both
		// dates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_invoice);

		listDoc =  (ListView) findViewById(R.id.listD);
		edFind =  (EditText) findViewById(R.id.edFind);
		ImageButton butAdd =  (ImageButton) findViewById(R.id.butAdd);
		butBeginDat =  (Button) findViewById(R.id.butBeginDat);
		butEndDat =  (Button) findViewById(R.id.butEndDat);
		ImageButton butHelp =  (ImageButton) findViewById(R.id.butHelp);

	    registerForContextMenu(listDoc);
		listDoc.setOnItemClickListener(myItemClickListener);

	    edFind.addTextChangedListener(myTxwFind); 

	    butAdd.setOnClickListener(listAdd);        
	    butBeginDat.setOnClickListener(listBegin);
	    butEndDat.setOnClickListener(listEnd);
	    butHelp.setOnClickListener(listHelp);
	    
	    ImageButton butRep =  (ImageButton) findViewById(R.id.butRepOptions);
	    butRep.setVisibility(View.GONE);

	    
	    // Begin becomes midnight on the first day of the previous month; the day is set to 1
	    // before the month shift, so the result is always a first of month.
	    beginDat.set(Calendar.DAY_OF_MONTH, 1);
    	beginDat.set(Calendar.HOUR_OF_DAY, 0); 
    	beginDat.set(Calendar.MINUTE, 0); 
    	beginDat.set(Calendar.SECOND, 0); 
    	beginDat.set(Calendar.MILLISECOND, 0); 
	    beginDat.add(Calendar.MONTH, -1);
	    
	    // The end bound is the first day of the next month and is inclusive, so on 15 March the
	    // list covers 1 February up to 1 April inclusive.
	    endDat.set(Calendar.DAY_OF_MONTH, 1);
    	endDat.set(Calendar.HOUR_OF_DAY, 0); 
    	endDat.set(Calendar.MINUTE, 0); 
    	endDat.set(Calendar.SECOND, 0); 
    	endDat.set(Calendar.MILLISECOND, 0); 
	    endDat.add(Calendar.MONTH, 1);

	    
        butBeginDat.setText( localDF.format(beginDat.getTime()) );
        butEndDat.setText( localDF.format(endDat.getTime()) );

		// The helper is kept in a field so onDestroy can close it after the cursor.
		MyDBHelper =  new DBHelper(this,comMod.getVerDB());

	    MyDB = MyDBHelper.getReadableDatabase() ;

    	loadListDoc();
    	
    	listDoc.requestFocus();
	}

    @Override
    protected void onResume() {
       super.onResume();
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
       // The cursor is closed before the helper that owns the database it reads from.
       if (curListDoc != null) curListDoc.close();
       MyDBHelper.close();
    }


//----------------------------------------------------------------------
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Если пришли по REQUEST_CODE_EDIT
    	if (requestCode == REQUEST_CODE_EDIT) {
    		// Create and edit both return here and re-query whatever resultCode is, so a cancelled
    		// edit also refreshes the list.
    		loadListDoc() ;
    	} else {
      		super.onActivityResult(requestCode, resultCode, data);
    	}
 	}
	

	     	        
// заполнение списка
private void loadListDoc() {
    // получаем курсор
	Cursor oldListDoc = curListDoc;
	// The old cursor is kept until the new adapter is set, so the list never binds to a closed
	// cursor.
	curListDoc = getListDoc();

	// SimpleCursorAdapter pairs cFrom and cTo by index, so only the first three names reach views;
	// InfoBinder ignores the column it is given and reads the columns it needs by name.
	String[] cFrom = { "z."+"id", "z."+"docdate", "z."+"prim", 
					   "name_klients"};

    int[] cTo = {R.id.textName, R.id.textInfo, R.id.textPrim};

    // CursorAdapter needs a column named _id, which getListDoc selects as z.[_id].
    adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc, cFrom, cTo);
    adpListDoc.setViewBinder(new InfoBinder());

    // отображаем данные
    listDoc.setAdapter(adpListDoc);
    if (oldListDoc != null) oldListDoc.close();
}

	/**
	 * Formats each row by target view id rather than by column: textName gets the number, local
	 * date and retail sum, textInfo the client, and textPrim the note. Returning false for any
	 * other view lets the adapter bind it itself.
	 */
	private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
   //Переключатель
	public boolean setViewValue(View aView, Cursor aCursor, 
	                             int aColumnIndex) {
		if(aView.getId() == R.id.textName) {
			 final Calendar docDat = Calendar.getInstance();										 
			 try {
					docDat.setTime(dbDF.parse(aCursor.getString(
			   						 aCursor.getColumnIndexOrThrow("docdate"))));
				} catch (Exception e) {
					// If docdate is missing or not in yyyy-MM-dd form, the row shows today's date
					// instead of failing.
					docDat.setTime(Calendar.getInstance().getTime());
			 }


			 // rsum is the sum of kol times rcen over the document's lines. For id 12 and rsum
			 // 150.5 the text is "№ 12", the local date, stLab13, then 150.5 formatted by
			 // ComMod.fSum.
			 Double Sum = aCursor.getDouble(aCursor.getColumnIndexOrThrow("rsum"));
			 Integer DocId = aCursor.getInt(aCursor.getColumnIndexOrThrow("id"));	

			 String Info = getString(R.string.stLab13)+ " " +ComMod.fSum.format(Sum) ;
														 
			 ((TextView) aView).
             			setText("№ "+DocId.toString()+"  "+localDF.format(docDat.getTime()) + " " + Info);

			return true;
		}

		if(aView.getId() == R.id.textInfo) {

			 String NameClients = aCursor.getString(aCursor.getColumnIndexOrThrow("name_klients"));

			 ((TextView) aView).setText(  getString(R.string.stLab53) +" "+ NameClients);
			
			return true;
		}

		if(aView.getId() == R.id.textPrim) {

			String prim = aCursor.getString(aCursor.getColumnIndexOrThrow("prim"));

	 		 ((TextView) aView).setText(prim);
			return true;
		}

		return false;
     }
	}

	
//------------------------------------------------------
// Получение списка документов
private Cursor getListDoc() {
	    // получаем данные из БД в виде курсора
 
	final String[] colList= new String[] { 
											"z.[_id]",
											"z.[id]", 
							   				"z.[docdate]", 
							   				"z.[id_klients]",
							   				"z.[prim]",
							   				
							   				"(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id])" +
		   									 " AS name_klients",
		   									
		   	   								"(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klients] GROUP BY k.[id])" +
		   	   								 " AS upname_klients",

							  				"(SELECT SUM(t.[kol] * t.[zcen])" +
								  				 " FROM invoice_tl t" +
							  				 " WHERE t.[id_z] = z.[id])" +
							  		  		 " AS zsum",
											  		
							  				 "(SELECT SUM(t.[kol] * t.[rcen])" +
								  				 " FROM invoice_tl t" +
							  				 " WHERE t.[id_z] = z.[id])" +
													   		  		 
							  		  		 " AS rsum",							  		
		   								 }; 	
	     		
	    String beginFindDoc = "";  // Начальная дата поиска
	    String endFindDoc = "";    // Конечная дата поиска

	    String fld = edFind.getText().toString();						// Строка поиска
	    // The note is stored as written, so it is also matched against the text as typed.
	    String fldAsTyped = fld.trim();
	    // The uppercased text feeds the date, client, id and first note patterns. SQLite LIKE
	    // ignores case only for ASCII letters, so for other scripts the client match relies on how
	    // upname_klients is stored.
	    fld= fld.trim().toUpperCase() ;
	  
	    Cursor cCur ;
	
	    // An empty or all-blank search filters by the date range alone.
	    if((fld==null) || (fld.equalsIgnoreCase(""))){

	    	// docdate is compared as text, which orders correctly only because both sides use the
	    	// yyyy-MM-dd form of dbDF; the end date is included by "<=".
	    	String where = "(z.[docdate] >= ?)" + 
					   	   "AND" +
						   "(z.[docdate] <= ?)" ;

	    	beginFindDoc = dbDF.format(beginDat.getTime());
	    	endFindDoc =   dbDF.format(endDat.getTime()) ;

	        String[] args = {beginFindDoc, endFindDoc};

		    if(MyDB.isOpen() ) {
		    	// The client name and upper name come from subqueries on klients by id_klients;
		    	// zsum and rsum add up kol times zcen and kol times rcen over the invoice_tl rows
		    	// whose id_z is the document id.
		    	cCur = MyDB.query("invoice_z z ", 
	    			 			  colList,
	    			 			  where , args, 
	    					      null, null, 
	    					      "z.[docdate] DESC, z.[id] DESC") ; 
	    		return cCur ;
		     }
		    	return null ;
		    	
	    } else {

	    	// The date range always applies, and the search only narrows rows within it.
	    	// upname_klients is an alias from the column list, which SQLite accepts in WHERE.
	    	// Matching z.[id] with LIKE means a search for 1 also finds ids 10 and 21.
	    	String where = "(z.[docdate] >= ?)" + 
				   	       "AND" +
					       "(z.[docdate] <= ?)" +
		    			   "AND(" + 
	    			       "(z.[docdate] LIKE ?)" + 
	    		           "OR" + 
				           "(upname_klients LIKE ?)" +	
				           "OR" +
			               "(z.[id] LIKE ?)" +
	    		           "OR" + 
				           "(z.[prim] LIKE ?)" +
	    		           "OR" + 
				           "(z.[prim] LIKE ?)" + ")" ;
		    
	    // The same "%text%" pattern is bound to the first four LIKE placeholders, and the text as
	    // typed to the fifth, so a match in any of date, client, number or note is enough.
	    String[] args = { dbDF.format(beginDat.getTime()), 
	    				  dbDF.format(endDat.getTime()), "%" + fld + "%", 			             
	    	              "%" + fld + "%", "%" + fld + "%", "%" + fld + "%", "%" + fldAsTyped + "%"};
	    
        if(MyDB.isOpen() ) {
    	   	// Newest dates come first, with higher ids first among documents of the same date.
    	   	cCur = MyDB.query("invoice_z z ", 
	    			 		  colList,
	    			 		  where , args, 
	    					  null, null, 
	    					  "z.[docdate] DESC, z.[id] DESC") ; 
    		    return cCur ;
        }	
    	return null ; 
    }
}	


// Изменение  документа
private void runEdit(Long selIndex){  
    // modeInd 0 goes with REQUEST_CODE_EDIT, which makes onActivityResult reload the list; both
    // create actions pass -1 as SelID.
    Intent i = new Intent().setClass(this, DocInvoice.class);
    i.putExtra("SelID", selIndex);
    i.putExtra("modeInd", 0L);
    startActivityForResult(i, REQUEST_CODE_EDIT);
}


//----------------------------------------------------------------
//Запуск  режима видеокасса
private void runVideo(Long selIndex){
	// Same launch with modeInd 1 and REQUEST_CODE_VIDEO; onActivityResult does not reload the list
	// for this code.
	Intent i = new Intent().setClass(this, DocInvoice.class);
    i.putExtra("SelID", selIndex);
    i.putExtra("modeInd", 1L);	
    startActivityForResult(i, REQUEST_CODE_VIDEO);	
}
//----------------------------------------------------------------

//Запрос подтверждения удаления документа

private void runDel(Long selIndex, final Calendar delDocDat){
		// Текущая дата без времени
		final Calendar curDat = Calendar.getInstance();
		// Today at midnight, so that against the midnight document date the difference is a whole
		// number of days.
		curDat.setTime(Calendar.getInstance().getTime());
		curDat.set(Calendar.HOUR_OF_DAY, 0);
		curDat.set(Calendar.MINUTE, 0);
		curDat.set(Calendar.SECOND, 0);
		curDat.set(Calendar.MILLISECOND, 0);

		// Stored in a field because the positive button's listener runs later and reads delID, not
		// selIndex.
		delID = selIndex ;

		// Whole days from the document date to today (86,400,000 ms each), truncated: a document
		// from 10 days ago gives 10, and a future date gives a negative count. The warning with
		// the count is added only above 1, so documents from today or yesterday get none.
		final Long Diff = (curDat.getTimeInMillis()- delDocDat.getTimeInMillis())/(1000*60*60*24);
		String delDia = Diff>1 ?  "\n"+getString(R.string.stMes13) + " " + Diff.toString()+ " " + getString(R.string.stMes14): "" ;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setTitle(getString(R.string.stLab15));
		builder.setMessage(getString(R.string.stMes12)+ delDia +"\n" +getString(R.string.stMes09));
			
		// Back presses and outside taps cannot dismiss the dialog; only its two buttons close it.
		builder.setCancelable(false);
				
		builder.setPositiveButton(getString(R.string.stMes10),   new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	    	runDel(delID); 
	    	dialog.cancel();
	    }
		});

		builder.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		});

		builder.show();
}

//----------------------------------------------------------------
// Удаление документа
private void runDel(Long selIndex){
	
	String SQL = "" ;
			
		SQL =  "(" + "id" +" = ?)" ;
	    	
		String[] str = {selIndex.toString()} ;		
		
		MyDB.execSQL("PRAGMA foreign_keys = ON ;");
		// Deletes by id, with the value bound as a string argument; the list is then re-queried so
		// the row disappears.
		MyDB.delete("invoice_z", SQL, str) ;
		loadListDoc() ;
}
//----------------------------------------------------------------
}
