/*
 * Builds an HTML report that sums document lines from prh_z and prh_tl joined with goods over a
 * date period, then opens the file in HtmlRep. The report can be limited to one client and to
 * goods whose upper-case name contains the typed text. onCreate wires the controls, loads the
 * period from the "options" preferences and opens a readable database that stays open for the
 * activity's life. The date pickers and the client picker update the shared fields beginDat,
 * endDat, codeOneKl and nameOneKl. runRep sets curRep, runRepHTML reads it, and runRep then closes
 * it, so runRepHTML only works when called from runRep.
 */
package ru.dorvevio.minisklad;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class RepPrhSt extends AppCompatActivity {
  /**
   * localDF formats dates for the buttons and the report header. dbDF turns them into yyyy-MM-dd
   * text for the query arguments, so dates compare as text against z.[docdate], and that order
   * matches calendar order.
   */
  private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.DEFAULT);
  private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

  private CheckBox cBoxOneKl, cBoxKol, cBoxPack, cBoxZSum, cBoxZCenAvg;

  private Button butOneKl, butBeginDat, butEndDat;
  private TextView selName;
  /**
   * Both calendars are replaced in onCreate. The pickers then change them in place.
   */
  private Calendar beginDat = Calendar.getInstance();
  private Calendar endDat = Calendar.getInstance();
  private final ComMod comMod = new ComMod();

  /**
   * Only REQUEST_CODE_SEL_KL gets a result handled in onActivityResult. The other codes just tag
   * the started activities.
   */
  final int REQUEST_CODE_HELP = 20;
  final int REQUEST_CODE_HTML = 30;
  final int REQUEST_CODE_SEL_KL = 50;
  final int REQUEST_CODE_REP_OPTIONS = 80;
  private DBHelper MyDBHelper;
  private SQLiteDatabase MyDB;
  /**
   * Zero means no client is chosen. runRep uses it to pick the unfiltered query and runRepHTML
   * uses it to leave out the client line.
   */
  private Long codeOneKl = 0L;
  private String nameOneKl = "";
  /**
   * Valid only between the query in runRep and the close that follows runRepHTML.
   */
  private Cursor curRep;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rep_prh_st);

    butBeginDat = findViewById(R.id.butBeginDat);
    butEndDat = findViewById(R.id.butEndDat);
    ImageButton butHelp = findViewById(R.id.butHelp);
    cBoxOneKl = findViewById(R.id.cBoxOneKl);
    ImageButton butRepOptions = findViewById(R.id.butRepOptions);
    cBoxKol = findViewById(R.id.cBoxKol);
    cBoxPack = findViewById(R.id.cBoxPack);
    cBoxZSum = findViewById(R.id.cBoxZSum);
    cBoxZCenAvg = findViewById(R.id.cBoxZCenAvg);
    Button butRun = findViewById(R.id.butRun);
    butOneKl = findViewById(R.id.butOneKl);
    selName = findViewById(R.id.editSelName);
    butBeginDat.setOnClickListener(listBegin);
    butEndDat.setOnClickListener(listEnd);
    butHelp.setOnClickListener(listHelp);
    butRepOptions.setOnClickListener(listRepOptions);
    butRun.setOnClickListener(listRun);
    butOneKl.setOnClickListener(listOneKl);
    cBoxOneKl.setOnClickListener(listChBoxOneKl);

    // A missing "int_code" key gives 0, and ComMod turns the stored code into the start and end of
    // the default period.
    SharedPreferences spSettings = getSharedPreferences("options", Context.MODE_PRIVATE);
    Integer intCode = spSettings.getInt("int_code", 0);
    beginDat = ComMod.getBeginDat(intCode);
    endDat = ComMod.getEndDat(intCode);
    butBeginDat.setText(localDF.format(beginDat.getTime()));
    butEndDat.setText(localDF.format(endDat.getTime()));
    MyDBHelper = new DBHelper(this, comMod.getVerDB());
    // runRep checks isOpen before querying this handle.
    MyDB = MyDBHelper.getReadableDatabase();
    AdView mAdView = findViewById(R.id.adView);
    // Without the flag the ad view is removed from layout entirely, rather than left blank.
    if (ComMod.flagAdMob) {
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);
    } else mAdView.setVisibility(View.GONE);
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the client button label when the activity comes back, for example after the client
    // picker closes.
    if (codeOneKl == 0) butOneKl.setText(getString(R.string.stLab43));
    else butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
  }


  private final View.OnClickListener listBegin = new View.OnClickListener() {
    public void onClick(View v) {
      showBeginDD();
    }
  };
  private final View.OnClickListener listEnd = new View.OnClickListener() {
    public void onClick(View v) {
      showEndDD();
    }
  };
  private final View.OnClickListener listHelp = new View.OnClickListener() {
    public void onClick(View v) {
      Intent in = new Intent().setClass(getApplicationContext(), HelpInfo.class);
      in.putExtra("codeHelp", 101);
      startActivityForResult(in, REQUEST_CODE_HELP);
    }
  };
  private final View.OnClickListener listRun = new View.OnClickListener() {
    public void onClick(View v) {
      runRep();
    }
  };
  private final View.OnClickListener listOneKl = new View.OnClickListener() {
    public void onClick(View v) {
      Intent in = new Intent().setClass(RepPrhSt.this, Klients.class);
      // The picker's answer comes back through onActivityResult under REQUEST_CODE_SEL_KL as
      // selKlCode and selKlName.
      in.putExtra("accountType", 1);
      in.putExtra("flagAll", false);
      startActivityForResult(in, REQUEST_CODE_SEL_KL);
    }
  };
  private final View.OnClickListener listRepOptions = new View.OnClickListener() {
    public void onClick(View v) {
      Intent in = new Intent().setClass(getApplicationContext(), PrintOptions.class);
      // Any result from the options screen is ignored here; only a client selection is read back.
      in.putExtra("codeDoc", 10);
      startActivityForResult(in, REQUEST_CODE_REP_OPTIONS);
    }
  };
  private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
    public void onClick(View v) {
      // Checking the box only shows the picker button, and the report stays unfiltered until a
      // client is picked. Unchecking clears the choice so the next run covers all clients.
      if (cBoxOneKl.isChecked()) {
        butOneKl.setVisibility(View.VISIBLE);
        if (codeOneKl == 0) butOneKl.setText(getString(R.string.stLab43));
        else butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
      } else {
        butOneKl.setVisibility(View.GONE);
        codeOneKl = 0L;
        nameOneKl = "";
      }
    }
  };


  private void showBeginDD() {
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
        // DatePicker months are zero-based like Calendar.MONTH, so they are stored as given. The
        // time of day is kept but never reaches the query, which uses only the date text.
        beginDat.set(Calendar.YEAR, year);
        beginDat.set(Calendar.MONTH, monthOfYear);
        beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        butBeginDat.setText(localDF.format(beginDat.getTime()));
      }
    };
    // The dialog opens on the currently chosen begin date.
    DatePickerDialog ad = new DatePickerDialog(this, myCallBack, beginDat.get(Calendar.YEAR),
            beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
    ad.setTitle(getString(R.string.stLab11));
    ad.show();
  }


  private void showEndDD() {
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
        // If the end date is set before the begin date, the date conditions match no rows and the
        // report holds only the totals row with zeros.
        endDat.set(Calendar.YEAR, year);
        endDat.set(Calendar.MONTH, monthOfYear);
        endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        butEndDat.setText(localDF.format(endDat.getTime()));
      }
    };
    DatePickerDialog ad = new DatePickerDialog(this, myCallBack, endDat.get(Calendar.YEAR),
            endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
    ad.setTitle(getString(R.string.stLab12));
    ad.show();
  }


  private void runRep() {
    // With a closed database no query runs, curRep is set to null and no report appears.
    if (MyDB.isOpen()) {
      // runRepHTML reads the aliases name, pack, kol and zsum by name, so renaming them breaks the
      // report with an exception from getColumnIndexOrThrow.
      String[] columns = {
              "t.[_id]",
              "g.[id]",
              "g.[name]",
              "g.[pack]",
              "SUM(t.[kol]) AS kol",
              "SUM(t.[kol] * t.[zcen]) AS zsum"
      };
      // Zero in codeOneKl means no client filter. The period includes both ends: docdate >= begin
      // and <= end, so documents dated on the end day count. Lines are summed per goods row. The
      // name filter is trimmed and upper-cased to match g.[upname], and empty text gives "%%",
      // which matches every goods row.
      if (codeOneKl == 0)
        curRep = MyDB.query("prh_z z, prh_tl t, goods g ",
                columns,
                "(z.[docdate] >= ?)AND(z.[docdate]"
                        + " <= ?)AND(t.[id_z] = z.[id]"
                        + ")AND(z.[id] = t.[id_z]"
                        + ")AND(t.[id_goods] = g.[id]"
                        + ")AND(g.[upname] like ?)",
                new String[]{dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime()),
                        "%" + selName.getText().toString().trim().toUpperCase() + "%"},
                "g.[id], g.[name], g.[pack]",
                null,
                "g.[upname] COLLATE LOCALIZED ASC"
        );
      else
        curRep = MyDB.query("prh_z z, prh_tl t, goods g ",
                columns,
                "(z.[id_klients] = ?)"
                        + "AND(z.[docdate] >= ?)AND(z.[docdate] <= ?)"
                        + "AND(t.[id_z] = z.[id])"
                        + "AND(z.[id] = t.[id_z])"
                        + "AND(t.[id_goods] = g.[id])"
                        + "AND(g.[upname] like ?)",
                new String[]{this.codeOneKl.toString(),
                        dbDF.format(beginDat.getTime()),
                        dbDF.format(endDat.getTime()),
                        "%" + selName.getText().toString().trim().toUpperCase() + "%"},
                "g.[id], g.[name], g.[pack]",
                null,
                "g.[upname] COLLATE LOCALIZED ASC"
        );
      // The cursor must still be open while the HTML is written, so closing comes only after this
      // call.
      runRepHTML();
      curRep.close();
    } else curRep = null;
  }


  private void runRepHTML() {
    // The same file name is used on every run, so each report overwrites the last one.
    String fileName = ComMod.getDirReports() + "/prhst.html";
    try {
      FileWriter sw = new FileWriter(fileName);
      sw.write("<!DOCTYPE html>");
      sw.write("<html>");
      sw.write("<head><meta charset=\"utf-8\"></head>");
      sw.write("<body>");
      sw.write("<table border=\"1\" width=\"95%\" >");
      //Шапка таблицы
      sw.write("<p>" + getString(R.string.stLabRep51_1) + "<br/>");
      // The client line appears only when a client was picked, matching the filtered query.
      if (codeOneKl != 0)
        sw.write(getString(R.string.stLab26) + ": " + nameOneKl + "<br/>");
      sw.write(getString(R.string.stLabRep02)//с
              + " " + localDF.format(beginDat.getTime()) + " "
              + getString(R.string.stLabRep03)//по
              + " " + localDF.format(endDat.getTime()) + "</p>");
      sw.write("<thead>");
      sw.write("<tr>");
      sw.write("<td>" + getString(R.string.stLabRep28) + "</td>");//Наименование
      // The same four checkboxes, in the same order, decide the header cells, each row's cells and
      // the totals cells, so the columns stay aligned.
      if (cBoxKol.isChecked()) sw.write("<td>" + getString(R.string.stLabRep13) + "</td>");//Кол-во
      if (cBoxPack.isChecked()) sw.write("<td>" + getString(R.string.stLabRep14) + "</td>");//По коробе
      if (cBoxZCenAvg.isChecked()) sw.write("<td>" + getString(R.string.stLabRep171) + "</td>");//Цена
      if (cBoxZSum.isChecked()) sw.write("<td>" + getString(R.string.stLabRep24) + "</td>");//Сумма
      sw.write("</tr>");
      sw.write("</thead>");
      // The three totals start at zero and grow once per cursor row.
      Double zCenAvgDb, kolvoDb, sumDb, packDb,
              kolvoAllDb = 0.0, packAllDb = 0.0, sumAllDb = 0.0;
      for (int i = 0; i < curRep.getCount(); i++) {
        curRep.moveToPosition(i);
        String nameDb = curRep.getString(curRep.getColumnIndexOrThrow("name"));
        kolvoDb = curRep.getDouble(curRep.getColumnIndexOrThrow("kol"));
        packDb = curRep.getDouble(curRep.getColumnIndexOrThrow("pack"));
        sumDb = curRep.getDouble(curRep.getColumnIndexOrThrow("zsum"));
        // The average price is the sum divided by the quantity, for example zsum 250 over kol 10
        // gives 25. A zero quantity gives 0 instead of an infinite or NaN value.
        if (kolvoDb.compareTo(0.) != 0) zCenAvgDb = sumDb / kolvoDb;
        else zCenAvgDb = 0.;
        // A pack of zero is treated as 1, so the package count equals the quantity. For example,
        // kol 24 with pack 12 gives 2, while kol 24 with pack 0 gives 24.
        if (packDb.equals(0.)) packDb = 1.;
        kolvoAllDb += kolvoDb;
        // The package total adds each row's own package count, so rows with different pack sizes
        // are summed correctly.
        packAllDb += kolvoDb / packDb;
        sumAllDb += sumDb;
        sw.write("<tr align=\"right\">");
        sw.write("<td align=\"left\">" + nameDb + "</td>");
        if (cBoxKol.isChecked()) sw.write("<td width=\"10%\">"
                + ComMod.fCount.format(kolvoDb) + "</td>");
        if (cBoxPack.isChecked()) sw.write("<td width=\"10%\">"
                + ComMod.fCount.format(kolvoDb / packDb) + "</td>");
        if (cBoxZCenAvg.isChecked()) sw.write("<td width=\"10%\">"
                + ComMod.fCen.format(zCenAvgDb) + "</td>");
        if (cBoxZSum.isChecked()) sw.write("<td width=\"10%\">"
                + ComMod.fSum.format(sumDb) + "</td>");
        sw.write("</tr>");
      }
      sw.write("<tr align=\"right\">");
      sw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
      if (cBoxKol.isChecked()) sw.write("<td width=\"10%\">"
              + ComMod.fCount.format(kolvoAllDb) + "</td>");
      if (cBoxPack.isChecked()) sw.write("<td width=\"10%\">"
              + ComMod.fCount.format(packAllDb) + "</td>");
      // No total average price is written, but the empty cell keeps the totals row aligned with
      // the header.
      if (cBoxZCenAvg.isChecked()) sw.write("<td width=\"10%\"></td>");
      if (cBoxZSum.isChecked()) sw.write("<td width=\"10%\">"
              + ComMod.fSum.format(sumAllDb) + "</td>");
      sw.write("</tr>");
      sw.write("</table>");
      sw.write("</body>");
      sw.write("</html>");
      sw.flush();
      sw.close();
      // The viewer starts only after the file is written and closed. An IOException lands in the
      // empty catch, so neither the viewer nor an error message appears.
      Intent in = new Intent().setClass(this, HtmlRep.class);
      in.putExtra("repFile", fileName);
      in.putExtra("repFileUserName", getString(R.string.stLabRep51));
      startActivityForResult(in, REQUEST_CODE_HTML);
    } catch (IOException e) {
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results are handled, so a cancelled client pick keeps the previous choice.
    // Successful results with other request codes are ignored, and only non-OK results reach the
    // superclass.
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUEST_CODE_SEL_KL) {
        // A missing code gives 0, which runRep treats as no client filter.
        this.codeOneKl = data.getLongExtra("selKlCode", 0);
        this.nameOneKl = data.getStringExtra("selKlName");
        butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
      }
    } else super.onActivityResult(requestCode, resultCode, data);
  }


}
