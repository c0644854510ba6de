/*
 * Fetches a device's identifying data over HTTP and stores it in the Device, then has FilesList
 * scan the device's report folders. GetDevParams runs the flow: it asks for vars.sht only while
 * the device type is empty, and for the passport only while the connection name is empty. A Device
 * that already has both values causes no requests. Two helpers cut a quoted value out of the
 * response text by finding a fixed prefix and the next double quote. The BinomRep receives a
 * status line before any request.
 */
package Device;

import Accessory.ProgramFolders;

import SybeRia.FilesList;

import java.io.IOException;

public class DeviseParam 
{
	private final BinomRep wnd;
	
	public DeviseParam(BinomRep wn)
	{
		wnd = wn;
	}
	
	/**Получение основных параметров прибора
	 * - serial
	 * - mainstype
	 * - device*/
	public boolean GetDevParams(BinomSession ses, FilesList flList, Device dev) throws IOException
	{
		wnd.SetCurDescription(dev.GetIpAddr(false), "Получение vars.sht");
		if(dev.m_sDevType.isEmpty())
		{
			String sData = ses.GetHtmlData("http://" + ses.GetIpAddress(false) + "/utils/vars.sht");//получение деталей прибора
			if(sData.isEmpty()) return false;
			dev.m_sDevType = GetVarsShtParam(sData, "device");
			
			String sSerial = GetVarsShtParam(sData, "serial");
			// A missing or "0" serial stops the call here, before mainstype, voltage and currency
			// are read.
			if(sSerial.isEmpty() || sSerial.compareToIgnoreCase("0") == 0) return false;
			// Parsing and re-formatting makes the serial canonical, e.g. "00123" becomes "123". A
			// non-numeric serial throws an unchecked NumberFormatException.
			dev.m_sDevSerial = String.format("%s", Integer.parseInt(sSerial));
			
			// A key absent from the response yields "", so these parses throw
			// NumberFormatException.
			dev.m_nDevMainstype = Integer.parseInt(GetVarsShtParam(sData, "mainstype"));
			dev.m_fVoltage = Float.parseFloat(GetVarsShtParam(sData, "voltage"));
			dev.m_fCurrency = Float.parseFloat(GetVarsShtParam(sData, "currency"));

		}
		
		if(dev.m_sConnectionName.isEmpty())	//получение запускного паспорта прибора
		{
			String sPassport = ses.GetHtmlData("http://" + ses.GetIpAddress(false) + "/~passport");
			// An empty passport response gives "" for both values, so the connection name stays
			// empty and the next call requests the passport again.
			dev.m_sStationVoltage = GetPassportParam(sPassport, "StationVoltage");
			dev.m_sConnectionName = GetPassportParam(sPassport, "ConnectionName");
			
			ProgramFolders Folders = new ProgramFolders();
			// Both folders are derived from serial, station voltage and connection name, and they
			// are scanned in this order.
			String sDir = Folders.GetReportsDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
			flList.GetFilesList(dev, sDir, true);
			sDir = Folders.GetSumRepDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
			flList.GetFilesList(dev, sDir, true);
		}
		return true;
	}
	
	/**паспорт-представление
	 * @param sXml настоящий/запускной паспорт-представление
	 * @param sParamName имя параметра
	 */
	private String GetPassportParam(String sXml, String sParamName)
	{
		if(sXml.isEmpty())	return "";
		String sParamValue = "";
	    // Example: <Item name="ConnectionName" value="A/B" ...> yields "A-B". Slashes become
	    // dashes before the value reaches the folder paths built in GetDevParams.
	    String sStrartFirst = "<Item name=\"" + sParamName + "\" value=\"";
	    int nPosStart = sXml.indexOf(sStrartFirst);//начало
	    // When the prefix is absent, nPosStart is -1 and this search may still find a quote, but
	    // the check below rejects the pair.
	    int nPosEnd = sXml.indexOf("\"", nPosStart + sStrartFirst.length());//конец, после имеются аттрибуты
	    if(nPosStart != -1 && nPosEnd != -1)
	    {
	    	sParamValue = sXml.substring(nPosStart  + sStrartFirst.length(), nPosEnd);
	    	sParamValue = sParamValue.replaceAll("&quot;", "");
	    	sParamValue = sParamValue.replaceAll("/", "-");
	    }
	    return sParamValue;	    
	}
	
	private String GetVarsShtParam(String sVarsSht, String sParamName)
	{
		// Empty input returns "0", but a missing key returns "". The pattern needs exactly one
		// space after the colon, e.g. "serial": "123" yields 123.
		if(sVarsSht.isEmpty())	return "0";
		String sType = "";
	    String sStrartFirst = "\"" + sParamName + "\": \"";
	    int nPosStart = sVarsSht.indexOf(sStrartFirst);//начало
	    int nPosEnd = sVarsSht.indexOf("\"", nPosStart + sStrartFirst.length());//конец, после имеются аттрибуты
	    if(nPosStart != -1 && nPosEnd != -1)
	    {
	    	sType = sVarsSht.substring(nPosStart  + sStrartFirst.length(), nPosEnd);
	    }
	    return sType;	    
	}
}
