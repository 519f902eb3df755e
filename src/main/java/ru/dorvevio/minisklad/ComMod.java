/*
 * Keeps app-wide settings and helpers in static fields: storage paths, display formats for
 * quantities, prices and sums, the demo-period and ad checks, number and date parsing, and report
 * period bounds. The instance getters and setters read and write those static fields, so a change
 * made through any instance is seen by all callers. indDB picks the backup directories, and orgID
 * together with initDat decides testYandexAd. getBeginDat and getEndDat take the same mode to give
 * the two ends of a year, week or month period.
 */
package ru.dorvevio.minisklad;

import android.content.SharedPreferences;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final public class ComMod {

	/**
	 * Set to the moment the class loads unless reassigned; getDeltaDemo counts elapsed days from
	 * this value.
	 */
	public static Calendar initDat = Calendar.getInstance(); // дата начала отсчета демо периода
	public static final String localDirDB = "data/data/ru.dorvevio.minisklad/databases";
    private static final String localDir = "data/data/ru.dorvevio.minisklad/files";
	private static final String localDirReports = "data/data/ru.dorvevio.minisklad/files/reports";
	private static final String localBackUpDB = "data/data/ru.dorvevio.minisklad/files/backupdb";
	private static final String cloudBackUpDB = "data/data/ru.dorvevio.minisklad/files/clouddb";
	public static final String optionsName = "options";
	private static final int verDB = 12; //версия базы
	public static SharedPreferences setOptions;
	public static final String YANDEX_BLOCK_ID_1 = "R-M-XXXXXX-1";
	public static final String YANDEX_BLOCK_ID_2 = "R-M-XXXXXX-2";
	public static final String YANDEX_BLOCK_ID_3 = "R-M-XXXXXX-3";
	public static final String YANDEX_BLOCK_ID_4 = "R-M-XXXXXX-4";

	public static final Integer demoDayCount = 28; // кол-во дней ознакомления
	public static Boolean flagAdMob = false;
	private static String orgID = "";
	/**
	 * Values 2 to 25 give numbered backup directories; any other value uses the base directory.
	 */
	private static Integer indDB = 1;
	public static DecimalFormat fCount = new DecimalFormat("##,##0.###"); // формат кол-ва
	public static DecimalFormat fCen = new DecimalFormat("####0.00"); // формат цен
	public static DecimalFormat fSum = new DecimalFormat("##,##0.00"); // формат сумм
	public static DecimalFormat fInput = new DecimalFormat("####0.##"); // формат чисел для вывода на EditText
	public static boolean flagCountControl = false; // признак запрета продажи больше наличия на складе
	public static boolean flagVAN = false;
	public static Integer maxSaleProc = 100;

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		ComMod.orgID = orgID;
	}

	public Integer getIndDB() {
		return indDB;
	}

	public String getStrIndDB() {
		return indDB.toString();
	}

	public void setIndDB(Integer indDB) {
		ComMod.indDB = indDB;
	}

	public static Long getDeltaDemo()
	{
		// Integer division drops partial days, so 36 hours gives 1. The result is negative if
		// initDat lies in the future, which is why testYandexAd uses Math.abs.
		return (Calendar.getInstance().getTimeInMillis()-ComMod.initDat.getTimeInMillis())/(1000*60*60*24);
	}

	/**
	 * Creates the files directory and then its reports subdirectory when they are missing;
	 * getDirReports calls this before returning the path.
	 */
	private static void testDir() {

		File dir = new File(localDir);
		if(!dir.exists()) {
			dir.mkdirs();
		}

		dir = new File(localDirReports);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}

	public int getVerDB(){
		return verDB;
	}

	public static String getDirBackUpDB(){
		String dirPath;
        // For example, indDB 3 gives ".../backupdb-3", while 1 or 26 gives ".../backupdb". The
        // directory is created on every call if it is missing.
        if (indDB.compareTo(2)>=0 && indDB.compareTo(25)<=0){
            dirPath = localBackUpDB + "-" + indDB.toString();
        }
        else
        {
		    dirPath = localBackUpDB;
        }
		File dir = new File(dirPath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dirPath;
	}

	public static String getDirBackUpCloudDB(){
		String dirPath;
        // Uses the same indDB range rule as getDirBackUpDB, applied to the cloud backup directory.
        if (indDB.compareTo(2)>=0 && indDB.compareTo(25)<=0){
            dirPath = cloudBackUpDB + "-" + indDB.toString();
        }
        else
        {
            dirPath = cloudBackUpDB;
        }
		File dir = new File(dirPath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dirPath;
	}

	public static String getDirReports(){
		testDir();
		return localDirReports;
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds, with hours taken modulo
	 * 24. For example, 3723004 gives " 1 ч.  2 мин.  3.004 сек.".
	 */
	public String timeInt(long milis) {
		long millis = milis % 1000L;
		milis  /= 1000L;

		long seconds = milis % 60L;
		milis /= 60L;

		long minutes = milis % 60L;
		milis /= 60L;

		long hours = milis % 24L;
		milis /= 24L;

		long days = milis;

		return String.format("%2d ч. %2d мин. %2d.%03d сек.", hours, minutes, seconds, millis);
	}

	public static Double parseD(String a, Double d)
	{
        // The default-locale number format decides the decimal and grouping separators, and parse
        // reads only a leading numeric prefix, so "12abc" gives 12.
        NumberFormat nf = DecimalFormat.getNumberInstance();

		try {
			Number n = nf.parse(a);
			return n.doubleValue();
		} catch (Exception e) {
			// Any failure, including empty or null input, returns the caller's fallback d.
			return d;
		}
	}

	/**
	 * Shows a as whole packs of size b plus a remainder: a=25, b=12 gives "2 / 1", and a=24 gives
	 * "2". A zero b is treated as 1.
	 */
	public static String strMip(Double a, Double b)
	{
		String res;

		if (b == 0) b = 1d;

		// A negative a gives a remainder that is not positive, so it takes the plain division
		// branch, e.g. -25/12 prints "-2.083".
		if (a%b>0) {
			res = fCount.format ((a-a%b)/b) + " / " + fCount.format(a % b);
		}
		else
		{
			res = fCount.format(a/b);
		}

		return res;
	}

	public static Calendar parseDat(String a)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


		Calendar cl = Calendar.getInstance();
		try {
			// On success, the time of day is reset to midnight of the parsed day.
			cl.setTime(sdf.parse(a));
		} catch (ParseException e) {
			// при ошибке разбора остается текущая дата
		}

		return cl;


	}

	public Boolean testYandexAd() {
		// Returns true only when no orgID is set, at least demoDayCount days have passed, and the
		// default language is ru, be, uk or kk.
		if (this.getOrgID().equalsIgnoreCase("")
			&& Math.abs(ComMod.getDeltaDemo())>=ComMod.demoDayCount
				&& (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")
					|| Locale.getDefault().getLanguage().equalsIgnoreCase("be")
					|| Locale.getDefault().getLanguage().equalsIgnoreCase("uk")
					|| Locale.getDefault().getLanguage().equalsIgnoreCase("kk")))

		{
		    return true;
        } else {
            return false;
        }
	}

    /**
     * Mode 1 gives the first of the current month, mode 2 the locale's first day of the week, and
     * any other value January 1 of the current year, all at midnight.
     */
    public static Calendar getBeginDat(Integer ModeMonth)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        switch (ModeMonth) {
			default:
				// +/-12 мес
				calendar.set(Calendar.MONTH,Calendar.JANUARY);
                // In January the start moves back one more year, so the range still covers the
                // previous year.
                if (Calendar.getInstance().get(Calendar.MONTH)==Calendar.JANUARY) {
                    calendar.add(Calendar.MONTH, -12);
                }
				break;
			case 2:
				// +/-1 нед
				calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
				break;
			case 1:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    break;
		    }
		return calendar;
	}

	public static Calendar getEndDat(Integer ModeMonth)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
		switch (ModeMonth) {
			default:
				// +/-12 мес
                calendar.set(Calendar.MONTH,Calendar.JANUARY);
				// Gives January 1 of the next year, whatever the current month.
				calendar.add(Calendar.MONTH, 12);
				break;
			case 2:
				// +/-1 нед
				calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                // The end is exactly seven days after the week start from the same alignment as
                // getBeginDat.
                calendar.add(Calendar.DAY_OF_MONTH,7);
				break;
			case 1:
				calendar.add(Calendar.MONTH, 1);
				break;
		}
		return calendar;
	}

}
