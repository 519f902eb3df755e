/*
 * Builds a sales-dynamics report as an HTML file and opens it in HtmlRep. The screen starts with a
 * period taken from the "int_code" preference, a detail level from a spinner, an optional single
 * counterparty and checkboxes that pick the numeric columns. runRep reads the spinner, runs a
 * grouped query over nkl_z joined to nkl_tl into curRep, and then calls runRepHTML to write the
 * table and start the viewer. The picked counterparty comes back through onActivityResult into
 * codeOneKl and nameOneKl, which both the query filter and the report header read.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Отчет по динамике продаж. */
public final class RepSaleDynam extends AppCompatActivity {

	// форматы дат
	// ---------------------------------------------------------------------
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Month groups are labelled as "MMM yyyy", and week groups as a range of two "dd MMM" dates,
	 * both using the default locale's month names.
	 */
	private final SimpleDateFormat svDFM = new SimpleDateFormat("MMM yyyy");
	private final SimpleDateFormat svDFW = new SimpleDateFormat("dd MMM");
	/**
	 * Turns the chosen dates into yyyy-MM-dd strings that are bound as the query's lower and upper
	 * limits on z.docdate. Only the date part is printed, so the time of day in beginDat and
	 * endDat has no effect.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

	// значения параметров формы
	// ---------------------------------------------------------------------
	/** начальная дата периода. */
	private Calendar beginDat = Calendar.getInstance();
	/** конечная дата периода. */
	private Calendar endDat = Calendar.getInstance();
	/** 0 - подробно, 1 - помесячно, 2 - понедельно. */
	private Integer codeDetal = 0;
	/**
	 * 0 means no counterparty is selected and the report covers all of them. Any other value adds
	 * a z.id_klients filter to the query and a header line with nameOneKl.
	 */
	private Long codeOneKl = 0L;
	private String nameOneKl = "";

	// параметры обработки
	// ---------------------------------------------------------------------
	/** Комплекс базовых методов */
	private final ComMod comMod = new ComMod();
	/** Класс для работы с основной БД */
	private DBHelper MyDBHelper;
	/** Курсор для отчета */
	private Cursor curRep;
	/**
	 * Opened as a readable database in onCreate and checked with isOpen before each report query.
	 */
	private SQLiteDatabase MyDB;
	
    // **********************************************************************
    // *************** Управление активностью ****************************
    // **********************************************************************

	final int REQUEST_CODE_HELP = 20;
	/**
	 * Of these request codes, onActivityResult only handles REQUEST_CODE_SEL_KL; results for the
	 * other requests are ignored.
	 */
	final int REQUEST_CODE_HTML = 30;
	final int REQUEST_CODE_SEL_KL = 50;
	final int REQUEST_CODE_REP_OPTIONS = 80;

	// элементы формы
	// ---------------------------------------------------------------------
	private Button butBeginDat;
	/**
	 * runRepHTML reads these checkboxes to pick columns. The header, every data row and the total
	 * row test the same boxes in the same order, so their cells line up.
	 */
	private Button butEndDat;
	private Spinner spinCodeDetal;
	private Button butOneKl;
	private CheckBox cBoxOneKl;
	private CheckBox cBoxKol;
	private CheckBox cBoxZSum;
	private CheckBox cBoxPSum;
	private CheckBox cBoxDelta;

	// -------------------------------------------------------------------
	/** При создании формы */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_sale_dynam);

		// кнопки
		// ----------------------------------------------------
		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		ImageButton butRepOptions = findViewById(R.id.butRepOptions);
		Button butRun = findViewById(R.id.butRun);
		butOneKl = findViewById(R.id.butOneKl);

		// привязка событий к кнопкам
		// ----------------------------------------------------
		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		butRepOptions.setOnClickListener(listRepOptions);
		butRun.setOnClickListener(listRun);
		butOneKl.setOnClickListener(listOneKl);

		// заполняем форму значениями
		// ----------------------------------------------------
		cBoxOneKl = findViewById(R.id.cBoxOneKl);
		cBoxKol = findViewById(R.id.cBoxKol);
		cBoxZSum = findViewById(R.id.cBoxZSum);
		cBoxPSum = findViewById(R.id.cBoxPSum);
		cBoxDelta = findViewById(R.id.cBoxDelta);
		cBoxOneKl.setOnClickListener(listChBoxOneKl);
		
		// The stored period code defaults to 0 when the key is missing. ComMod turns it into the
		// starting begin and end dates, which replace the field defaults.
		SharedPreferences sPref = getSharedPreferences("options", android.content.Context.MODE_PRIVATE);
		Integer code = sPref.getInt("int_code", 0);
		beginDat = ComMod.getBeginDat(code);
		endDat = ComMod.getEndDat(code);
		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));
		// The spinner position is later used directly as codeDetal. The R.array.codeDetal entries
		// must therefore be ordered as daily, monthly, weekly to match the switches in runRep and
		// runRepHTML.
		spinCodeDetal = findViewById(R.id.spinCodeDetal);
		ArrayAdapter<CharSequence> aCodeDetal = ArrayAdapter.createFromResource(this, R.array.codeDetal, android.R.layout.simple_spinner_item);
		aCodeDetal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinCodeDetal.setAdapter(aCodeDetal);

		// делаем доступной локальную БД
		// ----------------------------------------------------
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		// The database stays open for the life of the screen, so each report run reuses this
		// connection.
		MyDB = MyDBHelper.getReadableDatabase();

		// видимость элементов
		// ----------------------------------------------------
		AdView adView = findViewById(R.id.adView);
		// The banner is requested only when ComMod.flagAdMob is set; otherwise it is removed from
		// the layout.
		if (ComMod.flagAdMob) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the counterparty button text each time the screen returns to the foreground,
		// showing either the prompt or the chosen name.
		if (codeOneKl == 0) {
			butOneKl.setText(getString(R.string.stLab44));
		} else {
			butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
		}
	}

	// начальная дата периода
	// -------------------------------------------------------------------
	private void showBeginDD() {
		// The listener changes beginDat in place and updates the button text, so the next runRep
		// uses the new date without any other step.
		DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				beginDat.set(Calendar.YEAR, year);
				beginDat.set(Calendar.MONTH, month);
				beginDat.set(Calendar.DAY_OF_MONTH, day);
				butBeginDat.setText(localDF.format(beginDat.getTime()));
			}
		};
		// The dialog opens on the current beginDat. Calendar.MONTH and the dialog's month are both
		// zero-based, so the value passes through unchanged.
		DatePickerDialog diag = new DatePickerDialog(this, dpd, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
		diag.setTitle(getString(R.string.stLab11));
		diag.show();
	}

	// конечная дата периода
	// -------------------------------------------------------------------
	private void showEndDD() {
		DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				endDat.set(Calendar.YEAR, year);
				endDat.set(Calendar.MONTH, month);
				endDat.set(Calendar.DAY_OF_MONTH, day);
				butEndDat.setText(localDF.format(endDat.getTime()));
			}
		};
		DatePickerDialog diag = new DatePickerDialog(this, dpd, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
		diag.setTitle(getString(R.string.stLab12));
		diag.show();
	}

	// -------------------------------------------------------------------
	// Выбор начальной даты
	// -------------------------------------------------------------------
  	private final View.OnClickListener listBegin = new View.OnClickListener() {
  		public void onClick(View v) {
			showBeginDD();
		}
	};

	// -------------------------------------------------------------------
	// Выбор конечной даты
	// -------------------------------------------------------------------
  	private final View.OnClickListener listEnd = new View.OnClickListener() {
  		public void onClick(View v) {
			showEndDD();
		}
	};

	// -------------------------------------------------------------------
	// Помощь
	// -------------------------------------------------------------------
  	private final View.OnClickListener listHelp = new View.OnClickListener() {
  		public void onClick(View v) {
			Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
			intent.putExtra("codeHelp", 102);
			startActivityForResult(intent, REQUEST_CODE_HELP);
		}
	};

	// -------------------------------------------------------------------
	/** Запуск отчета. */
	// -------------------------------------------------------------------
  	private final View.OnClickListener listRun = new View.OnClickListener() {
  		public void onClick(View v) {
			runRep();
		}
	};

	// -------------------------------------------------------------------
	/** Для отбора одного контрагента. */
	// -------------------------------------------------------------------
  	private final View.OnClickListener listOneKl = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the Klients list with accountType 1 and flagAll false. The chosen code and
			// name come back in onActivityResult under REQUEST_CODE_SEL_KL.
			Intent mIntent = new Intent().setClass(RepSaleDynam.this, Klients.class);
			mIntent.putExtra("accountType", 1);
			mIntent.putExtra("flagAll", false);
			startActivityForResult(mIntent, REQUEST_CODE_SEL_KL);
		}
	};

	// -------------------------------------------------------------------
	// Настройки отчета
	// -------------------------------------------------------------------
  	private final View.OnClickListener listRepOptions = new View.OnClickListener() {
  		public void onClick(View v) {
			Intent intent = new Intent().setClass(getApplicationContext(), PrintOptions.class);
			// Passes codeDoc 10 to the options screen; nothing from its result is read here.
			intent.putExtra("codeDoc", 10);
			startActivityForResult(intent, REQUEST_CODE_REP_OPTIONS);
		}
	};

	// изменили флаг "Выбрать одного клиента"
	// -------------------------------------------------------------------
  	private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
  		public void onClick(View v) {
			// Unchecking hides the button and resets codeOneKl to 0, so the next report is no
			// longer limited to the earlier counterparty even though one was picked.
			if (cBoxOneKl.isChecked()) {
				butOneKl.setVisibility(View.VISIBLE);
				if (codeOneKl == 0) {
					butOneKl.setText(getString(R.string.stLab44));
				} else {
					butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
				}
			} else {
				butOneKl.setVisibility(View.GONE);
				codeOneKl = 0L;
				nameOneKl = "";
			}
		}
	};

	// -------------------------------------------------------------------
	// Главный метод
	// -------------------------------------------------------------------

	private void runRep() {

		// The detail level is read when the report runs, not when the spinner changes, so
		// runRepHTML sees the same value the query was grouped by.
		codeDetal = spinCodeDetal.getSelectedItemPosition();
		if (MyDB.isOpen()) {
			// strftime '%Y%W' gives year plus week number, and '%Y%m' gives year plus month, for
			// example 2024-03-05 gives 202403. The sums give quantity and amounts at zcen and
			// rcen. In a grouped row the bare docdate comes from one row of that group. Week rows
			// therefore use min_docdate and max_docdate to show their range.
			final String[] docColumns = { "t.[_id]", "z.[docdate] AS docdate", "MIN(z.[docdate]) AS min_docdate", "MAX(z.[docdate]) AS max_docdate", "strftime('%Y%W', z.[docdate]) AS w", "strftime('%Y%m', z.[docdate]) AS m", "SUM(t.[kol]) AS kol", "SUM(t.[kol] * t.[zcen]) AS zsum", "SUM(t.[kol] * t.[rcen]) AS rsum" };
			// One group per day, month or week, by the detail level.
			String grpNm = "docdate";
			// codeDetal 0 and any unexpected value keep grouping by docdate, which gives one row
			// per document date.
			switch (codeDetal) {
				case 1:
					grpNm = "m";
					break;
				case 2:
					grpNm = "w";
					break;
			}
			if (codeOneKl == 0) {
				final String[] docWhereArgs = { dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), };
				// Dates are compared as yyyy-MM-dd strings, which sort in date order. The upper
				// bound is inclusive: with an end date of 2024-03-31, documents dated that day are
				// counted.
				curRep = MyDB.query("nkl_z z, nkl_tl t ", docColumns, "(z.[docdate] >= ?)AND(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])", docWhereArgs, grpNm, null, "docdate COLLATE LOCALIZED ASC");
			} else {
				// The bind values follow the placeholder order: counterparty id first, then the
				// begin and end dates.
				final String[] docWhereArgs = { codeOneKl.toString(), dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()), };
				// Rows come back in ascending docdate order. Each row is one day, one month or one
				// week, depending on grpNm.
				curRep = MyDB.query("nkl_z z, nkl_tl t ", docColumns, "(z.[id_klients] = ?)AND(z.[docdate] >= ?)AND(z.[docdate] <= ?)AND(t.[id_z] = z.[id])AND(z.[id] = t.[id_z])", docWhereArgs, grpNm, null, "docdate COLLATE LOCALIZED ASC");
			}
			// runRepHTML reads curRep and the form fields synchronously, so the cursor can be
			// closed right after it returns. An IOException is caught inside runRepHTML, so this
			// close still runs.
			runRepHTML();
			curRep.close();
		} else {
			// When the database is not open, no query runs and no report is produced.
			curRep = null;
		}

	}

	// -------------------------------------------------------------------
	// формирование html кода для отображения отчета
	// -------------------------------------------------------------------

	private void runRepHTML() {

		// The file name is fixed, so each run overwrites the previous report in
		// ComMod.getDirReports().
		String nmFileHTML = ComMod.getDirReports() + "/saledynam.html";
		// Any IOException while writing ends the method without starting HtmlRep.
		try {
			FileWriter mFileHTML;
			mFileHTML = new FileWriter(nmFileHTML);

			mFileHTML.write("<!DOCTYPE html>");
			mFileHTML.write("<html>");
			mFileHTML.write("<head><meta charset=\"utf-8\"></head>");
			mFileHTML.write("<body>");
			mFileHTML.write("<table border=\"1\" width=\"95%\" >");

			mFileHTML.write("<p>" + getString(R.string.stLabRep19_1) + "<br/>");
			if (codeOneKl != 0) {
				// The counterparty name is HTML-escaped before it goes into the page; the other
				// header strings come from resources.
				mFileHTML.write(getString(R.string.stLab27) + ": " + TextUtils.htmlEncode(String.valueOf(nameOneKl)) + "<br/>");
			}
			// This header line names the detail level with the same codes as the grouping switch
			// in runRep.
			switch (codeDetal) {
				case 1: {
					mFileHTML.write(getString(R.string.stLabRep20) + "<br/>");
					break;
				}
				case 2: {
					mFileHTML.write(getString(R.string.stLabRep21) + "<br/>");
					break;
				}
				default:
					mFileHTML.write(getString(R.string.stLabRep22) + "<br/>");
			}
			mFileHTML.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");

			// складываем шапку
			// ----------------------------------------------------
			mFileHTML.write("<thead>");
			mFileHTML.write("<tr>");
			mFileHTML.write("<td>" + getString(R.string.stLabRep23) + "</td>");
			if (cBoxKol.isChecked()) {
				mFileHTML.write("<td>" + getString(R.string.stLabRep13) + "</td>");
			}
			if (cBoxZSum.isChecked()) {
				mFileHTML.write("<td>" + getString(R.string.stLabRep24) + "</td>");
			}
			if (cBoxPSum.isChecked()) {
				mFileHTML.write("<td>" + getString(R.string.stLabRep25) + "</td>");
			}
			if (cBoxDelta.isChecked()) {
				mFileHTML.write("<td>" + getString(R.string.stLabRep26) + "</td>");
			}
			mFileHTML.write("</tr>");
			mFileHTML.write("</thead>");

			// данные отчета 
			// ----------------------------------------------------
			Double tKol = 0D;
			Double tZSum = 0D;
			Double tRSum = 0D;

			// An empty result still writes the header and a total row of zeros.
			for (int i = 0; i < curRep.getCount(); i++) {
				curRep.moveToPosition(i);
				final Calendar docDat = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("docdate")));
				String docDatS;
				switch (codeDetal) {
					case 1: {
						docDatS = svDFM.format(docDat.getTime());
						break;
					}
					case 2: {
						// A week's label runs from its earliest to its latest document date. For
						// example, documents on 4 and 7 March give "04 Mar-07 Mar", not the
						// calendar week's bounds.
						final Calendar docDatB = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("min_docdate")));
						final Calendar docDatE = ComMod.parseDat(curRep.getString(curRep.getColumnIndexOrThrow("max_docdate")));
						docDatS = svDFW.format(docDatB.getTime()) + "-" + svDFW.format(docDatE.getTime());
						break;
					}
					default:
						docDatS = localDF.format(docDat.getTime());
				}
				// Values are read by column alias, so a renamed alias in docColumns would make
				// getColumnIndexOrThrow throw here.
				final Double kol = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
				final Double zSum = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
				final Double rSum = curRep.getDouble(curRep.getColumnIndexOrThrow("rsum"));

				tKol = tKol + kol;
				tRSum = tRSum + rSum;
				tZSum = tZSum + zSum;

				mFileHTML.write("<tr align=\"right\">");
				mFileHTML.write("<td align=\"left\">" + docDatS + "</td>");
				if (cBoxKol.isChecked()) {
					mFileHTML.write("<td width=\"10%\">" + ComMod.fCount.format(kol) + "</td>");
				}
				if (cBoxZSum.isChecked()) {
					mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(zSum) + "</td>");
				}
				if (cBoxPSum.isChecked()) {
					mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(rSum) + "</td>");
				}
				if (cBoxDelta.isChecked()) {
					// The difference column is rsum minus zsum; for example, rsum 1500 and zsum
					// 1200 give 300.
					mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(rSum - zSum) + "</td>");
				}
				mFileHTML.write("</tr>");
			}

			// The total row uses the running sums and the same column checks as the data rows. Its
			// difference is tRSum minus tZSum.
			mFileHTML.write("<tr align=\"right\">");
			mFileHTML.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
			if (cBoxKol.isChecked()) {
				mFileHTML.write("<td width=\"10%\">" + ComMod.fCount.format(tKol) + "</td>");
			}
			if (cBoxZSum.isChecked()) {
				mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(tZSum) + "</td>");
			}
			if (cBoxPSum.isChecked()) {
				mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(tRSum) + "</td>");
			}
			if (cBoxDelta.isChecked()) {
				mFileHTML.write("<td width=\"10%\">" + ComMod.fSum.format(tRSum - tZSum) + "</td>");
			}
			mFileHTML.write("</tr>");

			mFileHTML.write("</table>");
			mFileHTML.write("</body>");
			mFileHTML.write("</html>");

			// The file is flushed and closed before HtmlRep starts, so the viewer reads the
			// complete page.
			mFileHTML.flush();
			mFileHTML.close();

			// запускаем активность
			// ----------------------------------------------------
			Intent intent = new Intent().setClass(this, HtmlRep.class);
			intent.putExtra("repFile", nmFileHTML);
			intent.putExtra("repFileUserName", getString(R.string.stLabRep19));
			startActivityForResult(intent, REQUEST_CODE_HTML);

		} catch (IOException ignored) {
		}

	}

	// -------------------------------------------------------------------
	// Обработка результата
	// -------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled here. Other result codes go to the superclass, and
		// an OK result with another request code does nothing.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case REQUEST_CODE_SEL_KL: {
					// выбрали контрагента
					// ----------------
					codeOneKl = data.getLongExtra("selKlCode", 0);
					nameOneKl = data.getStringExtra("selKlName");
					// The button text is set right away; onResume sets the same text again when
					// the screen returns.
					butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
					break;
				}
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
