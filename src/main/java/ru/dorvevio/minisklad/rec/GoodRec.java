/*
 * Holds one goods row as Gson reads it from JSON, with each field bound to the key named in its
 * SerializedName annotation. getListFromJSON turns a JSON array into a list of these records. The
 * constructor gives every field a non-null default. getZCen and getOst then read the fields,
 * substituting zero for any that a JSON null has cleared.
 */
package ru.dorvevio.minisklad.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GoodRec {

    @SerializedName("_id")
	public Long _id ;

    @SerializedName("id")
	public Integer id ;

    @SerializedName("id_goods")
	public Long id_goods ;

    @SerializedName("flag_del")
	public Integer flag_del ;

    @SerializedName("name")
	public String name ;

    @SerializedName("upname")
	public String upname ;

    @SerializedName("prim")
	public String prim ;

    @SerializedName("pack")
    public Double pack ;

    @SerializedName("barcode")
	public String barcode ;

    @SerializedName("pcen")
	public Double pcen ;

    @SerializedName("zcen")
    public Double zcen ;

    @SerializedName("ost_kol")
	public Double ost_kol ;

    @SerializedName("code")
	public String code ;

    @SerializedName("first_char")
	public String first_char ;

    // колонки для расчета остатков
    @SerializedName("kol_plus")
    private Double kol_plus; // Поступление
    @SerializedName("kol_minus")
    private Double kol_minus; // Расход
    @SerializedName("kol_plus_v")
    private Double kol_plus_v; // перемещение
    @SerializedName("kol_minus_v")
    private Double kol_minus_v; // перемещение

		/**
		 * Gson builds records through this no-argument constructor, so keys missing from the JSON
		 * keep these zero or empty values instead of null; pack defaults to 1 rather than 0.
		 */
		public GoodRec() {
			_id = 0L;
			id = 0;
			id_goods = 0L;
			flag_del = 0;
			name = "";
			upname = "";
			prim = "";
			pack = 1D;
			barcode = "";
			pcen = 0D;
			zcen = 0D;
			ost_kol = 0D;
			code = "";
			first_char = "";

            kol_plus = 0D;
            kol_minus = 0D;

            kol_plus_v = 0D;
            kol_minus_v = 0D;
		}

    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so array
     * elements become GoodRec objects rather than generic maps.
     */
    public static ArrayList<GoodRec> getListFromJSON(String json) {
        Type type = new TypeToken<ArrayList<GoodRec>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, type);
    }

    public Double getZCen() {
        if (zcen == null) return 0D;
        return zcen;
    }

    /**
     * Nulls are replaced with zero in the fields themselves, so calling this mutates the record;
     * for example 10 received, 3 spent, 2 moved in and 1 moved out gives 10 - 3 + 2 - 1 = 8.
     */
    public Double getOst() {
        if (kol_plus == null) kol_plus = 0D;
        if (kol_minus == null) kol_minus = 0D;
        if (kol_plus_v == null) kol_plus_v = 0D;
        if (kol_minus_v == null) kol_minus_v = 0D;
        return kol_plus - kol_minus + kol_plus_v - kol_minus_v;
    }
}
