package com.pelviza.dms.alarms;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.embr.util.PropertiesManager;
import net.embr.util.log.Log;

/**
 * Sends an alarm e-mail through the SMTP server named in the settings.
 */
public class EmailAlarmAction implements AlarmAction
{
	private static final String SMTP_HOST_PROP = "devmgmtservices.alarms.smtp.host";
	private static final String SMTP_PORT_PROP = "devmgmtservices.alarms.smtp.port";
	
	private String from;
	private String to;		// one or more addresses, comma separated
	private String cc;		// as to; null or empty for none
	private String subject;
	private String body;
	private String priority;	// "high" or "normal" (null: normal)
	
	public EmailAlarmAction(String from, String to, String cc, String subject, String body, 
			String priority)
	{
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.subject = subject;
		this.body = body;
		this.priority = priority;
	}
	
	/**
	 * Sends the mail; a failure is logged.
	 * 
	 * @see com.pelviza.dms.alarms.AlarmAction#execute()
	 */
	public void execute()
	{
		PropertiesManager pm = PropertiesManager.getInstance();
		Properties props = new Properties();
		props.put("mail.smtp.host", pm.getProperty(SMTP_HOST_PROP, "127.0.0.1"));
		// The port goes into the JavaMail properties as text, so the default 25 is stored as "25".
		props.put("mail.smtp.port", String.valueOf(pm.getIntProperty(SMTP_PORT_PROP, 25)));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			// InternetAddress.parse splits the comma-separated list, so "a@x, b@y" gives two
			// recipients. A malformed address throws, the catch below logs it, and no mail is
			// sent.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			// A null, empty or whitespace-only cc adds no CC recipients.
			if (cc != null && cc.trim().length() > 0)
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			message.setSubject(subject);
			message.setText(body);
			// X-Priority: 1 is highest, 3 normal
			message.setHeader("X-Priority", "high".equalsIgnoreCase(priority) ? "1" : "3");
			message.setSentDate(new Date());
			Transport.send(message);
		} catch (Exception e) {
			// Logs address, message and transport failures together, naming the subject and the
			// recipients.
			Log.log(this, "Alarm e-mail \"" + subject + "\" to " + to + " not sent: " + e.toString(), 
					4, 66);
		}
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
}
