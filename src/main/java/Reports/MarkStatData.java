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

    public MarkStatData(String sStart, String sEnd, float f1, float f2, float f3, float f4, float f5, float f6, float f7)
    {
        sDateStart = sStart;
        sDateEnd   = sEnd;
        fUa        = f1;
        fUb        = f2;
        fUc        = f3;
        fUab       = f4;
        fUbc       = f5;
        fUca       = f6;
        fFreq      = f7;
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
