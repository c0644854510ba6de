/*
 * Packs report files into in-memory zip archives, mails them over SMTP to the configured accounts,
 * and reads XML payloads from a POP3 inbox. SendFiles splits the list into chunks of
 * nMaxFilesCount and zips each chunk with MakeZipArchive. It then passes the archive to
 * SendAllAdr, which selects MailParam entries and calls SendEmail. Success is recognised only by
 * comparing the text SendEmail returns with its success string. SendErrorMail resends the lists
 * that SendAllAdr recorded as failed, keyed by address.
 */
package SybeRia;

import Accessory.DateTimeClass;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

public class Mail
{
	public int nSendTimeHours;
	public int nSendTimeMins;
	/**
	 * This is the most files put into one archive and one message; longer lists are sent in
	 * several chunks.
	 */
	public int nMaxFilesCount;

	public boolean bSendAllReports;
	public boolean bSendPowerConsumption;
	public boolean bSendQualityStat;
	
	/**
	 * These accounts are used for sending; GetEmail reads only the first one.
	 */
	public Vector<MailParam> vMailParams;
	SybeRiaUI wnd;
	
	public Mail()
	{
		nSendTimeHours = -1;
		nSendTimeMins = -1;
		nMaxFilesCount = 30;
		
		bSendAllReports = true;
		bSendPowerConsumption = true;
		bSendQualityStat = true;
		
		vMailParams = new Vector<MailParam>();
	}
	
	public void SetWnd(SybeRiaUI w)
	{
		wnd = w;
	}
	
	public void SendErrorMail(Hashtable<String, Vector<String>> htSendFilesList, String sConnectionName, String sPeriod, String sIpAdr)
	{
		Iterator<Map.Entry<String, Vector<String>>> iter = htSendFilesList.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, Vector<String>> entry = iter.next();
			String sMailAdr = entry.getKey();
			Vector<String> vList = entry.getValue();
			// A null error table is passed so that a failed resend is not recorded again; the
			// entry simply stays for the next call.
			if(SendFiles(vList, null, sConnectionName, sPeriod, sMailAdr, sIpAdr) == true)
			{
				vList.clear();
				// Removing through the iterator lets the map shrink while it is being walked,
				// without a ConcurrentModificationException.
				iter.remove();
			}
		}
	}
	
	public boolean SendFiles(Vector<String> vSendFilesList, Hashtable<String, Vector<String>> htError, 
						  String sConnectionName, String sPeriod, String sMailAdr, String sIpAdr)
	{
		ByteArrayOutputStream os = null;
		boolean bResult = false;

		if(vSendFilesList.size() > nMaxFilesCount)
		{						
			Vector<String> vList = new Vector<>();
			for(int n = 0; n < vSendFilesList.size(); n++)
			{
				int nCount = 0;
				// Chunk sizes are computed from the index; with 70 files and a maximum of 30, n =
				// 0 and 1 take 30 each, n = 2 takes 10, and n = 3 gives 0 and ends the loop.
				if(vSendFilesList.size() - nMaxFilesCount * n >= nMaxFilesCount)
					nCount = nMaxFilesCount;
				else
					nCount = vSendFilesList.size() - nMaxFilesCount * n;
				if(nCount <= 0) break;
				
				//Записывается в вектор и энные файлы
				for(int i = 0; i < nCount; i++)
					vList.add(vSendFilesList.get(nMaxFilesCount * n + i));

				//Сжатие файлов
				os = MakeZipArchive(vList);
				if(os == null)
					return false;
				
				//Отсылка всем адресатам
				bResult = SendAllAdr(vSendFilesList, htError, os, sConnectionName, sPeriod, sMailAdr, sIpAdr);
				vList.clear();
				
				// A failed chunk stops the rest from being sent, and bResult then returns false.
				if(!bResult) break;
			}
		}
		else
		{
			//Сжатие файлов
			os = MakeZipArchive(vSendFilesList);
			// Null means zipping failed, so nothing is sent.
			if(os == null)
				return false;
			
			bResult = SendAllAdr(vSendFilesList, htError, os, sConnectionName, sPeriod, sMailAdr, sIpAdr);
		}
		return bResult;
	}
	
	private boolean SendAllAdr(Vector<String> vSendFilesList, Hashtable<String, Vector<String>> htError, 
							  ByteArrayOutputStream bArr, String sConnectionName, String sPeriod, String sMailAdr, String sIpAdr)
	{
		String sResult = "";
		if(sMailAdr.isEmpty() == false)
		{
			for(int n = 0; n < vMailParams.size(); n++)
			{
				MailParam mp = vMailParams.get(n);
				// With an explicit address, only accounts whose sMailAddress matches, ignoring
				// case, are used.
				if(mp.sMailAddress.compareToIgnoreCase(sMailAdr) == 0)
					sResult = SendEmail(bArr, sConnectionName, sPeriod, mp);
			}
		}
		else
		{
			for(int n = 0; n < vMailParams.size(); n++)
			{
				MailParam mp = vMailParams.get(n);
				sResult = SendEmail(bArr, sConnectionName, sPeriod, mp);
				// Without an address, every account is tried, and each failure records the full
				// file list under that account's address for SendErrorMail.
				if(sResult.compareToIgnoreCase("Почта успешно отправлена") != 0 && htError != null)
					htError.put(mp.sMailAddress, vSendFilesList);
			}
		}

		// The result comes from the last account tried, so an earlier success or failure does not
		// count.
		if(sResult.compareToIgnoreCase("Почта успешно отправлена") == 0)
			return true;
		
		return false;
	}
	
	private String SendEmail(ByteArrayOutputStream bArr, String sConnectionName, String sPeriod, MailParam mp)
	{
		String sResult="";
		
    	Properties props = new Properties();
    	if(mp.bSsl ==  true)
    	{
    	    props.setProperty("mail.smtps.auth", "true");
    	    // The socket factory class is named by string, and SSL sending uses the smtps
    	    // transport chosen below.
    	    props.setProperty("mail.smtps.socketFactory.class", "Binom.MailSslContextFactory");
    	    props.setProperty("mail.smtps.socketFactory.port", mp.sSmtpPort);
    	    props.setProperty("mail.smtp.ssl.enable", "true");
    	}
    	else
    	{
    	    props.put("mail.smtp.host", mp.sSmtpHost);
    	    props.put("mail.smtp.auth", "true");
    	    // The port is parsed to an int here, so a non-numeric sSmtpPort throws
    	    // NumberFormatException before any try block.
    	    props.put("mail.smtp.port", Integer.parseInt(mp.sSmtpPort));
    	}
    	props.put("mail.smtp.user", mp.sUserName);
    	props.put("mail.smtp.password", mp.sPassword);
    	props.put("mail.debug", "false");

        String sUserName = mp.sUserName;
        String sPassword = mp.sPassword;
    	Session session = Session.getInstance(props, new Authenticator() {
    		protected PasswordAuthentication getPasswordAuthentication() 
    		{
    			return new PasswordAuthentication(sUserName, sPassword);
            }
    	});
    	
    	try 
    	{
    		MimeMessage message = new MimeMessage(session);
    		message.setFrom(new InternetAddress(mp.sFromAdr));
    		message.setRecipient(Message.RecipientType.TO, new InternetAddress(mp.sMailAddress));
    		message.setSubject("Отчёты " + sConnectionName + " " + DateTimeClass.GetCurDate(0), "utf-8");
    		message.setHeader("Content-Type", "text/plain; charset=UTF-8");

    		boolean bCompress = true;
    		if(bCompress)
    		{
	    		// The whole message body is the zip archive, so no text part is sent with it.
	    		message.setDataHandler(new DataHandler(new ByteArrayDataSource(bArr.toByteArray(), "application/zip")));
	    		String sFileName = "Отчёты за " + sPeriod + "zip";
	    		// MimeUtility encodes the non-ASCII attachment name so that it survives mail
	    		// headers.
	    		sFileName = MimeUtility.encodeText(sFileName, "UTF-8", null);
	    		message.setFileName(sFileName);
    		}

    		Transport trsp;
			if(mp.bSsl)
				trsp = session.getTransport("smtps");
			else
				trsp = session.getTransport("smtp");
    		
			// Host, user and password are passed to connect explicitly, so the connection does not
			// rely only on the session properties.
			trsp.connect(mp.sSmtpHost, mp.sUserName, mp.sPassword);
			message.saveChanges();
            trsp.sendMessage(message, message.getAllRecipients());
            trsp.close();
            // Callers compare against exactly this text to detect success.
            sResult = "Почта успешно отправлена";
    	}
    	catch (MessagingException e) 
    	{
    		e.printStackTrace();
    		// Errors are returned as text and never thrown, so callers see only a string that is
    		// not the success text.
    		sResult = "Ошибка отправления почты: " + e.getMessage();
    	} catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            sResult = "Ошибка отправления почты: " + e.getMessage();
        }
    	return sResult;

	}
	
	private String FileNameFromPath(String sPath)
	{
		String sFileName = sPath;
		// The name is everything after the last slash; for example, "a/b/c.docx" gives
		// "c.docx", and a path without one is returned unchanged.
		int nPos = sPath.lastIndexOf("/");
		if(nPos != -1)
			sFileName = sPath.substring(nPos + 1, sPath.length());
		return sFileName;
	}
	
	private ByteArrayOutputStream MakeZipArchive(Vector<String> vFilesList)
	{
		ByteArrayOutputStream bArr = new ByteArrayOutputStream();
		//Сжатие в архив
		try 
		{
			ZipOutputStream out = new ZipOutputStream(bArr);
			for(int n = 0; n < vFilesList.size(); n++)
			{
				String sFilePath = vFilesList.get(n);
				String sFileName = FileNameFromPath(sFilePath);
				out.putNextEntry(new ZipEntry(sFileName));	
				
				FileInputStream ins = new FileInputStream(sFilePath);
				// The buffer is sized by available() and filled with one read call.
				byte bData[] = new byte[ins.available()];
				ins.read(bData);
				ins.close();
				out.write(bData, 0, bData.length);
				out.closeEntry();
			}
			out.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// Any read or zip error discards the whole archive.
			return null;
		}
		return bArr;
	}

	private String ReadAttachmentFile(MimeBodyPart part)
	{
		String sXml = "";
		try
		{
			InputStream input = part.getInputStream();
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int nRead;
			while((nRead = input.read(buffer)) != -1)
				bOut.write(buffer, 0, nRead);
			// The bytes are decoded with the platform's default charset.
			sXml = new String(bOut.toByteArray());

			int nPos = sXml.indexOf("</message>");
			// The text is kept up to the end of the "</message>" match; without a match, all of it
			// is returned.
			if(nPos != -1)
				sXml = sXml.substring(0, nPos + 10);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
		}
		return sXml;
	}
	
	public void GetEmail(Vector<String> vMessages)
	{
		// Only the first configured account is used, and the vector must not be empty.
		MailParam mp = vMailParams.get(0);
		String sXml="";
		
		String host = mp.sPop3Host;
		String username = mp.sUserName;
		String password = mp.sPassword;

		Properties props = new Properties();
		if(mp.bSsl ==  true)
		{
			props.setProperty("mail.pop3s.socketFactory.class", "Binom.MailSslContextFactory");
			props.setProperty("mail.pop3s.socketFactory.port", mp.sPop3Port);
			props.setProperty("mail.pop3.ssl.enable", "true");
		}
		else
		{
			props.setProperty("mail.pop3.host", host);
			props.setProperty("mail.pop3.port", mp.sPop3Port);
			props.setProperty("mail.pop3.ssl.enable", "false");
		}

		Session session = Session.getInstance(props, null);
		
		try 
		{
			Store store = null;
			if(mp.bSsl)
			{
				// For SSL the credentials travel in the URLName, so connect() is called without
				// arguments.
				URLName url = new URLName("pop3s", host, Integer.parseInt(mp.sPop3Port), "", username, password);
				store = session.getStore(url);
				store.connect();
			}
			else
			{
				store = session.getStore("pop3");
				store.connect(username, password);
			}

			Folder folder = store.getDefaultFolder();
			folder = folder.getFolder("INBOX");
			// The folder is opened READ_WRITE and later closed with true, so messages marked
			// deleted are expunged.
			folder.open(Folder.READ_WRITE);
			Message[] message = folder.getMessages();
				
			for (int i = 0; i < message.length; i++)
			{
				Message msg = message[i];
				String contentType = msg.getContentType();  
				if (contentType.contains("multipart") || contentType.contains("MULTIPART"))
				{
				    Multipart multiPart = (Multipart) msg.getContent();                     

				    for (int j = 0; j < multiPart.getCount(); j++)
				    {
				        MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);
				        // Only parts whose disposition is attachment are read.
				        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
				        {
				        	sXml = ReadAttachmentFile(part);
				        	if(!sXml.isEmpty())
				        		vMessages.add(sXml);
				        }
				    }
				}
				else if (msg.isMimeType("text/xml"))
				{
					sXml = msg.getContent().toString();
					int nPos = sXml.indexOf("</message>");
					if(nPos != -1)
						vMessages.add(sXml.substring(0, nPos + 10));
				}
			}
			folder.close(true);
			store.close();
		} 
		catch (NoSuchProviderException e) 
		{
			e.printStackTrace();
		} 
		catch (MessagingException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
