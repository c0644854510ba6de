/*
 * Mutable record pairing one numeric value with its id, name, unit and time.
 */
package Reports;

public class SvgInfoArch {

    public int nUid;
    public String sName;
    public String sUnit;
    public double dValue;
    public String sTime;
}
