/*
 * Holds one stock line with identifiers, prices and quantities, all defaulted to non-null values.
 * getCenAvg derives an average unit price from itogSumZ and ostKol.
 */
package ru.dorvevio.minisklad.rec;

public class OstRec  {
  public Integer id_goods;
  public Double zCen;
  Integer id_stores ;
  public Double prhKol;
  public String name;
  public String upname;
  public Double pack;
  public String barcode;
  public String code;
  public Double pCen ;
  public String prim;
  public Long _id;
  public Double ostKol;
  public Boolean flagDel;
  public String link ;
  public Double itogSumZ ;

  public OstRec() {
    id_goods = 0;
    zCen = 0D;

    id_stores = 1;

    prhKol = 0D;
    name = "";
    upname = "";
    pack = 1.0D;
    barcode = "";
    code = "";
    pCen = 0D;
    prim = "";
    _id = 0L;
    ostKol = 0D;
    flagDel = false;
    link = "";
    itogSumZ = 0D;
    }

  /**
   * Divides itogSumZ by ostKol, so 250 over 10 gives 25; a zero ostKol returns 0 instead of an
   * infinite or NaN quotient.
   */
  public Double getCenAvg() {

    if (ostKol.compareTo(0D) != 0)
      return itogSumZ / ostKol;
      else return 0D;
  }
}
