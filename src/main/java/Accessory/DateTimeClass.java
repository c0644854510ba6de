/*
 * Converts between the program's time forms: hexadecimal file names holding Unix seconds,
 * nanosecond counts, dotted "yyyy.mm.dd" and compact "yyyymmdd" strings, Calendar and Timestamp
 * objects, and date fields packed in byte arrays with two-digit years. Most helpers start from
 * Calendar.getInstance, so results depend on the JVM clock and default time zone. The period
 * checks decode start and end fields from a record byte array, shift them by the default zone's
 * raw offset and an optional hour offset (-1 meaning none), and compare them with a file's date
 * fields. Name builders go through ParseDate to get a four-byte date, then encode it as
 * hexadecimal seconds. All methods are static and share no state.
 */
package Accessory;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class DateTimeClass {

	/**
	 * Returns the dotted local date of a hex-seconds name. A name that is not pure hex, such as
	 * one with a "_" suffix, makes parseLong throw NumberFormatException, which is why TodayReport
	 * cuts the suffix off first.
	 */
	public static String GetReportTime(String sFileName){
		
		long eTime = Long.parseLong (sFileName, 16);  //секунды с 1 января 1970
	    
	    Timestamp ts = new Timestamp (eTime * 1000); // миллисекунды
	    String sDate = "";
	    // The deprecated Timestamp getters count years from 1900 and months from 0, hence the
	    // +1900 and +1.
	    sDate = String.format("%d.%02d.%02d", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate());
	    return sDate;
	}

	/**
	 * Returns nanoseconds since the epoch: the parsed seconds less 1000, less 15 more minutes when
	 * bMinus. The product fits in a long, since about 1.7e12 ms gives about 1.7e18 ns, below
	 * Long.MAX_VALUE of about 9.2e18.
	 */
	public static long GetFileTime(String sFileName, boolean bMinus){
		
		long eTime = Long.parseLong (sFileName, 16);  //секунды с 1 января 1970
	    eTime -= 1000;
	    
	    Timestamp ts = new Timestamp (eTime * 1000); // миллисекунды
	    
	    Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(ts.getTime());

		if (bMinus) cl.add(Calendar.MINUTE, -15);
	    
	    return 1000000*cl.getTimeInMillis();  //в наносекундах
	}
	
	/**
	 * Builds a label for a report period. "hour" gives "yyyy.mm.dd hh-00", which ParseDate and
	 * GetFileName read back. "week" gives only the date. Any other period returns the empty
	 * string. The comparisons ignore case.
	 */
	public static String GetFileTime(String sFileName, String sMesPeriod){
		
		long eTime = Long.parseLong (sFileName, 16);  //секунды с 1 января 1970
	    Timestamp ts = new Timestamp (eTime * 1000); // миллисекунды
	    
	    String sDate = "";
	    
	    if (sMesPeriod.compareToIgnoreCase("hour") == 0){
	    	sDate = String.format("%d.%02d.%02d %02d-00", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate(), ts.getHours());
	    } else if (sMesPeriod.compareToIgnoreCase("day") == 0){
				 
		    Calendar cl = Calendar.getInstance();

		    // The test compares year, month and day+1 field by field, so it holds only when the
		    // timestamp is on the day before today and both dates fall in the same month.
		    if ((1900 + ts.getYear() == cl.get(Calendar.YEAR)) && (ts.getMonth() == cl.get(Calendar.MONTH)) && (ts.getDate() + 1 == cl.get(Calendar.DAY_OF_MONTH))){
		    	// Since the test matched, getDate()+1 equals today's day of month, so the printed
		    	// date is today's even without calendar rollover.
		    	sDate = String.format("%d.%02d.%02d", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate()+1);
		    } else {
		    	sDate = String.format("%d.%02d.%02d %02d-00", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate(), ts.getHours());
		    }

	    } else if (sMesPeriod.compareToIgnoreCase("week") == 0){
	    	sDate = String.format("%d.%02d.%02d", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate());
	    }  
	    return sDate;
	}

	/**
	 * Same result as GetReportTime: the dotted date of the hex-seconds name in the default zone.
	 */
	public static String GetFileTime(String sFileName){
		
		long eTime = Long.parseLong (sFileName, 16);  //секунды с 1 января 1970
	    
	    Timestamp ts = new Timestamp (eTime * 1000); // миллисекунды
	    return String.format("%d.%02d.%02d", 1900 + ts.getYear(), ts.getMonth()+1, ts.getDate());
	}

	/**
	 * Fills bDate with the year within its century, month, day and hour from "yyyy.mm.dd hh-..."
	 * text, so "yyyy.mm.dd hh-00" yields {yy, mm, dd, hh}. Byte.parseByte throws
	 * NumberFormatException on non-digits or values above 127.
	 */
	static public void ParseDate(String sCreateDate, byte [] bDate){ //xx.xx.xx xx
		
		// All four bytes are reset first, so any part missing from the input stays 0. Input with
		// no dots leaves year and month at 0 and is read whole as the day.
		bDate[0] = 0;
		bDate[1] = 0;
		bDate[2] = 0;
		bDate[3] = 0;
		
		String sDate = sCreateDate;
		
		int nPos = sDate.indexOf(".");
		
		if (nPos != -1){			
			// Starting at index 2 skips the century digits, so a four-digit year keeps only its
			// last two digits.
			bDate[0] = Byte.parseByte(sDate.substring(2, nPos));
			sDate = sDate.substring(nPos+1);					
		}
			
		nPos = sDate.indexOf(".");
			
		if (nPos != -1){			
			bDate[1] = Byte.parseByte(sDate.substring(0, nPos));
			sDate = sDate.substring(nPos+1);					
		}
			
		// The rest is either "dd" alone or "dd hh-...". The hour is read only when a "-" follows,
		// so "dd hh" with no dash leaves the hour at 0.
		nPos = sDate.indexOf(" ");
		
		if (nPos == -1){
			if (sDate.isEmpty() == false){				
				bDate[2] = Byte.parseByte(sDate);
				bDate[3] = 0;
			}
		} else {
			bDate[2] = Byte.parseByte(sDate.substring(0, nPos));
			sDate = sDate.substring(nPos+1);					
			nPos = sDate.indexOf("-");
			
			if (nPos != -1){			
				bDate[3] = Byte.parseByte(sDate.substring(0, nPos));						
			} 			
		}					    			
	}
	
	/**
	 * Takes the first eight characters as yyyymmdd and ignores the rest, such as a time part.
	 * Input shorter than eight characters gives "". Characters are copied without checking that
	 * they are digits.
	 */
	static public String GetDate(String sDateTime, boolean bYearFirst){ //yyyymmdd 13:13:40     ->XXXX.XX.XX  		
		
		String sDate = "";
						
		if (sDateTime.length() >= 8){
			String sYear = sDateTime.substring(0, 4);
			String sMonth = sDateTime.substring(4, 6);			
			String sDay = sDateTime.substring(6, 8);
						
			if (bYearFirst){
				sDate = sYear + "." + sMonth + "." + sDay;	
			} else {
				sDate =  sDay + "." + sMonth + "." + sYear;
			}			
		}
		
		return sDate;
	}
	
	
	/**
	 * The deprecated Timestamp constructor counts years from 1900 and months from 0, so callers
	 * must pass those offsets. setHours(24) rolls leniently into the next day. bLocal adds the
	 * default zone's raw offset, which excludes daylight saving.
	 */
	public static Timestamp GetTimestamp(int nYear, int nMonth, int nDate, int nHour, int nMinute, boolean bLocal, boolean bHourShift){
		
		Timestamp ts = new Timestamp (nYear, nMonth, nDate, nHour, nMinute, 0, 0);
		if (bHourShift) ts.setHours(ts.getHours() + 1);
				
		if (bLocal){
			TimeZone timeZone = TimeZone.getDefault();
			long lTime = ts.getTime();
			lTime += timeZone.getRawOffset();
			ts = new Timestamp(lTime);
		}
		
		return ts;
	}

	/**
	 * Returns the record's start and end as two WordprocessingML runs labelled "с" and "по", or ""
	 * when the record does not belong to the file's period. Bytes 81–85 hold the start and bytes
	 * 86–90 the end, as two-digit year, 1-based month, day, hour and minute.
	 */
	static public String GetPeriod(byte [] bData, byte bFileYear, byte bFileMonth, byte bFileDate, byte bFileHour, String sMesPeriod, int nTimeZone){
		
		byte bStartYear = bFileYear;
		byte bStartMonth = bFileMonth;
		byte bStartDate = bFileDate;
		byte bStartHour = bFileHour;
		byte bStartMinute = 0;
		
		byte bEndYear = 0;
		byte bEndMonth = 0;
		byte bEndDate = 0;
		byte bEndHour = 0;
		byte bEndMinute = 0;
				
		// Byte 24 is read unsigned. A value of 128 makes the method return "" before any date
		// work.
		int nQuality = bData[24] & 0xff;
		
		if (nQuality == 128) return "";
		
		Calendar calStart = Calendar.getInstance();
		
		// The two-digit year is used directly as the Calendar year, and 2000 is added only when
		// formatting. set() leaves the current second and millisecond in place.
		calStart.set(bData[81], bData[82]-1, bData[83], bData[84], bData[85]);			
		TimeZone timeZone = TimeZone.getDefault();
			
		long lDif = 0;
		
		// With an explicit zone, adding the raw offset and then lDif shifts by exactly nTimeZone
		// hours. For example, nTimeZone 3 with a 2-hour raw offset gives lDif 10,800,000 −
		// 7,200,000 = 3,600,000 ms, a total shift of 10,800,000 ms. With -1, only the raw offset
		// is applied.
		if (nTimeZone != -1){
			lDif = 3600*1000*nTimeZone - timeZone.getRawOffset();
		}					
		
		long lTime = calStart.getTimeInMillis();
		lTime += timeZone.getRawOffset();
		lTime += lDif;
		calStart.setTimeInMillis(lTime);
		
		bStartYear = (byte) calStart.get(Calendar.YEAR);		
		bStartMonth = (byte) calStart.get(Calendar.MONTH);
		bStartDate = (byte) calStart.get(Calendar.DAY_OF_MONTH);
		bStartHour = (byte) calStart.get(Calendar.HOUR_OF_DAY);
		bStartMinute = (byte) calStart.get(Calendar.MINUTE);						

		Calendar calEnd = Calendar.getInstance();
		
		calEnd.set(bData[86], bData[87]-1, bData[88],  bData[89], bData[90]);								
		lTime = calEnd.getTimeInMillis();
		lTime += timeZone.getRawOffset();
		lTime += lDif;
		calEnd.setTimeInMillis(lTime);
		
		bEndYear = (byte) calEnd.get(Calendar.YEAR);
		bEndMonth = (byte) calEnd.get(Calendar.MONTH);
		bEndDate = (byte) calEnd.get(Calendar.DAY_OF_MONTH);		
		bEndHour = (byte) calEnd.get(Calendar.HOUR_OF_DAY);
		bEndMinute = (byte) calEnd.get(Calendar.MINUTE);						
		
		// bFileMonth is 1-based while Calendar.MONTH is 0-based, hence the +1. Both years are
		// two-digit byte values.
		if ((bFileYear != bEndYear) || (bFileMonth != bEndMonth + 1) || (bFileDate != bEndDate)) return "";						
		
		// For hourly periods the end hour must also match the file's hour.
		if (sMesPeriod.compareToIgnoreCase("hour") == 0){								
			if (bFileHour != bEndHour) return "";					
		}

		String sStart = String.format("<w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>с %02d-%02d-%d %02d:%02d</w:t></w:r>", bStartDate, bStartMonth + 1, 2000 + bStartYear, bStartHour, bStartMinute);
		String sEnd = String.format("<w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>по %02d-%02d-%d %02d:%02d</w:t></w:r>", bEndDate, bEndMonth + 1, 2000 + bEndYear, bEndHour, bEndMinute);
		return sStart + sEnd;
	}

	/**
	 * Applies the same zone shift as GetPeriod to the date at bytes 33–35 and the hour and minute
	 * at bytes 72–73. Returns true only when year, month, day and hour all equal the file's
	 * fields, and false for quality 128.
	 */
	static public boolean CheckDipStatPeriod(byte [] bData, byte bFileYear, byte bFileMonth, byte bFileDate, byte bFileHour, int nTimeZone){ 
		
		int nQuality = bData[24] & 0xff;
		
		if (nQuality == 128) return false;
		
		Calendar calEnd = Calendar.getInstance();		
		calEnd.set(bData[33], bData[34]-1, bData[35],  bData[72], bData[73]);			
		
		TimeZone timeZone = TimeZone.getDefault();
		
		long lDif = 0;

		if (nTimeZone != -1){
			lDif = 3600*1000*nTimeZone - timeZone.getRawOffset();
		}

		long lTime = calEnd.getTimeInMillis();
		lTime += timeZone.getRawOffset();
		lTime += lDif;
		calEnd.setTimeInMillis(lTime);

		byte bEndYear = (byte) calEnd.get(Calendar.YEAR);
		byte bEndMonth = (byte) calEnd.get(Calendar.MONTH);
		byte bEndDate = (byte) calEnd.get(Calendar.DAY_OF_MONTH);		
		byte bEndHour = (byte) calEnd.get(Calendar.HOUR_OF_DAY);
						
	   if ((bFileYear != bEndYear) || (bFileMonth != bEndMonth + 1) || (bFileDate != bEndDate) || (bFileHour != bEndHour)){
		   return false;
	   } 					
		
		return true;
	}

	/**
	 * Formats an epoch-millisecond value as "dd.mm.yyyy hh:mm" in the default zone.
	 */
	public static String GetDateTimeStrFromMillis(long lTime) {
		
		Calendar cl = Calendar.getInstance();
	    cl.setTimeInMillis (lTime);
	    String str = String.format("%02d.%02d.%04d %02d:%02d", cl.get (Calendar.DAY_OF_MONTH), cl.get (Calendar.MONTH) + 1,
	    		cl.get (Calendar.YEAR), cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE));
	
	    return str;
	}
	
	/**
	 * bDateTime holds year−2000, 1-based month, day and hour. The calendar is cleared first, so
	 * the minute, seconds and milliseconds are 0.
	 * Unless nTimeZone is -1, that many hours are added: for example, 5 adds 18,000,000 ms.
	 */
	static public long GetMarkStatTime(byte [] bDateTime, int nTimeZone){ 
		
		Calendar cl = Calendar.getInstance();		
		cl.clear();
		cl.set(2000 + bDateTime[0], bDateTime[1]-1, bDateTime[2],  bDateTime[3], 0);			
						
		long lDif = 0;
		
		if (nTimeZone != -1){
			lDif = 3600*1000*nTimeZone;
		}
		
		return cl.getTimeInMillis() + lDif;
	}

	/**
	 * The file bounds are shifted by nTimeZone while the report date is left unshifted. The report
	 * window ends at the report date and starts 7 days earlier for "week" (604,800,000 ms, which
	 * fits in an int) or one day earlier for "day". "week" needs the file range to lie inside the
	 * window; other periods need both ends to be equal.
	 */
	static public boolean CheckMarkStatPeriod(byte [] bReportDate, byte [] bFileStart, byte[] bFileEnd, int nTimeZone, String sMesPeriod){ 
	       			
		long lFileStart = GetMarkStatTime(bFileStart, nTimeZone);
		long lFileEnd = GetMarkStatTime(bFileEnd, nTimeZone);
				
		long lReportStart = GetMarkStatTime(bReportDate, -1);
		
		if (sMesPeriod.compareToIgnoreCase("week") == 0) lReportStart -= 7*24*3600*1000;
		else if (sMesPeriod.compareToIgnoreCase("day") == 0) lReportStart -= 24*3600*1000;
		
		long lReportEnd = GetMarkStatTime(bReportDate, -1);
		
		if (sMesPeriod.compareToIgnoreCase("week") == 0){
			return (lReportStart <= lFileStart) && (lReportEnd >= lFileEnd);		
		} else if ((lReportStart != lFileStart) || (lFileEnd != lReportEnd)) return false;
		
		return true;
	}

	/**
	 * Returns yyyymmdd for nDay days before today. A day below 1 normalizes leniently into the
	 * previous month, so day 3 minus 5 gives -2, which becomes a date late in the previous month.
	 */
	static public String GetCurDate(int nDay){
		Calendar cl = Calendar.getInstance();
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH) - nDay);
	    String sCurDate = String.format("%04d%02d%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH));
	    return sCurDate;
	}
	
	/**
	 * Appends the dates of Mondays going backwards: first the current week's Monday, then one
	 * every 7 days, while the total days back stay within nDepth. On a Wednesday, nDay is
	 * (4 + 5) % 7 = 2, so nDepth 14 adds the dates 2 and 9 days back, then stops at 16; on a
	 * Sunday nDay is 6.
	 */
	static public void GetWeeks(Vector <String> vDatesList, int nDepth){
		
		Calendar cl = Calendar.getInstance();
        int nDay = (cl.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int nTotalDays = nDay;
		
		while (nTotalDays <= nDepth){
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH) - nDay); 
			String sCurDate = String.format("%04d.%02d.%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH));
			vDatesList.add(sCurDate);
			nDay = 7;
			nTotalDays += nDay;
		}
	}
	
	
	/**
	 * Dotted form of GetCurDate, used by TodayReport and IsCurDate for exact string comparison.
	 */
	static public String GetCurFormattedDate(int nDay){
		Calendar cl = Calendar.getInstance();
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH) - nDay);
	    String sCurDate = String.format("%04d.%02d.%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH));
	    return sCurDate;
	}
	
	/**
	 * Current local date and time to the second, year first.
	 */
	static public String GetCurFormattedDateTime(){
		Calendar cl = Calendar.getInstance();
	    String sCurDate = String.format("%04d.%02d.%02d %02d:%02d:%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH),
	    		cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND));
	    return sCurDate;
	}
	
	static public String GetPrevMonthDate(int nDay){
		Calendar cl = Calendar.getInstance();
		// Day 0 is the last day of the previous month, so the day -nDay counts back from it
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), -nDay);
	    String sCurDate = String.format("%04d%02d%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH));
	    return sCurDate;
	}

	/**
	 * Current local time as "dd.mm.yyyy hh:mm:ss.mmm".
	 */
	static public String GetCurDateTime(){
		Calendar cl = Calendar.getInstance();
	    String sCurDateTime = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d", cl.get (Calendar.DAY_OF_MONTH), cl.get (Calendar.MONTH)+1,cl.get (Calendar.YEAR),
	    		cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE), cl.get (Calendar.SECOND), cl.get (Calendar.MILLISECOND));
	    return sCurDateTime;			   
	}

	/**
	 * Current time as 14 digits yyyymmddhhmmss, the layout GetTime expects.
	 */
	static public String GetCurDateTime1(){
		Calendar cl = Calendar.getInstance();
	    String sCur = String.format("%04d%02d%02d%02d%02d%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH)+1,cl.get (Calendar.DAY_OF_MONTH),
                cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE), cl.get (Calendar.SECOND));
	    return sCur;			   
	}

	static public int GetCurDay(){
		Calendar cl = Calendar.getInstance();
		int nDay = cl.get (Calendar.DAY_OF_MONTH);
	    return nDay;			   
	}

	/**
	 * Returns the next occurrence of nHours:nMins: today if that time is still ahead, otherwise
	 * tomorrow. Day+1 past the month's end rolls over leniently.
	 */
	static public Date GetMailDateTime(int nHours, int nMins){  //час отправки отчета в почту
		
		Calendar calCur = Calendar.getInstance(); 
		Calendar calGetMail = Calendar.getInstance();
		calGetMail.set(Calendar.HOUR_OF_DAY, nHours);
		calGetMail.set(Calendar.MINUTE, nMins);
		calGetMail.set(Calendar.SECOND, 0);		
		calGetMail.set(Calendar.MILLISECOND, 0);
	    if (calGetMail.before(calCur)) calGetMail.set(Calendar.DAY_OF_MONTH, calGetMail.get(Calendar.DAY_OF_MONTH) + 1);				
		return calGetMail.getTime();
	}

	/**
	 * Empty input returns the current moment. With bFormatted false, yyyymmdd is first converted
	 * to yyyy.mm.dd via GetDate. Only year, month and day are set, so the current time of day
	 * remains. A missing dot leaves parts empty, and Integer.parseInt("") throws
	 * NumberFormatException.
	 */
	static public  Calendar GetCalendarFromString(String sDate, boolean bFormatted){		
		
		Calendar calDate = Calendar.getInstance();
		
		if (sDate.isEmpty()) return calDate;
		if (bFormatted == false) sDate = DateTimeClass.GetDate(sDate, true);
		
		String sYear = "";
		String sMonth = "";
		String sDay = "";
		
		int nPos = sDate.indexOf(".");
		
		if (nPos != -1){
			sYear = sDate.substring(0, nPos);
			sDate = sDate.substring(nPos + 1, sDate.length());
			nPos = sDate.indexOf(".");
			
			if (nPos != -1){
				sMonth = sDate.substring(0, nPos);
				sDay = sDate.substring(nPos + 1, sDate.length());
			}
		}
		
		calDate.set(Integer.parseInt(sYear), Integer.parseInt(sMonth)-1, Integer.parseInt(sDay));
		return calDate;
	}

	/**
	 * Parses a "yyyy.mm.dd" folder name in the same way but without the empty-input check. The
	 * time of day is the current one.
	 */
	static public  Calendar GetFolderDate(String sDirName){	 				
  		String sYear = "";
		String sMonth = "";
		String sDay = "";
				
		int nPos = sDirName.indexOf(".");
		
		if (nPos != -1){
			sYear = sDirName.substring(0, nPos);
			sDirName = sDirName.substring(nPos + 1, sDirName.length());
			nPos = sDirName.indexOf(".");
				
			if (nPos != -1){
				sMonth = sDirName.substring(0, nPos);
				sDay = sDirName.substring(nPos + 1, sDirName.length());				        	        	
			}
		}
				 		    		
		Calendar calFolder = Calendar.getInstance();
		calFolder.set(Integer.parseInt(sYear), Integer.parseInt(sMonth)-1, Integer.parseInt(sDay));
		
		return calFolder;
	}

	/**
	 * Converts nanoseconds to milliseconds by integer division by 1,000,000, which drops
	 * sub-millisecond digits.
	 */
	static public Calendar GetDateFromNanos(long lTime, int nTimeZone){
		
		long lDif = 0;
		
		if (nTimeZone != -1){
			lDif = 3600*1000*nTimeZone;
		}

		
		Calendar clTimeBegin = Calendar.getInstance();  
	    clTimeBegin.setTimeInMillis((lTime + lDif)/1000000);
	    return clTimeBegin;
	}
	
	public static String GetDateTimeStrFromNanos(long lTime) {
		
		Calendar cl = Calendar.getInstance();  
	    cl.setTimeInMillis (lTime/1000000);
	    
	    // Rounds to the nearest minute. The add carries into hour and day, so 10:59:45 prints as
	    // 11:00.
	    if (cl.get (Calendar.SECOND) >= 30){
	    	cl.add(Calendar.MINUTE, 1);
	    }
	    
	    String str = String.format("%d.%02d.%02d %02d:%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1,
	    		cl.get (Calendar.DAY_OF_MONTH), cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE));

	    return str;
	}

	static public String GetDateTimeStrFromNanos1(long lTime)
	{
		Calendar cl = Calendar.getInstance();  
	    cl.setTimeInMillis (lTime/1000000);    
	    
	    // Day comes first here, unpadded, and the year goes through %02d.
	    String str = String.format("%d.%02d.%02d %02d:%02d:%02d.%03d", cl.get (Calendar.DAY_OF_MONTH), cl.get (Calendar.MONTH) + 1
	        	, cl.get (Calendar.YEAR), cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE), cl.get (Calendar.SECOND), cl.get (Calendar.MILLISECOND));

	    return str;
	}

	/**
	 * Writes the date to sDateTime[0] and the time with milliseconds to sDateTime[1], so the array
	 * needs at least two slots.
	 */
	static public void GetDateAndTimeStrFromNanos(long lTime, String [] sDateTime)
	{
		Calendar cl = Calendar.getInstance();  
	    cl.setTimeInMillis (lTime/1000000);
	    	     
	    String str = String.format("%d.%02d.%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1,
	    		cl.get (Calendar.DAY_OF_MONTH));
	    
	    sDateTime[0] = str;
	    
	    str = String.format("%02d:%02d:%02d.%03d", cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE),
	    		cl.get (Calendar.SECOND), cl.get (Calendar.MILLISECOND));
	    sDateTime[1] = str;	    	   
	}

    /**
     * Inverse of the name parsing in GetReportTime: nanoseconds become upper-case hex seconds,
     * with milliseconds dropped.
     */
    static public String GetFileNameFromNanos(long lTime) {
        	
    	Calendar cl = Calendar.getInstance();  
    	cl.setTimeInMillis (lTime/1000000);

    	String sName = String.format("%X", cl.getTimeInMillis()/1000);	    
    	return sName;
    }


	static public String GetFileName(String sDate)
    {        
    	byte [] bDate = new byte[4];
    	ParseDate(sDate, bDate);
    	
    	long lTime = 0;
        	
    	// Adding 100 to the two-digit year gives a year since 1900, that is 2000+yy. The time is
    	// read in the default zone with minutes at zero.
    	Timestamp ts = new Timestamp (bDate[0] + 100, bDate[1]-1, bDate[2], bDate[3], 0, 0, 0);
    	lTime = ts.getTime();

    	String sName = String.format("%X", lTime/1000);	    
    	return sName;
    }
	
	/**
	 * Returns epoch milliseconds. With bUtc, the default zone's raw offset is subtracted, with
	 * daylight saving ignored.
	 */
	public static long GetCurTimestamp(boolean bUtc) {
		
		TimeZone timeZone = TimeZone.getDefault();

		Calendar cl = Calendar.getInstance();
	    long lTime = cl.getTimeInMillis();
	    
	    if (bUtc) lTime -= timeZone.getRawOffset();
	    
	    return lTime;
	}
	
	/**
	 * Local midnight of today in epoch milliseconds.
	 */
	public static long GetCurDayBeginTimestamp() {			

		Calendar cl = Calendar.getInstance();
		
		cl.set(Calendar.HOUR_OF_DAY, 0);					
		cl.set(Calendar.MINUTE, 0);					
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		long lTime = cl.getTimeInMillis();
										
	    return lTime;
	}

	public static long GetCurLocalTimestamp() {		
		Calendar cl = Calendar.getInstance();	    
	    return cl.getTimeInMillis();
	}
	
	/**
	 * Current moment plus two hours.
	 */
	public static long GetCurTimestamp1() {
		
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.HOUR, 2);
	    return cl.getTimeInMillis();
	}

	/**
	 * The same time of day nDepth days ago, less the default zone's raw offset.
	 */
	public static long GetDepthTimestamp(int nDepth) { //конечная дата		
		Calendar cl = Calendar.getInstance();
	    cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH) - nDepth);
	    long lTime = cl.getTimeInMillis();
	    
	    TimeZone timeZone = TimeZone.getDefault();
	    
	    return lTime - timeZone.getRawOffset();
	}
	
	/**
	 * Returns "<month name> <year> г." for nBefore months back. A negative month rolls into the
	 * previous year, so nBefore 1 in January gives December of last year.
	 */
	public static String GetPeriod(int nBefore){
		
		Calendar cl = Calendar.getInstance();
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - nBefore, 1);
		
		return String.format("%s %d г.", GetMonthName(cl.get(Calendar.MONTH) + 1), cl.get(Calendar.YEAR));																														
	}

	/**
	 * Takes a 1-based month number. Anything outside 1–12 gives "".
	 */
	public static String GetMonthName(int nMonthNum){
		
		switch(nMonthNum){
			case 1: return "январь";
			case 2: return "февраль";
			case 3: return "март";
			case 4: return "апрель";
			case 5: return "май";
			case 6: return "июнь";
			case 7: return "июль";
			case 8: return "август";
			case 9: return "сентябрь";
			case 10: return "октябрь";
			case 11: return "ноябрь";
			case 12: return "декабрь";
			default: return "";
		}		
	}

	/**
	 * Returns the number of days in the previous month, for example 28 or 29 when called in March.
	 */
	public static int GetDaysCount(){
		
		Calendar cl = Calendar.getInstance();
		// Day 0 is the last day of the previous month
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), 0);
		return cl.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The text before the first "_" is read as hex seconds. Returns true when its date is today or
	 * yesterday. No "_" or a leading "_" gives false.
	 */
	public static boolean TodayReport(String sFileName){
		
		String sName = "";		
		boolean bReturn = false;
		
		int nPos = sFileName.indexOf("_");
		
		if (nPos > 0){			
			sName = sFileName.substring(0, nPos);
			sName = GetReportTime(sName);		
			if ((sName.compareTo(GetCurFormattedDate(0)) == 0) || (sName.compareTo(GetCurFormattedDate(1)) == 0)) bReturn = true;
		}
		
		return bReturn;
	}

	/**
	 * Returns true when more than nDif whole days separate now from the dotted date. The parsed
	 * calendar keeps the current time of day, and integer division drops partial days.
	 */
	public static boolean CompareDate(String sDate, int nDif){
				
		if (sDate.isEmpty()) return false;

		Calendar clNow = Calendar.getInstance();
		Calendar clFile = GetCalendarFromString(sDate, true);

		long milliseconds = clNow.getTimeInMillis() - clFile.getTimeInMillis();
		int days = (int) (milliseconds / (24*3600*1000));
		
		if (days > nDif) return true;
		return false;
	}
	
	public static long GetDateBefore(int nDays){
		
		Calendar cl = Calendar.getInstance();
		long lNow = cl.getTimeInMillis();
		// 24L makes the product long, so a large nDays cannot overflow int arithmetic.
		long lOld = nDays*24L*60L*60L*1000L;					
		cl.setTimeInMillis(lNow - lOld);
				
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		
		return cl.getTimeInMillis();
	}

	/**
	 * Returns the spreadsheet serial day number of a ParseDate-style date: whole days from day 0
	 * of January 1900 to that date, plus 1. The two-digit year gets 2000 added.
	 */
	public static String GetExcelDate(String sDate) { //дата в excel
				
    	byte [] bDate = new byte[4];
    	ParseDate(sDate, bDate);    	         	         
    	        	        	        
        Calendar calendar1 = Calendar.getInstance();
        calendar1.set(1900, 0, 0, 0, 0, 0);
    
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(bDate[0] + 2000, bDate[1]-1, bDate[2], 0, 0, 0);
    
        long l = (calendar2.getTimeInMillis() - calendar1.getTimeInMillis()) / (24 * 60 * 60 * 1000) + 1;
       	     
        return  String.format("%d", l);	    
    }
	
	/**
	 * Converts "hh:mm" to a fraction of a day: hours/24 + minutes/1440, so "06:00" gives 0.25,
	 * printed as "0.250000". Input without a colon gives "0.000000".
	 */
	public static String GetExcelTime(String sTime) { //время в excel
		
		int nPos;
		double dVal = 0;
				
		nPos = sTime.indexOf(":");
		
		if (nPos != -1){
			
			int nHour = Integer.parseInt(sTime.substring(0, nPos));						
			int nMin = Integer.parseInt(sTime.substring(nPos + 1, sTime.length()));										
			
			dVal = (double) nHour/24;	
			dVal += (double) nMin/24/60;	
		}
										
		String str = String.format("%f", dVal);	    	   	
		// %f follows the default locale, which may use a comma. The replace forces a dot.
		return str.replace(",", ".");
	}

	/**
	 * Only exact 14-character input, as made by GetCurDateTime1, yields "hh:mm:ss". Anything else
	 * gives "".
	 */
	static public String GetTime(String sDateTime){ //yyyymmddhhmmss     ->hh:mm:ss  		
		
		String sDate = "";
						
		if (sDateTime.length() == 14){
			
			String sHour = sDateTime.substring(8, 10);
			String sMinute = sDateTime.substring(10, 12);			
			String sSec = sDateTime.substring(12, 14);
						
			sDate = sHour + ":" + sMinute + ":" + sSec;
		}
		
		return sDate;
	}
	
	/**
	 * Previous day of a dotted date. add() handles month and year boundaries.
	 */
	public static String GetPrevDate(String sDate){

		Calendar cl = GetCalendarFromString(sDate, true);
		cl.add(Calendar.DAY_OF_MONTH, -1);
		return String.format("%04d.%02d.%02d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH)+1,
				cl.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Today's local midnight as hex seconds. The formatted string has no hour part, so ParseDate
	 * leaves the hour byte at 0.
	 */
	public static String GetCurFileName(){

		Calendar cl = Calendar.getInstance();
		String sCurDate = String.format("%04d.%02d.%02d", cl.get (Calendar.YEAR), cl.get (Calendar.MONTH) + 1, cl.get (Calendar.DAY_OF_MONTH));
		
    	byte [] bDate = new byte[4];
    	ParseDate(sCurDate, bDate);
    	
    	long lTime = 0;
        	
    	Timestamp ts = new Timestamp (bDate[0] + 100, bDate[1]-1, bDate[2], bDate[3], 0, 0, 0);
    	lTime = ts.getTime();

    	String sName = String.format("%X", lTime/1000);	    
    	return sName;
	}
	
	public static boolean IsCurDate(String sDate){
		
		boolean bCur = false;
		String sCurDate = GetCurFormattedDate(0);
		
		if (sCurDate.compareTo(sDate) == 0) bCur = true;		
		return bCur;
	}
	
	/**
	 * Turns "dd.mm.yyyy" into "yyyy.mm.dd". Missing dots leave parts empty, so "abc" gives "..".
	 */
	public static String ReverceDate(String sDate){
		
		String sYear = "";
		String sMonth = "";
		String sDay = "";
		
		int nPos = sDate.indexOf(".");
		
		if (nPos != -1){
			sDay = sDate.substring(0, nPos);			
			sDate = sDate.substring(nPos+1);								
		}
			
		nPos = sDate.indexOf(".");
			
		if (nPos != -1){			
			sMonth = sDate.substring(0, nPos);
			sYear = sDate.substring(nPos + 1);
		} 			
		
		return String.format("%s.%s.%s", sYear, sMonth, sDay);
	}
	
	/**
	 * Adds nTimeZone hours to "hh:mm:ss.mmm" through a Calendar on today's date, so the result
	 * wraps past midnight: "22:30:00.000" with 3 gives "01:30:00.000". With -1, the time is only
	 * reformatted. If a later separator is missing, the partly consumed remainder is returned.
	 */
	public static String GetLocalTime(String sGmtTime, int nTimeZone){
		
		try {
			
			int nPos = sGmtTime.indexOf(":");
			
			if (nPos != -1){
				
				int nHour = Integer.parseInt(sGmtTime.substring(0, nPos));
				sGmtTime = sGmtTime.substring(nPos + 1, sGmtTime.length());
				
				nPos = sGmtTime.indexOf(":");
				
				if (nPos != -1){
					
					int nMin = Integer.parseInt(sGmtTime.substring(0, nPos));
					sGmtTime = sGmtTime.substring(nPos + 1, sGmtTime.length());
					
					nPos = sGmtTime.indexOf(".");
					
					if (nPos != -1){
						
						int nSec = Integer.parseInt(sGmtTime.substring(0, nPos));
						int nMil = Integer.parseInt(sGmtTime.substring(nPos + 1, sGmtTime.length()));
						
						Calendar cl = Calendar.getInstance();

						cl.set(Calendar.HOUR_OF_DAY, nHour);
						cl.set(Calendar.MINUTE, nMin);
						cl.set(Calendar.SECOND, nSec);
						cl.set(Calendar.MILLISECOND, nMil);
					
						long lDif = 0;
						
						if (nTimeZone != -1){
							lDif = 3600*1000*nTimeZone;
						}
						
						long lTime = cl.getTimeInMillis() + lDif;
						cl.setTimeInMillis (lTime);
						
						sGmtTime = String.format("%02d:%02d:%02d.%03d", cl.get (Calendar.HOUR_OF_DAY), cl.get (Calendar.MINUTE),
								cl.get (Calendar.SECOND), cl.get (Calendar.MILLISECOND));
					}			
				}			
			}
		} catch (NumberFormatException nfe){
			// A non-numeric field anywhere in the input yields the empty string.
			sGmtTime = "";
		}
		
		return sGmtTime;
	}
	
}
