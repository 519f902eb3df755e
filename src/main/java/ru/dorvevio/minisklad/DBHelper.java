/*
 * Manages the app's SQLite warehouse database. It builds the database from a bundled SQL script on
 * first open and brings older schemas forward when the version rises. It also answers two lookups:
 * the stock left of a product at one purchase price, and a product's name. SQLiteOpenHelper runs
 * onCreate for a new file, or onUpgrade when the stored version is lower than the one given to the
 * constructor. The table and column name constants feed the SQL built in onUpgrade and the queries
 * in ostKol and nameGood. The stock views compute, per product, store and purchase price, the
 * quantity received minus the quantity sold.
 */
package ru.dorvevio.minisklad;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DBHelper extends SQLiteOpenHelper {
	/**
	 * Kept so onCreate can open the raw SQL script from the app resources.
	 */
	private Context localContext;

    public static final String DB_MAIN_NAME = "sb-sklad-";
    /**
     * Not final: the constructor reads whatever value it holds at that moment as the file name, so
     * assigning it before construction selects a different database file.
     */
    public static String DB_NAME = "sb-sklad.sdb";
    public static final String DB_NAME_1 = "sb-sklad.sdb";

    // Имена таблиц БД
    public final String KLIENTS_TAB = "klients";
    public final String GOODS_TAB = "goods";
    public final String PRH_Z_TAB = "prh_z";
    public final String PRH_TL_TAB = "prh_tl";
    public final String NKL_Z_TAB = "nkl_z";
    public final String NKL_TL_TAB = "nkl_tl";
    public final String INVOICE_Z_TAB = "invoice_z";
    public final String INVOICE_TL_TAB = "invoice_tl";
    public final String MONEY_TAB = "money";
    public final String PHOTO_TAB = "photo";
    public final String BANK_TAB = "bank";

    // Имена представлений
    public final String OST_VIEW = "ost";
    public final String REST_VIEW = "rest";
    public final String REST_WITH_ZERO_VIEW = "rest_with_zero";
    public final String REST_VIEW_TEMP = "rest_temp";
    public final String REST_WITH_ZERO_VIEW_TEMP = "rest_with_zero_temp";
    public final String KLIENTS_VIEW = "klients_plus";

    // Различные идентификаторы для представлений или таблиц
    public final String COL_ID = "id";
    public final String COL_DOCDATE = "docdate";
    public final String COL_ID_KLIENTS = "id_klients";
    public final String COL_NAME_KLIENTS = "name_klients";
    public final String COL_ID_STORES = "id_stores";
    public final String COL_ID_GOODS = "id_goods";
    public final String COL_ID_Z = "id_z";
    public final String COL_KOL = "kol";
    public final String COL_PACK = "pack";
    public final String COL_CODE = "code";
    public final String COL_BARCODE = "barcode";
    public final String COL_PCEN = "pcen";
    public final String COL_NDS = "nds";    // 12 версия программы
    public final String COL_PSUM = "psum";
    public final String COL_ZCEN = "zcen";
    public final String COL_ZSUM = "zsum";  // Закупочная сумма
    public final String COL_RCEN = "rcen";
    public final String COL_RSUM = "rsum";  // Розничная сумма
    public final String COL_FLAGDEL = "flag_del";
    public final String COL_NAME = "name";
    public final String COL_UPNAME = "upname";
    public final String COL_PRIM = "prim";
    public final String COL_OST_KOL = "ost_kol";
    public final String COL_FC = "first_char";
    public final String COL_TYPE_KL = "type_kl";  // 2 версия программы
    public final String COL_ID_KLIENT_I = "id_klient_i";
    public final String COL_ID_KLIENT_P = "id_klient_p";
    public final String COL_SUM_M = "sum_m";
    public final String COL_URI = "uri_photo";   // 7 версия программы (добавление фоток)

    // Реквизиты организации и банка
    public final String COL_BNAME = "bname";
    public final String COL_KS = "ks";
    public final String COL_RS = "rs";
    public final String COL_BIK = "bik";
    public final String COL_INN = "inn";
    public final String COL_KPP = "kpp";
    public final String COL_ADRES = "adres";
    public final String COL_TEL = "tel";
    public final String COL_OKPO = "okpo";
    public final String COL_OGRN = "ogrn";
    public final String COL_OKPD = "okpd";
    public final String COL_DIR = "dir";
    public final String COL_GBUH = "gbuh";
    public final String COL_TYPE = "type_account";

    // Конструктор
	public DBHelper(Context context, int version) {

        // The version passed here decides which callback runs on first open: a new file gets
        // onCreate, and an existing file stored at a lower version gets onUpgrade with both
        // numbers.
        super(context, DB_NAME, null, version);
        this.localContext = context;
	}

    @Override
	public void onCreate(SQLiteDatabase db) {
        // A brand-new database gets only what this script holds; none of the onUpgrade statements
        // run for it.
        InputStream source = localContext.getResources()
                .openRawResource(R.raw.new_db);
        String script="";
        try {
            script = this.convertStreamToString(source);
            // Every control character, newlines and tabs included, becomes a space, so each
            // statement is one flat line of text before the split below.
            script = script.replaceAll("[\\x00-\\x1F]", " "); //чистка кода от символов "не печатные"
            source.close();
            Log.i("SQL",script);
        } catch (IOException e1) {
            // On a read failure the script becomes empty, so the loop below executes nothing and
            // the new file is left without tables.
            script = "";
        }

        // Each semicolon ends a statement, so the script must not hold semicolons inside string
        // literals or trigger bodies, which would be cut apart here.
        String[] stSql = script.split(";");
        for (String item:stSql) {
            Log.i("SQL",item);
            // Pieces that are blank after trimming, such as the text after the last semicolon, are
            // skipped.
            if (! item.trim().equalsIgnoreCase("")) {
                db.execSQL(item);
            }
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This block runs only for databases of version 1. Every later statement must be safe
        // to repeat, which is why they use IF NOT EXISTS or DROP followed by CREATE.
        if (oldVersion == 1) {
            // Existing client rows take the default 1 for the new type_kl column.
            db.execSQL("ALTER TABLE [" + KLIENTS_TAB + "] " +
                    "ADD [" + COL_TYPE_KL + "] NUMERIC " +
                    "DEFAULT 1 ;");
            // Each money row links two clients, one in id_klient_i and one in id_klient_p, with an
            // amount; klients_plus sums these per side.
            db.execSQL("CREATE TABLE [" + MONEY_TAB + "] (" +
                    " [_id] INTEGER," +
                    " [id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    " [doc_link] INTEGER DEFAULT 0," +
                    " [" + COL_DOCDATE + "] TEXT," +
                    " [" + COL_ID_KLIENT_I + "] INTEGER CONSTRAINT [fk_001] REFERENCES [klients]([" + COL_ID + "]) ON UPDATE CASCADE," +
                    " [" + COL_ID_KLIENT_P + "] INTEGER CONSTRAINT [fk_002] REFERENCES [klients]([" + COL_ID + "]) ON UPDATE CASCADE," +
                    " [" + COL_SUM_M + "] NUMERIC," +
                    " [" + COL_PRIM + "] TEXT" +
                    ") ;");
        }
		// Adds per-client totals. m1_sum and m2_sum add money amounts where the client is on the i
		// or p side. nkl_sum adds kol times rcen over the client's nkl lines, and prh_sum adds kol
		// times zcen over its prh lines. A side with no rows gives NULL, not 0. With IF NOT EXISTS
		// and no DROP before it, an existing view keeps its old definition.
		db.execSQL("CREATE VIEW IF NOT EXISTS " + KLIENTS_VIEW + " AS " +
                "SELECT [k].*, " +
                "(SELECT SUM ([m1].[" + COL_SUM_M + "]) FROM [" + MONEY_TAB + "] [m1] WHERE [m1].[" + COL_ID_KLIENT_I + "] = [k].[" + COL_ID + "]) AS [m1_sum], " +
                "(SELECT SUM ([m2].[" + COL_SUM_M + "]) FROM [" + MONEY_TAB + "] [m2] WHERE [m2].[" + COL_ID_KLIENT_P + "] = [k].[" + COL_ID + "]) AS [m2_sum], " +
                "(SELECT SUM ([t1].[" + COL_KOL + "] * [t1].[" + COL_RCEN + "]) FROM [" + NKL_Z_TAB + "] [z1], [" + NKL_TL_TAB + "] [t1] WHERE ([z1].[" + COL_ID_KLIENTS + "] = [k].[" + COL_ID + "]) AND ([z1].[" + COL_ID + "] = [t1].[" + COL_ID_Z + "])) AS [nkl_sum], " +
                "(SELECT SUM ([t2].[" + COL_KOL + "] * [t2].[" + COL_ZCEN + "]) FROM [" + PRH_Z_TAB + "] [z2], [" + PRH_TL_TAB + "] [t2] WHERE ([z2].[" + COL_ID_KLIENTS + "] = [k].[" + COL_ID + "]) AND ([z2].[" + COL_ID + "] = [t2].[" + COL_ID_Z + "])) AS [prh_sum] " +
                "FROM [" + KLIENTS_TAB + "] [k] ;");

        // Dropping first makes the CREATE below always install the current text, so editing this
        // view here reaches existing databases on their next upgrade.
        db.execSQL("DROP VIEW IF EXISTS [" + REST_VIEW + "] ;");  // Первый вариант
        // ost_kol is received minus sold, with coalesce turning a missing nkl_itog match into 0
        // sold. The filter drops rows whose remainder rounds to zero at three decimals. _id packs
        // the goods rowid and the price: rowid 5 and zcen 12.5 give 5000000000 + 12500 =
        // 5000012500.
        db.execSQL("CREATE VIEW IF NOT EXISTS [" + REST_VIEW + "] AS " +  // Первый вариант
                "SELECT prh_itog.[id_goods], prh_itog.[id_stores], prh_itog.[zcen], " +
                "(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol, " +
                "goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], " +
                "goods.[pcen], goods.[prim], (1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id " +
                "FROM prh_itog, goods " +
                "LEFT OUTER JOIN nkl_itog ON (prh_itog.[id_goods] = nkl_itog.[id_goods])AND(prh_itog.[id_stores] = nkl_itog.[id_stores])AND(prh_itog.[zcen] = nkl_itog.[zcen]) " +
                "WHERE (ABS([ost_kol]) > 0.0005)AND(prh_itog.[id_goods] = goods.[id]) ;");

        db.execSQL("DROP VIEW IF EXISTS [" + REST_WITH_ZERO_VIEW + "] ;");  // Второй вариант (с нулевыми товарами)
        // Same as rest but without the remainder filter, so fully sold product and price pairs
        // still appear with ost_kol 0.
        db.execSQL("CREATE VIEW IF NOT EXISTS [" + REST_WITH_ZERO_VIEW + "] AS " +  // Второй вариант (с нулевыми товарами)
                "SELECT prh_itog.[id_goods], prh_itog.[id_stores], prh_itog.[zcen], " +
                "(prh_itog.[prh_kol] - coalesce(nkl_itog.[nkl_kol],0)) AS ost_kol, " +
                "goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], " +
                "goods.[pcen], goods.[prim], (1000000000 * goods.[_rowid_] + prh_itog.[zcen] * 1000) as _id " +
                "FROM prh_itog, goods " +
                "LEFT OUTER JOIN nkl_itog ON (prh_itog.[id_goods] = nkl_itog.[id_goods])AND(prh_itog.[id_stores] = nkl_itog.[id_stores])AND(prh_itog.[zcen] = nkl_itog.[zcen]) " +
                "WHERE (prh_itog.[id_goods] = goods.[id]) ;");

            // Only databases stored below version 7 get the photo table; IF NOT EXISTS also covers
            // one that already holds it.
            if (oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS [photo] ( " +
                        "[_id] INTEGER, " +
                        "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "[id_goods] INTEGER DEFAULT 0, " +
                        "[uri_photo] TEXT " +
                    ") ; ");
        }

            // Has the columns the views read from nkl_itog; rest_temp and rest_with_zero_temp read
            // from this table and prh_itog_temp instead, and both start empty here.
            db.execSQL("CREATE TABLE IF NOT EXISTS [nkl_itog_temp] ( " +
                        "[_id] INT, " +
                        "[id_goods] INT, " +
                        "[zcen] NUM, " +
                        "[id_stores] INT, " +
                        "[nkl_kol] NUM " +
                ") ;");

            db.execSQL("CREATE TABLE IF NOT EXISTS [prh_itog_temp] ( " +
                        "[_id] INT, " +
                        "[id_goods] INT, " +
                        "[zcen] NUM, " +
                        "[id_stores] INT," +
                        "\t[prh_kol] NUM " +
                ") ;");

            db.execSQL("DROP VIEW IF EXISTS [" + REST_VIEW_TEMP + "] ;");  // Первый вариант
            // Mirror of rest over the _temp tables, with the same remainder filter and _id
            // formula.
            db.execSQL("CREATE VIEW IF NOT EXISTS [" + REST_VIEW_TEMP + "] AS " +  // Первый вариант
                        "SELECT prh_itog_temp.[id_goods], prh_itog_temp.[id_stores], prh_itog_temp.[zcen], " +
                    "(prh_itog_temp.[prh_kol] - coalesce(nkl_itog_temp.[nkl_kol],0)) AS ost_kol, " +
                    "goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], " +
                    "goods.[pcen], goods.[prim], (1000000000 * goods.[_rowid_] + prh_itog_temp.[zcen] * 1000) as _id " +
                    "FROM prh_itog_temp, goods " +
                    "LEFT OUTER JOIN nkl_itog_temp ON (prh_itog_temp.[id_goods] = nkl_itog_temp.[id_goods])AND(prh_itog_temp.[id_stores] = nkl_itog_temp.[id_stores])AND(prh_itog_temp.[zcen] = nkl_itog_temp.[zcen]) " +
                    "WHERE (ABS([ost_kol]) > 0.0005)AND(prh_itog_temp.[id_goods] = goods.[id]) ;");

            db.execSQL("DROP VIEW IF EXISTS [" + REST_WITH_ZERO_VIEW_TEMP + "] ;");  // Второй вариант (с нулевыми товарами)
            // Mirror of rest_with_zero over the _temp tables, keeping zero remainders.
            db.execSQL("CREATE VIEW IF NOT EXISTS [" + REST_WITH_ZERO_VIEW_TEMP + "] AS " +  // Второй вариант (с нулевыми товарами)
                        "SELECT prh_itog_temp.[id_goods], prh_itog_temp.[id_stores], prh_itog_temp.[zcen], " +
                    "(prh_itog_temp.[prh_kol] - coalesce(nkl_itog_temp.[nkl_kol],0)) AS ost_kol, " +
                    "goods.[name], goods.[upname], goods.[pack], goods.[barcode], goods.[code], " +
                    "goods.[pcen], goods.[prim], (1000000000 * goods.[_rowid_] + prh_itog_temp.[zcen] * 1000) as _id " +
                    "FROM prh_itog_temp, goods " +
                    "LEFT OUTER JOIN nkl_itog_temp ON (prh_itog_temp.[id_goods] = nkl_itog_temp.[id_goods])AND(prh_itog_temp.[id_stores] = nkl_itog_temp.[id_stores])AND(prh_itog_temp.[zcen] = nkl_itog_temp.[zcen]) " +
                    "WHERE (prh_itog_temp.[id_goods] = goods.[id]) ;");

            // Indexes the line tables on id_z, the column the klients_plus subqueries join headers
            // on.
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_nkl_tl_id_z ON nkl_tl (id_z) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_prh_tl_id_z ON prh_tl (id_z) ;");

            // Header tables are indexed on date and note for lookups by those fields.
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_nkl_z_docdate ON nkl_z (docdate) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_nkl_z_prim ON nkl_z (prim) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_prh_z_docdate ON prh_z (docdate) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_prh_z_prim ON prh_z (prim) ;");

            // upname and barcode get indexes for product searches by those columns.
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_goods_upname ON goods (upname) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_goods_barcode ON goods (barcode) ;");

            // Each requisite column carries a DEFAULT, so an insert that sets only some of them
            // still fills the rest. The id has no AUTOINCREMENT, so it acts as an alias of the
            // rowid.
            db.execSQL("CREATE TABLE IF NOT EXISTS [" + BANK_TAB + "]( " +
                        "[_id] INTEGER, " +
                        "[id] INTEGER PRIMARY KEY NOT NULL, " +
                        "[name] TEXT DEFAULT \"\", " +
                        " [bname] TEXT DEFAULT \"\", " +
                        " [rs] TEXT DEFAULT \"\", " +
                        " [ks] TEXT DEFAULT \"\", " +
                        " [bik] TEXT DEFAULT \"\", " +
                        " [inn] TEXT DEFAULT \"\", " +
                        " [kpp] TEXT DEFAULT \"\", " +
                        " [adres] TEXT DEFAULT \"\", " +
                        " [tel] TEXT DEFAULT \"\", " +
                        " [okpo] TEXT DEFAULT \"\", " +
                        " [ogrn] TEXT DEFAULT \"\", " +
                        " [okpd] TEXT DEFAULT \"\", " +
                        " [dir] TEXT DEFAULT \"\", " +
                        " [gbuh] TEXT DEFAULT \"\" " +
                    " ); ");

            // Invoice header with date, client and store; lines in invoice_tl point to it through
            // id_z.
            db.execSQL("CREATE TABLE IF NOT EXISTS [" + INVOICE_Z_TAB + "] ( " +
                    "[_id] INTEGER, " +
                    "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "[" + COL_DOCDATE + "] TEXT, " +
                    "[" + COL_ID_KLIENTS + "] INTEGER CONSTRAINT [fk_001] REFERENCES [klients]([id]) ON UPDATE CASCADE, " +
                    "[" + COL_ID_STORES + "] INTEGER CONSTRAINT [fk_002] REFERENCES [stores]([id]) ON UPDATE CASCADE, " +
                    "[" + COL_PRIM + "] TEXT); ");

            // ON DELETE CASCADE on id_z removes an invoice's lines together with its header, but
            // SQLite applies this only while foreign keys are enabled on the connection.
            db.execSQL("CREATE TABLE IF NOT EXISTS [" + INVOICE_TL_TAB + "] ( " +
                    "[_id] INTEGER, " +
                    "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "[" + COL_ID_Z + "] INTEGER CONSTRAINT [fk_001] REFERENCES [" + INVOICE_Z_TAB + "]([id]) ON DELETE CASCADE ON UPDATE CASCADE, " +
                    "[" + COL_ID_GOODS + "] INTEGER CONSTRAINT [fk_002] REFERENCES [goods]([id]) ON UPDATE CASCADE, " +
                    "[" + COL_KOL + "] NUMERIC, " +
                    "[" + COL_ZCEN + "] NUMERIC, " +
                    "[" + COL_RCEN + "] NUMERIC); ");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_invoice_tl_id_z ON invoice_tl (id_z) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_invoice_z_docdate ON invoice_z (docdate) ;");
            db.execSQL("CREATE INDEX IF NOT EXISTS ind_invoice_z_prim ON invoice_z (prim) ;");

              // ALTER TABLE ADD has no IF NOT EXISTS form, so this version check alone keeps the
              // nds column from being added twice; existing goods get 0.
              if (oldVersion < 12) {
                  db.execSQL("ALTER TABLE [goods] ADD [nds] NUMERIC DEFAULT 0 ;");
              }
        }

    /**
     * Reads the stream one byte at a time into memory and decodes the bytes with the platform
     * default charset; the caller closes the stream.
     */
    private String convertStreamToString(java.io.InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    // Остаток товара по приходам за вычетом продаж
    public Double ostKol(Long idGoods, Double zCen) {
        // The remainder comes from two aggregate queries: all receipt lines and all sale lines for
        // the same product at the same purchase price.
        SQLiteDatabase db = this.getReadableDatabase();
        Double prhDbl = 0.00D;

        //Переменные, позволяющие получить данные из таблицы товаров
        String where;
        Cursor cursor;
        String[] wArgs;
        String[] fields;

        // Both arguments must be non-null, since toString is called on them here.
        Log.i("Ost ID ", idGoods.toString());
        Log.i("Ost zCen ", zCen.toString());

        //В следующей конструкции, определяем остаток данного товара
        //В соответствии с оставшимися документами прихода этого же товара
        wArgs = new String[]{idGoods.toString(), zCen.toString()};
        fields = new String[]{"SUM(t.[kol]) AS kol"};
        where = "(t.[id_goods] = ?)AND(t.[zcen] = ?)";
        // SUM over no matching rows still returns one row, holding NULL, so moveToFirst succeeds
        // even for a product never received. The price must equal zcen, so the result covers one
        // price batch: receipts of 10 and 5.5 at 12.5 and a sale of 3 at 12.5 leave 12.5.
        cursor = db.query(PRH_TL_TAB + " t", fields, where, wArgs, null, null, null);
        if (cursor.moveToFirst())
            prhDbl = cursor.getDouble(cursor.getColumnIndexOrThrow("kol"));
        Log.i("Control 1 ", prhDbl.toString());
        cursor.close();


        //Теперь доопределяем остатки товара с учетом продаж данного товара
        fields = new String[]{"SUM(t.[kol]) AS kol"};
        where = "(t.[id_goods] = ?)AND(t.[zcen] = ?)";
        wArgs = new String[]{idGoods.toString(), zCen.toString()};
        cursor = db.query(NKL_TL_TAB + " t", fields, where, wArgs, null, null, null);
        if (cursor.moveToFirst()) {
            Double nklDbl = cursor.getDouble(cursor.getColumnIndexOrThrow("kol"));
            Log.i("Control 2 ", nklDbl.toString());
            // Sales reduce the received total; a negative result, more sold than received at that
            // price, is returned as is.
            prhDbl = prhDbl - nklDbl;
        }
        cursor.close();
        Log.i("Control 3 ", prhDbl.toString());

        //Округление найденого остатка до трех знаков после запятой
        prhDbl = new BigDecimal(prhDbl).setScale(3, RoundingMode.HALF_UP).doubleValue();
        // The remainder was rounded just above: new BigDecimal(double) takes the exact binary
        // value and HALF_UP keeps three decimals, so 10.0 - 9.9 = 0.09999999999999964 comes back
        // as 0.1.
        return prhDbl;
    }

    /**
     * Looks up goods by id and returns the name of the first match, or an empty string when no row
     * has that id; idGoods must be non-null.
     */
    public String nameGood(Long idGoods) {
        SQLiteDatabase db = this.getReadableDatabase();
        String name = "";
        String[] wArgs = new String[]{idGoods.toString()};
        String[] fields = new String[]{"name"};
        String where = "id = ?";
        Cursor cursor = db.query(GOODS_TAB, fields, where, wArgs, null, null, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        }
        cursor.close();
        return name;
    }
}
