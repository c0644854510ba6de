/*
 * Holds one interval's start and end strings together with seven float readings, all fixed at
 * construction and exposed through getters. The static helpers work on a list of these records:
 * two of them return the start strings sorted in ascending string order, and GetData finds the
 * record whose start string matches the one it is given.
 */
package Reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkStatData
{
    private final String sDateStart;
    private final String sDateEnd;
    private final float  fUa;
    private final float  fUb;
    private final float  fUc;
    private final float  fUab;
    private final float  fUbc;
    private final float  fUca;
    private final float  fFreq;

    public MarkStatData(String sStart, String sEnd, float fUa, float fUb, float fUc, float fUab, float fUbc, float fUca, float fFreq)
    {
        sDateStart = sStart;
        sDateEnd   = sEnd;
        this.fUa = fUa;
        this.fUb = fUb;
        this.fUc = fUc;
        this.fUab = fUab;
        this.fUbc = fUbc;
        this.fUca = fUca;
        this.fFreq = fFreq;
    }

    public String GetDateStart()
    {
        return sDateStart;
    }

    public String GetDateEnd()
    {
        return sDateEnd;
    }

    public float GetUa()
    {
        return fUa;
    }

    public float GetUb()
    {
        return fUb;
    }

    public float GetUc()
    {
        return fUc;
    }

    public float GetUab()
    {
        return fUab;
    }

    public float GetUbc()
    {
        return fUbc;
    }

    public float GetUca()
    {
        return fUca;
    }

    public float GetFreq()
    {
        return fFreq;
    }

    /**
     * Duplicate start strings are kept; the sort is a plain string sort, so the order is by date
     * only if the strings are written in a form that sorts that way.
     */
    public static List GetMarkDataList(List<MarkStatData> lstData)
    {
        List<String> lstDateStart = new ArrayList<>();

        for (MarkStatData data : lstData)
        {
            lstDateStart.add(data.sDateStart);
        }

        Collections.sort(lstDateStart);

        return lstDateStart;
    }

    /**
     * Builds the same sorted list of start strings as GetMarkDataList.
     */
    public static List GetValues(List<MarkStatData> lstData)
    {
        List<String> lstDateStart = new ArrayList<>();

        for (MarkStatData data : lstData)
        {
            lstDateStart.add(data.sDateStart);
        }

        Collections.sort(lstDateStart);

        return lstDateStart;
    }

    /**
     * Linear search that returns the first record whose start string is equal to the given one, or
     * null when none matches.
     */
    public static MarkStatData GetData(List<MarkStatData> lstData, String sStartDate)
    {
        for (MarkStatData data : lstData)
        {
            if (sStartDate.compareTo(data.sDateStart) == 0)
            {
                return data;
            }
        }

        return null;
    }
}
