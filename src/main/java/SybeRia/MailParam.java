package SybeRia;

/**
 * Holds one mail account's SMTP and POP3 endpoints, login and addresses; every field starts empty
 * or false.
 */
public class MailParam
{
	public String sSmtpHost;
	public String sSmtpPort;
	public String sPop3Host;
	public String sPop3Port;
	public String sUserName;
	public String sPassword;
	public String sFromAdr;
	public String sMailAddress;
	/**
	 * When true, Mail uses smtps and pop3s with SSL properties.
	 */
	public boolean bSsl;
	public String sCertPath;
	
	public MailParam()
	{
		sSmtpHost="";
		sSmtpPort="";
		sPop3Host="";
		sPop3Port="";
		sUserName="";
		sPassword="";
		sFromAdr="";
		sMailAddress="";
		bSsl=false;
		sCertPath="";
	}
}
