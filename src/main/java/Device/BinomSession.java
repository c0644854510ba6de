/*
 * Keeps one HTTP session with a Binom device through Apache HttpClient, with connect, pool and
 * read timeouts set from a value in seconds. Login posts the credentials to /~login; GetBinData
 * and GetHtmlData then send GETs through the ReqExec retry loop. If the status line reads
 * "Unauthorized", they rebuild the client with Reconnect, call Login again and send the request
 * once more. GetHtmlData turns the body into text by content type, using GetXmlData and
 * GetEncoding for a declared charset. The two fetch methods and AddToLog are synchronized on this
 * object, while Login, Logout and GetPostReq are not.
 */
package Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// Класс содержит сессию устройства Binom
public class BinomSession {

	private final String sAlias;							// Имя устройства
	private final String sIpAddress;						// Ip-адрес
	private final String sLogin; 							// Логин
	private final String sPassword;							// Пароль
	/**
	 * Not final because Reconnect swaps in a new client; every request method reads this field at
	 * call time, so they all use whichever client is current.
	 */
	private CloseableHttpClient httpclient = null;			// HTTP клиент
	private final RequestConfig config;						// Таймауты соединения
	private final Logger Log;								// Передача данных в лог файл
	private final Logger ErrorLog;							// Передача данных в файл с ошибками
	
	public boolean bArchData;								// Получены архивные данные
	public String sSessionId;								// Идентификатор сессии
	public double dRecInfo;									// Информация о записи
	/**
	 * Bounds the loops in Login and ReqExec; with zero or a negative value Login returns false
	 * without sending anything, and ReqExec throws at once.
	 */
	private final int m_nRetriesCount;						// Количество попыток повторной отправки запроса
	/**
	 * Holds HTTP status codes that AddToErrorLog leaves out of the error file; the caller still
	 * writes them to the main log.
	 */
	private final Vector<Integer> vNotLogErrors;			// Код ошибки не писать в файл с ошибками
	
	public BinomSession(Device dev, FileToLog lf, boolean bNeedLog, 
			FileToLog ErLog, int timeout, Vector<Integer> vNotLogEr) {
		
    	sAlias		= dev.GetAlias();
    	sIpAddress	= dev.GetIpAddr(false);
    	sLogin		= dev.GetLogin(); 
    	sPassword	= dev.GetPassword();
    	bArchData	= false;
    	sSessionId	= "";
    	dRecInfo	= 0.0;
    	m_nRetriesCount = dev.GetRetriesCount();
    	// Only the main log depends on bNeedLog; the error log below is always created with true.
    	Log			= new Logger(lf, sLogin, bNeedLog);
    	ErrorLog	= new Logger(ErLog, sLogin, true);
    	// Sized to the source and filled element by element, so this session has its own vector
    	// and later changes to the caller's vector do not reach it.
    	vNotLogErrors = new Vector<>(vNotLogEr.size());
    	
    	for(int nEr : vNotLogEr)
    		vNotLogErrors.add(nEr);
    	
    	// The timeout is in seconds and each HttpClient limit is in milliseconds, so timeout 30
    	// gives 30000 ms for connecting, leasing a pooled connection and waiting on the socket.
    	config = RequestConfig.custom().setConnectTimeout(timeout * 1000).
    			setConnectionRequestTimeout(timeout * 1000).
    			setSocketTimeout(timeout * 1000).build();
    	httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
	}
    
	// Вернуть имя устройства
    public String GetBinomAlias() {
    	return sAlias;
    }
    
    // Вернуть IP-адрес устройства
    public String GetIpAddress(boolean bDir) {
    	
    	if(!bDir)
    		return sIpAddress;
    	
    	String sAdr = sIpAddress;
    	
    	if(sIpAddress.contains(":")) {
    		int nPos = sIpAddress.indexOf(":");
    		sAdr = sIpAddress.substring(0, nPos);
    	}
    	
    	return sAdr;
    }
    
    // Пересоздание сессии 
    private void Reconnect() {
    	
    	// The old client is closed before the new one is built with the same config. Callers
    	// follow this with Login, because the new client starts with no authorization of its own.
    	try {
			httpclient.close();
			httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
		}
		catch (IOException e) 
		{ e.printStackTrace(); }
    }
    
    // Выполнение авторизации 
    public boolean Login() {

   		HttpPost httpPost;
   		boolean bRes = false;
   		
   		// Each pass sends a fresh form POST. Only status 200 ends the loop with true; any other
   		// status or an exception is logged and the next attempt follows.
   		for(int n = 0; n < m_nRetriesCount; n++){
   		 	
   	   		try {
   	   			
   	   			Log.PrintLog(sIpAddress, "Авторизация");
   	   			
   	   			httpPost = new HttpPost("http://" + sIpAddress + "/~login");
   	   		    List <NameValuePair> nvps = new ArrayList <>();
   	   		    nvps.add(new BasicNameValuePair("login", sLogin));
   	   		    nvps.add(new BasicNameValuePair("password", sPassword));
   	   		    nvps.add(new BasicNameValuePair("noredirect", "true"));
   	   		    // The form body is URL-encoded as login=...&password=...&noredirect=true.
   	   		    httpPost.setEntity(new UrlEncodedFormEntity(nvps));
   	   		    CloseableHttpResponse resp = httpclient.execute(httpPost);
   	   		    
   	   		    try {
   	   		    	Log.PrintLog(sIpAddress, "Login. Status resp: " + resp.getStatusLine());
   	   		    	
   	                if (resp.getStatusLine().getStatusCode() == 200) {
   	                	bRes = true;
   	                	// The break leaves from inside the inner try, so the finally below still
   	                	// closes the response.
   	                	break;
   	                }
   	                else 
   	                	ErrorLog.PrintLog(sIpAddress, "Login. Неудачная авторизация. " + 
   	   		    			"Status resp: " + resp.getStatusLine());
   	   		    } finally {
   	   		    	resp.close();
   	   		    }
   	   		} catch (ClientProtocolException e) {
   	   			ErrorLog.PrintLog(sIpAddress, "Login. ClientProtocolException: " + e.getMessage());
   	   		} catch (IOException e) {
   	   			ErrorLog.PrintLog(sIpAddress, "Login. IOException: " + e.getMessage());
   	   		}
   		}
   		
   		return bRes;
   	}

    // Выход из сессии 
    public void Logout() {
    	
       	HttpGet httpGet;
       	
    	// A single attempt: the status is only logged and never checked, and failures are written
    	// to the error log rather than thrown.
    	try {
    		Log.PrintLog(sIpAddress, "Закрытие сессии");
    		
    		httpGet = new HttpGet("http://" + sIpAddress + "/~logout");
    		CloseableHttpResponse resp = httpclient.execute(httpGet);
    		
    		try {
    			Log.PrintLog(sIpAddress, "Logout. Status resp: " + resp.getStatusLine());
    		} finally {
    			resp.close();
    		}
    	} catch (ClientProtocolException e) {
    		ErrorLog.PrintLog(sIpAddress, "Logout. ClientProtocolException: " + e.getMessage());
    	} catch (IOException e) {
    		ErrorLog.PrintLog(sIpAddress, "Logout. IOException: " + e.getMessage());
    	}
    }
    
    // Отсылка запроса с ограниченим на количество попыток повторной отсылки
    private CloseableHttpResponse ReqExec(CloseableHttpResponse resp, HttpGet httpGet, 
    		String sParam) throws IOException {
    	
		boolean bRes = false;
		
		// Sends the same request up to m_nRetriesCount times. With 3 that is at most three
		// executes, and the "repeat" message appears before the 2nd and 3rd. Any HTTP response
		// counts as success here, whatever its status; only exceptions cause another try.
		for(int n = 0; n < m_nRetriesCount; n++) {
			try {
				if(n > 0)
					Log.PrintLog(sIpAddress, "Повторный запрос");
				
				resp = httpclient.execute(httpGet);
				bRes = true;
				break;
			} catch (ClientProtocolException e) {
				ErrorLog.PrintLog(sIpAddress, "ReqExec. ClientProtocolException: " + e.getMessage() + 
						", sParam: " + sParam);
			} catch (IOException e) {
				ErrorLog.PrintLog(sIpAddress, "ReqExec. IOException: " + e.getMessage() +
						", sParam: " + sParam);
			}
		}

		if(!bRes) {
			// Raised only when every attempt threw; it carries no message, and the callers'
			// IOException handlers catch it.
			throw new IOException();
		}

		return resp;
    }
    
    // Выполнение Post-запроса
    public String GetPostReq(String sParam) {
      	 
       	HttpPost httppost;
       	HttpEntity entity;
    	String sXml = "";

       	try {
       		// sParam must be a full URL; the POST has no body, no retry and no synchronization,
       		// and the method returns "" if it fails.
       		httppost = new HttpPost(sParam);
       		CloseableHttpResponse resp = httpclient.execute(httppost);

       		try {
       			entity = resp.getEntity();
       			// The body is always decoded as windows-1251, with no check of the declared
       			// charset.
       			sXml = EntityUtils.toString(entity, "windows-1251");
       		} finally {
       			resp.close();
       		}
       	} catch (ClientProtocolException e) {
       		ErrorLog.PrintLog(sIpAddress, "GetPostReq. ClientProtocolException: " + e.getMessage() +
       				", sParam: " + sParam);
       	} catch (IOException e) {
       		ErrorLog.PrintLog(sIpAddress, "GetPostReq. IOException: " + e.getMessage() +
       				", sParam: " + sParam);
       	}
        
       	return sXml;
    }
    
	// Возврат тела ответа в бинарном файле
    synchronized public byte[] GetBinData(String sParam) throws IOException {
    
    	CloseableHttpResponse response = null;
    	HttpGet httpGet;
    	HttpEntity entity;
    	byte[] bData = null;

    	try {
      		Log.PrintLog(sIpAddress, sParam);
       		httpGet = new HttpGet(sParam);
      		// The response argument is null here; ReqExec returns a new response or throws, and
      		// the throw lands in the IOException handler below.
      		response = ReqExec(response, httpGet, sParam);
      		
      		try {
            	// Matches the text of the status line, such as "HTTP/1.1 401 Unauthorized". The
            	// result of Login is ignored, and the second execute runs once, outside the retry
            	// loop.
            	if(response.getStatusLine().toString().contains("Unauthorized")) {
                	Log.PrintLog(sIpAddress, "response1: " + response.getStatusLine().toString());
                	Log.PrintLog(sIpAddress, "Повторная авторизация");
                	response.close();
                	Reconnect();
                	Login();
                	httpGet = new HttpGet(sParam);
                	response = httpclient.execute(httpGet);
                	Log.PrintLog(sIpAddress, "Status response1: " + response.getStatusLine());
            	}

      			// This tests whichever response is current, the first one or the one sent after
      			// re-login.
      			if(response.getStatusLine().getStatusCode() == 200) {
      				
                	Log.PrintLog(sIpAddress, "Status response1-2: " + response.getStatusLine());

                    entity = response.getEntity();
                    
                    if (entity != null) {
                    	String sConType = entity.getContentType().toString();

                    	// Bytes are kept only for an octet-stream content type; any other type
                    	// leaves bData null even on status 200.
                    	if(sConType.contains("application/octet-stream")) 
                    		bData = EntityUtils.toByteArray(entity);
                    }
                    
                    // Releases whatever remains of the entity, including one that was never read
                    // because its type did not match.
                    EntityUtils.consume(entity);
                } 
      			else {
                	Log.PrintLog(sIpAddress, "GetBinData. StatusCode: " + response.getStatusLine().getStatusCode() + 
                			" (" + response.getStatusLine().getReasonPhrase() + "), sParam: " + sParam);
                	
                	// Goes through the filter, so codes listed in vNotLogErrors reach only the
                	// main log.
                	AddToErrorLog("GetBinData. StatusCode: ", response.getStatusLine().getStatusCode(), 
                			response.getStatusLine().getReasonPhrase(), sParam);
                }            
      		} 
      		finally {
      			// Closes the current response, which after re-login is the second one; the first
      			// was closed just before Reconnect.
      			response.close();
      		} 
    	} catch (NoHttpResponseException e) {
    		Log.PrintLog(sIpAddress, "NoHttpResponseException: " + e.getMessage() + ", sParam: " + sParam);
    		ErrorLog.PrintLog(sIpAddress, "GetBinData. NoHttpResponseException: " + e.getMessage() +
    				", sParam: " + sParam);
    	} catch (ClientProtocolException e) {
    		Log.PrintLog(sIpAddress, "ClientProtocolException, sParam: " + sParam);
    		ErrorLog.PrintLog(sIpAddress, "GetBinData. ClientProtocolException: " + e.getMessage() +
    				", sParam: " + sParam);
    	} catch (IOException e) {
    		Log.PrintLog(sIpAddress, "IOException");
    		ErrorLog.PrintLog(sIpAddress, "GetBinData. IOException: " + e.getMessage() +
    				", sParam: " + sParam);
    		throw new IOException();
    	}
    	
    	return bData;
    }
    
    // Возврат тела ответа в html-файле
    synchronized public String GetHtmlData(String sParam) throws IOException {
    
    	String sXml = "";
    	HttpGet httpGet;
    	CloseableHttpResponse response = null;
    	
    	try {
      		Log.PrintLog(sIpAddress, sParam);
       		httpGet = new HttpGet(sParam);
       		response = ReqExec(response, httpGet, sParam);

            try {
            	// Same re-login sequence as in GetBinData, with the same single unretried request
            	// afterwards.
            	if(response.getStatusLine().toString().contains("Unauthorized")) {
                	Log.PrintLog(sIpAddress, "response1: " + response.getStatusLine().toString());
                	Log.PrintLog(sIpAddress, "Повторная авторизация");
                	response.close();
                	Reconnect();
                	Login();
                	httpGet = new HttpGet(sParam);
                	response = httpclient.execute(httpGet);
                	Log.PrintLog(sIpAddress, "Status response1: " + response.getStatusLine());
            	}

            	if(response.getStatusLine().getStatusCode() == 200) {
                	
                	Log.PrintLog(sIpAddress, "Status response1-2: " + response.getStatusLine());

                    HttpEntity entity = response.getEntity();
                     
                     if (entity != null) {
 
                    	 byte[] bt;
                    	 String sConType = entity.getContentType().toString();
                    	 
                    	 Log.PrintLog(sIpAddress, "sConType: " + sConType);
                    	 
                    	 if(sConType.contains("application/octet-stream")) {
                    		 bt = EntityUtils.toByteArray(entity);
                    		 // Octet-stream bodies are decoded with the platform default charset.
                    		 sXml = new String(bt);
                    	 }
                    	 else {
                    		 
                    		 // Tests the entity's own string form, not the sConType computed
                    		 // above.
                    		 if(entity.toString().contains("text/plain")) {
                    			 // ISO-8859-1 maps each byte to one char, so getBytes gets the raw
                    			 // bytes back before decoding them as UTF-8. For example, bytes D0
                    			 // 9F become "Ð" plus U+009F, then the same two bytes, then "П".
                    			 sXml = EntityUtils.toString(entity, "ISO-8859-1");
                    			 sXml = new String(sXml.getBytes("ISO-8859-1"),"UTF-8");
                    		 }
                    		 else {
                    			 // Whether X-Content-length is present, not its value, picks the
                    			 // line-by-line path in GetXmlData.
                    			 Header hd = response.getFirstHeader("X-Content-length");
                    			 sXml = GetXmlData(entity, hd);
                    		 }
                    		 
                    		 Log.PrintLog(sIpAddress, "GetXmlData entity1: " + entity);
                    	 }
                     }

                     EntityUtils.consume(entity);
                } 
            	else {
                	Log.PrintLog(sIpAddress, "GetHtmlData. StatusCode: " + response.getStatusLine().getStatusCode() + 
                			" (" + response.getStatusLine().getReasonPhrase() + "), sParam: " + sParam);
                	
                	AddToErrorLog("GetHtmlData. StatusCode: ", response.getStatusLine().getStatusCode(), 
                			response.getStatusLine().getReasonPhrase(), sParam);
                	// Returning from inside the try still runs the finally, so the response is
                	// closed.
                	return "";
                }            
            } 
            finally {
            	response.close();
            } 
    	} catch (NoHttpResponseException e) {
    		Log.PrintLog(sIpAddress, "NoHttpResponseException: " + e.getMessage() + ", sParam: " + sParam);
    		ErrorLog.PrintLog(sIpAddress, "GetHtmlData. NoHttpResponseException: " + e.getMessage() +
    				", sParam: " + sParam);
    	} catch (ClientProtocolException e) {
    		Log.PrintLog(sIpAddress, "ClientProtocolException, sParam: " + sParam);
    		ErrorLog.PrintLog(sIpAddress, "GetHtmlData. ClientProtocolException: " + e.getMessage() +
    				", sParam: " + sParam);
    	} catch (IOException e) {
    		Log.PrintLog(sIpAddress, "IOException, sParam: " + sParam);
    		ErrorLog.PrintLog(sIpAddress, "GetHtmlData. IOException: " + e.getMessage() +
    				", sParam: " + sParam);
    		// As in GetBinData, only NoHttpResponseException and ClientProtocolException become a
    		// return value, here the empty or partly built string; other IO errors are raised
    		// again.
    		throw new IOException();
    	}

       	return sXml;
    }

    // Возврат тела ответа в xml-файле
    private String GetXmlData(HttpEntity entity, Header hd) throws IOException{
    	
    	String sXml;
    	
    	if(hd != null) {
    		BufferedReader bufReader = new BufferedReader(new InputStreamReader(entity.getContent(), "windows-1251"));
    		String sLine = "";
    		boolean bEncFound = false;
    		String sEncoding = "";
    		String sHeader = "";
    		StringBuilder sb = new StringBuilder();
                    		 
    		// Lines are gathered into sHeader until "encoding=" and a closing quote both appear.
    		// From that line on, each line is re-encoded to windows-1251 bytes and decoded with
    		// the declared charset; earlier lines are left as read. Only an encoding= attribute
    		// switches this on, so charset= alone leaves every line as read. Each line is joined
    		// back with "\r\n" whatever the original line break was.
    		while ((sLine = bufReader.readLine()) != null) {
    		         
    			if(!bEncFound) {
    				sHeader += sLine;
    				int nPosStart = sHeader.indexOf("encoding=");
    				int nPosEnd = sHeader.indexOf("\"", nPosStart + 10);
    		         	
    				if(nPosStart != -1 && nPosEnd != -1) {
    					bEncFound = true;
    					// sHeader contains "encoding=" at this point, so GetEncoding takes its
    					// first branch.
    					sEncoding = GetEncoding(sHeader, sIpAddress); 
    				}
    			}
    		         	
    			if(bEncFound && sEncoding.compareToIgnoreCase("windows-1251") != 0)
    				sLine = new String(sLine.getBytes("windows-1251"), sEncoding);
    		         	
    			sb.append(sLine);
    			sb.append("\r\n");
    		}
                         
    		bufReader.close();
    		sXml = sb.toString(); 
    	}
    	else {
    		// Reads the whole body as windows-1251 and then looks for a declaration anywhere in
    		// the text; an empty result from GetEncoding leaves the text as it is.
    		sXml = EntityUtils.toString(entity, "windows-1251");
    		String sEncoding = GetEncoding(sXml, sIpAddress); 
    		 
    		if(sEncoding != null && !sEncoding.isEmpty()) {
    			if(sEncoding.compareToIgnoreCase("windows-1251") != 0)
    				sXml = new String(sXml.getBytes("windows-1251"), sEncoding);
    		}	                    		 
    	}
    	
    	return sXml;
    }
    
    // Определить кодировку по атрибуту encoding или charset
    private String GetEncoding(String sXml, String sRemoteAddr) {
    	
    	String sEncoding = "";
    	int nPosStart = sXml.indexOf("encoding=");
    	// The offset 10 is the length of "encoding=" plus the opening quote. For encoding="UTF-8"
    	// the substring starts at U and stops at the next quote, giving "UTF-8".
    	int nPosEnd = sXml.indexOf("\"", nPosStart + 10);
    	
    	if(nPosStart == -1 || nPosEnd == -1) {
    		nPosStart = sXml.indexOf("charset=");
    	    // "charset=" is 8 characters and usually has no quote after it, so in
    	    // content="text/html; charset=windows-1251" the value runs up to the closing quote of
    	    // the whole attribute, giving windows-1251. If neither pattern is found the result is
    	    // "".
    	    nPosEnd = sXml.indexOf("\"", nPosStart + 8);
    	    
    	    if(nPosStart != -1 && nPosEnd != -1) {
    	    	sEncoding = sXml.substring(nPosStart + 8, nPosEnd);
    	    	Log.PrintLog(sRemoteAddr, "GetXmlData charset: '" + sEncoding + "'");
    	    } 
       	} else {
    		sEncoding = sXml.substring(nPosStart + 10, nPosEnd);
    		Log.PrintLog(sRemoteAddr, "GetXmlData encoding: '" + sEncoding + "'");
       	}
    	
    	return sEncoding;
    }
    
    // Записать лог о неудачном запросе, если код класса ошибки разрешен для записи
    private void AddToErrorLog(String sText, int nStatusCode, String sReason, String sParam) {
    	
    	// Only the status code is checked against the exclusion list; with 404 in the list, 404
    	// responses are skipped here and every other code is written.
    	if(!vNotLogErrors.contains(nStatusCode))
    		ErrorLog.PrintLog(sIpAddress, sText + nStatusCode + 
    				" (" + sReason + "), sParam: " + sParam);
    }

    // Записать данные в файл с логом
    synchronized public void AddToLog(String sText) {
    	// Being synchronized, this waits while GetBinData or GetHtmlData is running on the same
    	// session, so its entry is written between their log lines rather than among them.
    	Log.PrintLog(sIpAddress, sText);
    }
}
