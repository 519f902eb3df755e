/*
 * Builds a per-client balance report as of a chosen date from sales, purchase and money tables and
 * shows it as an HTML page. onCreate sets the date to tomorrow, opens the database and wires three
 * buttons. The report button runs runRep, which clears the shared maps and adds signed sums per
 * client id into repMap through four queries. It then attaches names and groups, re-keys the
 * records by name into repMapSort and passes them to one of two HTML writers, chosen by the
 * spinner. The writer saves dolg.html and opens HtmlRep to display it.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Отчет задолженность
 * Обрабатываемые таблицы:
 * 	[nkl_z],[nkl_tl],[prh_z],[prh_tl],[money],[klients]
 */
public final class RepDolg extends AppCompatActivity {
	/**
	 * Created in onCreate, and every runRep* query reads MyDB.
	 */
	private DBHelper 			MyDBHelper;
	private	SQLiteDatabase	MyDB;
													// для формирования даты в локальном формате
	private final DateFormat	localDF 	= DateFormat.getDateInstance(DateFormat.MEDIUM);
													// для формирования даты в формате для sql (YYYY-MM-DD)
	private final SimpleDateFormat	dbDF 	= new SimpleDateFormat("yyyy-MM-dd");
	private Button				butEndDat;			// кнопка "дата отчета"
	/**
	 * Shared by the date picker, every query's date argument and both report headers; onCreate
	 * sets its time part to midnight.
	 */
	private Calendar			endDat 		= Calendar.getInstance();

	private final ComMod		comMod 		= new ComMod();

	private Spinner				spinIndGroup;		// индекс группы для отчета
	/**
	 * Set in runRep as the spinner position plus one, so position 0 gives group 1. It selects the
	 * HTML layout and indexes arrayIndType at indGroup - 1.
	 */
	private Integer				indGroup	= 1;

/**
 * One client's running balance: code is the client id and sumDolg the signed total. nameKlient and
 * group keep their defaults ("" and 1) unless runRepKlients finds the id in klients.
 */
private class RecordDolg {
	public Integer				code		= 1;
	public Integer 				group		= 1;	// группа для возможного заполнения
	public Double				sumDolg		= (double)0;
	public String				nameKlient	= "";

/**
 * Name and group are filled in later by runRepKlients.
 */
public RecordDolg(Integer _code, Double _sumDolg) {
	code		= _code;
	sumDolg		= _sumDolg;
	nameKlient	= "";
	group		= 1;
}

// копировщик переменных
public RecordDolg(RecordDolg aRecordDolg) {
	code		= aRecordDolg.code;
	sumDolg		= aRecordDolg.sumDolg;
	nameKlient	= aRecordDolg.nameKlient;
	group		= aRecordDolg.group;
}
}	// RecordDolg

	/**
	 * Client id to RecordDolg; the four sum queries accumulate into it, and it is rebuilt on each
	 * runRep.
	 */
	private final TreeMap<Integer,Object>           repMap 		= new TreeMap<>();
	/**
	 * The same records keyed by upper-cased name plus id, so that TreeMap iteration lists clients
	 * alphabetically in the HTML.
	 */
	private final TreeMap<String,Object>           repMapSort	= new TreeMap<>();

	/**
	 * Neither result is read back; onActivityResult only forwards non-OK results to super.
	 */
	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_CODE_HTML = 30;		// результат вызова браузера отчета

@Override
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.rep_dolg);

	butEndDat		= (Button)findViewById(R.id.butEndDat);

	ImageButton		butHelp		= (ImageButton)findViewById(R.id.butHelp);
	Button			butRun		= (Button)findViewById(R.id.butRun);

	butEndDat.setOnClickListener(listEnd);
	butHelp.setOnClickListener(listHelp);
	butRun.setOnClickListener(listRun);

	// Queries use docdate < endDat, so tomorrow at midnight includes every document dated today.
	// For example, if today is the 10th, the default end date is the 11th and documents through
	// the 10th count.
	endDat.add(Calendar.DATE, 1);			// на завтра
	endDat.set(Calendar.HOUR_OF_DAY, 0);	// очищаем время
	endDat.set(Calendar.MINUTE, 0);
	endDat.set(Calendar.SECOND, 0);
	endDat.set(Calendar.MILLISECOND, 0);

	butEndDat.setText(localDF.format(endDat.getTime()));

	spinIndGroup		= (Spinner)findViewById(R.id.spinIndGroup);

	// Opened once per activity instance and read by runRepNkl, runRepPrh, runRepMoneyI,
	// runRepMoneyP and runRepKlients.
	MyDBHelper		= new DBHelper(this, comMod.getVerDB());
	MyDB			= MyDBHelper.getReadableDatabase();

	// реклама
	AdView mAdView		= (AdView)findViewById(R.id.adView);
	// The ad view is hidden rather than left empty when the static flag is off.
	if (ComMod.flagAdMob) {
		AdRequest	adRequest	= new AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);
	} else {
		mAdView.setVisibility(View.GONE);
	}

}	// onCreate

// ------------------------------------------
// кнопка "дата отчета"
private final View.OnClickListener listEnd = new View.OnClickListener() {
public void onClick(View v) {
	showEndDD();
}};

// диалог DatePickerDialog
private void showEndDD() {

	// Only year, month and day are set, so the midnight time from onCreate is kept.
	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			endDat.set(Calendar.YEAR, year);
			endDat.set(Calendar.MONTH, monthOfYear);
			endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			butEndDat.setText(localDF.format(endDat.getTime()));
		}
	};
	// The dialog opens on the currently chosen end date.
	DatePickerDialog dialogEndDate = new DatePickerDialog(this, endDateListener,
			endDat.get(Calendar.YEAR),
			endDat.get(Calendar.MONTH),
			endDat.get(Calendar.DAY_OF_MONTH));

	dialogEndDate.setTitle(getString(R.string.stLab12));
	dialogEndDate.show();

}	// showEndDD

// ------------------------------------------
// кнопка "справка"
private final View.OnClickListener listHelp = new View.OnClickListener() {
	public void onClick(View v) {
		Intent nIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
		// 150 tells HelpInfo which help topic to show.
		nIntent.putExtra("codeHelp", 150);						// вызвали из отчета
		startActivityForResult(nIntent, REQUEST_CODE_HELP);
	}
};  // listHelp

// ------------------------------------------
// кнопка "отчет"
private final View.OnClickListener listRun = new View.OnClickListener() {
	public void onClick(View v) {
		runRep();
	}
};	// listRun

// ------------------------------------------

// сбор данных для формирования отчета
// [nkl_z],[nkl_tl]
private void runRepNkl() {
	Integer 		kod;
	Double 			summDol;

	// Sales total per client is quantity times the rcen price, summed over every line of every
	// document.
	String[] 		mSelColumns 	=
			new String[] {"z.[id_klients]", "SUM(t.[kol] * t.[rcen]) AS rsum"};

	// Implicit join of header z and lines t. The date is compared as yyyy-MM-dd text, which sorts
	// the same way as the dates do.
	String mSelWhere =
			"(z.[docdate] < ?)"							// дата "меньше" дата документа
					+ "AND(t.[id_z] = z.[id])"
					+ "AND(z.[id] = t.[id_z])";

	String[] mSelArgs = new String[] {dbDF.format(endDat.getTime())};

	// если база открыта
	Cursor cursor;
	if (MyDB.isOpen()) {
		// Grouping by z.[id_klients] gives one row per client, which is accumulated into repMap.
		cursor		= MyDB.query("nkl_z z, nkl_tl t ", mSelColumns, mSelWhere, mSelArgs
				, "z.[id_klients]", null, null);

		for(int ni=0; ni < cursor.getCount(); ni++){

			cursor.moveToPosition(ni);

			kod 			= cursor.getInt(cursor.getColumnIndexOrThrow("id_klients"));
			summDol			= cursor.getDouble(cursor.getColumnIndexOrThrow("rsum"));

			// Sales increase the balance; a client not yet seen gets a new record.
			if (repMap.containsKey(kod))	{
				// нашли запись в Map
				((RecordDolg) repMap.get(kod)).sumDolg	+= summDol;
			} else {
				repMap.put(kod, new RecordDolg(kod, summDol));
			}
		}	// цикл по всем записям
		cursor.close();
	}

}	// runRepNkl

// [prh_z],[prh_tl]
private void runRepPrh() {
	Integer 		kod;
	Double 			summDol;

	// Same shape as runRepNkl but priced at zcen, and the result is subtracted.
	String[] 		mSelColumns 	=
			new String[] {"z.[id_klients]", "SUM(t.[kol] * t.[zcen]) AS zsum"};

	String mSelWhere =
			"(z.[docdate] < ?)"							// дата "меньше" дата документа
					+ "AND(t.[id_z] = z.[id])"
					+ "AND(z.[id] = t.[id_z])";

	String[] mSelArgs = new String[] {dbDF.format(endDat.getTime())};

	// если база открыта
	Cursor cursor;
	if (MyDB.isOpen()) {
		cursor		= MyDB.query("prh_z z, prh_tl t ", mSelColumns, mSelWhere, mSelArgs
				, "z.[id_klients]", null, null);

		for(int ni=0; ni < cursor.getCount(); ni++){

			cursor.moveToPosition(ni);

			kod 			= cursor.getInt(cursor.getColumnIndexOrThrow("id_klients"));
			summDol			= cursor.getDouble(cursor.getColumnIndexOrThrow("zsum"));

			if (repMap.containsKey(kod))	{
				// нашли запись в Map
				((RecordDolg) repMap.get(kod)).sumDolg	-= summDol;
			} else {
				// A client with only purchases starts with a negative balance. For example,
				// purchases of 300 give -300.
				repMap.put(kod, new RecordDolg(kod, -summDol));
			}
		}	// цикл по всем записям
		cursor.close();
	}

}	// runRepPrh

// [money] IN
private void runRepMoneyI() {
	Integer 		kod;
	Double 			summDol;

	// Money rows where the client is id_klient_i reduce the balance.
	String[] 		mSelColumns 	=
			new String[] {"id_klient_i", "SUM(sum_m) AS sum_money"};

	String mSelWhere =
			"(docdate < ?)";

	String[] mSelArgs = new String[] {dbDF.format(endDat.getTime())};

	// если база открыта
	Cursor cursor;
	if (MyDB.isOpen()) {
		cursor		= MyDB.query("money", mSelColumns, mSelWhere, mSelArgs
				, "id_klient_i", null, null);

		for(int ni=0; ni < cursor.getCount(); ni++){

			cursor.moveToPosition(ni);

			kod 			= cursor.getInt(cursor.getColumnIndexOrThrow("id_klient_i"));
			summDol			= cursor.getDouble(cursor.getColumnIndexOrThrow("sum_money"));

			if (repMap.containsKey(kod))	{
				// нашли запись в Map
				((RecordDolg) repMap.get(kod)).sumDolg	-= summDol;
			} else {
				// No prior sales or purchases: the record starts at the negated payment.
				repMap.put(kod, new RecordDolg(kod, -summDol));
			}
		}	// цикл по всем записям
		cursor.close();
	}

}	// runRepMoneyI

// [money] OUT
private void runRepMoneyP() {
	Integer 		kod;
	Double 			summDol;

	// Money rows where the client is id_klient_p increase the balance; this is the opposite sign
	// to runRepMoneyI.
	String[] 		mSelColumns 	=
			new String[] {"id_klient_p", "SUM(sum_m) AS sum_money"};

	String mSelWhere =
			"(docdate < ?)";

	String[] mSelArgs = new String[] {dbDF.format(endDat.getTime())};

	// если база открыта
	Cursor cursor;
	if (MyDB.isOpen()) {
		cursor		= MyDB.query("money", mSelColumns, mSelWhere, mSelArgs
				, "id_klient_p", null, null);

		for(int ni=0; ni < cursor.getCount(); ni++){

			cursor.moveToPosition(ni);

			kod 			= cursor.getInt(cursor.getColumnIndexOrThrow("id_klient_p"));
			summDol			= cursor.getDouble(cursor.getColumnIndexOrThrow("sum_money"));

			if (repMap.containsKey(kod))	{
				// нашли запись в Map
				((RecordDolg) repMap.get(kod)).sumDolg	+= summDol;
			} else {
				repMap.put(kod, new RecordDolg(kod, summDol));
			}
		}	// цикл по всем записям
		cursor.close();
	}

}	// runRepMoneyP

// клиенты для расшифровки
private void runRepKlients() {
	String 		nameKl;
	Integer 	typeKl;
	Integer 	kod;

	// если база открыта
	Cursor cursor;
	if (MyDB.isOpen()) {
		// Reads the whole klients table and matches rows to repMap by id.
		cursor 		= MyDB.query("klients", null, null
				, null, null, null, null);

		for(int ni=0; ni < cursor.getCount(); ni++){

			cursor.moveToPosition(ni);		// идем по курсору с клиентами
			kod 			= cursor.getInt(cursor.getColumnIndexOrThrow("id"));

			// Clients with no documents or money before endDat are not in repMap and never appear
			// in the report.
			if (repMap.containsKey(kod))	{
				// нашли запись в Map
				typeKl 		= cursor.getInt(cursor.getColumnIndexOrThrow("type_kl"));
				nameKl 		= cursor.getString(cursor.getColumnIndexOrThrow("name"));
				((RecordDolg) repMap.get(kod)).nameKlient	= nameKl;
				((RecordDolg) repMap.get(kod)).group		= typeKl;
			}

		}		// for(int ni=0; ni < cursor.getCount(); ni++)
		cursor.close();
	}

}	// runRepKlients

// формирование отчета
private void runRep() {
	RecordDolg	recDolg;

	// тип отчета
	indGroup	= spinIndGroup.getSelectedItemPosition() + 1;

	// Clearing first keeps a previous run's sums from adding into this one.
	repMap.clear();
	repMapSort.clear();

	// The four sum passes can run in any order. runRepKlients must come last, because it only
	// fills in records that already exist. For example, sales 1000, purchases 300, money in 200
	// and money out 50 give 1000 - 300 - 200 + 50 = 550.
	runRepNkl();
	runRepPrh();
	runRepMoneyI();
	runRepMoneyP();
	runRepKlients();

	// преобразуем в сортированный Map
	// обработка цикла
	Set	st	= repMap.entrySet();
	Iterator	i	= st.iterator();
	// Copies each record into repMapSort under its name-based key.
	while (i.hasNext()) {
		Map.Entry me =(Map.Entry)i.next();
		// The key is NAME[(id)], so two clients with the same name stay separate. Ordering is
		// textual: IVAN[(12)] sorts before IVAN[(5)] because '1' < '5'.
		recDolg		= (RecordDolg)me.getValue();
		// ключ = [имя клиента + доп ключ]
		repMapSort.put(recDolg.nameKlient.toUpperCase() +
				"[(" + recDolg.code.toString() + ")]"
				, new RecordDolg(recDolg));
	}   // while (i.hasNext())

	// Group 1 gets the two-column debit/credit layout; every other group gets the single
	// signed-total layout.
	if (indGroup == 1) {
		runRepHTML_1();
	} else {
		runRepHTML_2();
	}

	// Both maps are emptied once the file is written; the data lives only in dolg.html.
	repMap.clear();
	repMapSort.clear();

}   // runRep

// формирование отчета для печати
// вывод отчета в HTML_1
private void runRepHTML_1() {
	// Writes the report with positive balances in one column and negative balances, shown as
	// positive amounts, in the other.
	RecordDolg	recDolg;
// расчетные по отчету
	Double					sumAll		= (double)0;		// общая сумма задолженности
	Double					sumPlus		= (double)0;		// задолженность + наши
	Double					sumMinus	= (double)0;		// задолженность - НЕ наши

	// Both writers use this path, so each run overwrites the previous report.
	String nameFile = ComMod.getDirReports() + "/dolg.html";

	try (FileWriter wr = new FileWriter(nameFile)) {

		wr.write("<!DOCTYPE html>");
		wr.write("<html>");
		wr.write("<head><meta charset=\"utf-8\"></head>");
		wr.write("<body>");
		wr.write("<table border=\"1\" width=\"95%\" >");
		wr.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
		wr.write(getResources().getStringArray(R.array.arrayIndType)[indGroup - 1] + "<br/>");
		wr.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");
		wr.write("<thead>");
		wr.write("<tr>");
		wr.write("<td>" + getString(R.string.stLabRep37) + "</td>");
		wr.write("<td>" + getString(R.string.stLabRep38) + "</td>");
		wr.write("<td>" + getString(R.string.stLabRep39) + "</td>");
		wr.write("</tr>");
		wr.write("</thead>");

		// обработка цикла
		Set	st	= repMapSort.entrySet();
		Iterator i	= st.iterator();
		while (i.hasNext()) {
			Map.Entry me =(Map.Entry)i.next();
			recDolg		= (RecordDolg)me.getValue();
			// Only an exact 0.0 balance is skipped; any other value, however small, is printed.
			if (recDolg.sumDolg.compareTo((double)0) == 0) {
				continue;				// следующий из цикла
			}
			if (recDolg.group != indGroup){
				continue;				// не для данной группы
			}

			wr.write("<tr align=\"right\">");
			wr.write("<td align=\"left\">" + TextUtils.htmlEncode(recDolg.nameKlient) + "</td>");
			sumAll		= sumAll + recDolg.sumDolg;
			// The sign picks the column. For example, balances of 550 and -120 give sumPlus 550,
			// sumMinus 120 and sumAll 430.
			if (recDolg.sumDolg > 0) {
				sumPlus		= sumPlus + recDolg.sumDolg;
				wr.write("<td width=\"10%\">" + ComMod.fSum.format(recDolg.sumDolg) + "</td>");
				wr.write("<td width=\"10%\"></td>");
			} else {
				// Subtracting a negative balance keeps sumMinus positive, so sumAll always equals
				// sumPlus - sumMinus.
				sumMinus	= sumMinus - recDolg.sumDolg;
				wr.write("<td width=\"10%\"></td>");
				wr.write("<td width=\"10%\">" + ComMod.fSum.format(-recDolg.sumDolg) + "</td>");
			}
			wr.write("</tr>");
		}   // while (i.hasNext())
		wr.write("<tr align=\"right\">");
		// The label cell also carries the net total, next to the two column totals.
		wr.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "  " + ComMod.fSum.format(sumAll) + "</td>");
		wr.write("<td width=\"10%\">" + ComMod.fSum.format(sumPlus) + "</td>");
		wr.write("<td width=\"10%\">" + ComMod.fSum.format(sumMinus) + "</td>");
		wr.write("</tr>");
		wr.write("</table>");
		wr.write("</body>");
		wr.write("</html>");

		wr.flush();
		wr.close();

		// вызываем активность визульного просмотра HTML
		Intent nIntent = new Intent().setClass(this, HtmlRep.class);
		// HtmlRep receives the file path and the title to display for it.
		nIntent.putExtra("repFile", nameFile);
		nIntent.putExtra("repFileUserName", getString(R.string.stLabRep34_1));
		startActivityForResult(nIntent, REQUEST_CODE_HTML);

	} catch (IOException e) {
		// On a write failure the error text is toasted and the viewer is not started.
		Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
	}
}	// runRepHTML_1

// формирование отчета для печати (итоги по группе)
// вывод отчета в HTML_2
private void runRepHTML_2() {
	// Writes the same rows as runRepHTML_1 but with one signed column, so credits appear as
	// negative numbers.
	RecordDolg	recDolg;
// расчетные по отчету
	Double					sumAll		= (double)0;		// общая сумма

	String nameFile = ComMod.getDirReports() + "/dolg.html";

	try (FileWriter wr = new FileWriter(nameFile)) {

		wr.write("<!DOCTYPE html>");
		wr.write("<html>");
		wr.write("<head><meta charset=\"utf-8\"></head>");
		wr.write("<body>");
		wr.write("<table border=\"1\" width=\"95%\" >");
		wr.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
		wr.write(getResources().getStringArray(R.array.arrayIndType)[indGroup - 1] + "<br/>");
		wr.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");
		wr.write("<thead>");
		wr.write("<tr>");
		wr.write("<td>" + getString(R.string.stLabRep37) + "</td>");
		wr.write("<td>" + getString(R.string.stLabRep40) + "</td>");
		wr.write("</tr>");
		wr.write("</thead>");

		// обработка цикла
		Set	st	= repMapSort.entrySet();
		Iterator i	= st.iterator();
		while (i.hasNext()) {
			Map.Entry me =(Map.Entry)i.next();
			recDolg		= (RecordDolg)me.getValue();
			if (recDolg.sumDolg.compareTo((double)0) == 0) {
				continue;				// следующий из цикла
			}
			if (recDolg.group != indGroup){
				continue;				// не для данной группы
			}

			// The total here is the net signed sum; positive and negative balances cancel.
			sumAll			= sumAll + recDolg.sumDolg;
			wr.write("<tr align=\"right\">");
			wr.write("<td align=\"left\">" + TextUtils.htmlEncode(recDolg.nameKlient) + "</td>");
			wr.write("<td width=\"10%\">" + ComMod.fSum.format(recDolg.sumDolg) + "</td>");
			wr.write("</tr>");
		}   // while (i.hasNext())
		wr.write("<tr align=\"right\">");
		wr.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
		wr.write("<td width=\"10%\">" + ComMod.fSum.format(sumAll) + "</td>");
		wr.write("</tr>");
		wr.write("</table>");
		wr.write("</body>");
		wr.write("</html>");

		wr.flush();
		wr.close();

		// вызываем активность визульного просмотра HTML
		Intent nIntent = new Intent().setClass(this, HtmlRep.class);
		nIntent.putExtra("repFile", nameFile);
		nIntent.putExtra("repFileUserName", getString(R.string.stLabRep34_1));
		startActivityForResult(nIntent, REQUEST_CODE_HTML);

	} catch (IOException e) {
		Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
	}
}	// runRepHTML_2

// ------------------------------------------
// процедура при возврате результатов
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only non-OK results reach super; OK results from help or the viewer are ignored.
	if (resultCode != RESULT_OK) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}   // onActivityResult


}	// RepDolg
