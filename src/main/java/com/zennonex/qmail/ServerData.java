/*
 * Builds and sends one HTML mail over SMTP with authentication and STARTTLS. The constructor
 * stores the sender, password, recipients, content, '*'-separated attachment paths and a server
 * code, and sets the SMTP properties. createEmailMessage then builds the MimeMessage from those
 * fields, and sendEmail connects to the host chosen by the same server code and sends it. The
 * calls must come in that order, because sendEmail uses the session and message that
 * createEmailMessage stores in fields.
 */
package com.zennonex.qmail;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ServerData {

	/**
	 * All four ports are 587, so the port is the same whichever server branch runs; only the host
	 * chosen in sendEmail differs.
	 */
	final String emailPortGmail = "587";
	final String emailPortAol = "587";
	final String emailPortYahoo = "587";
	final String emailPortOutlook = "587";
	final String smtpAuth = "true";
	final String starttls = "true";
	final String emailHostGmail = "smtp.gmail.com";
	final String emailHostAol = "smtp.aol.com";
	final String emailHostYahoo = "smtp.mail.yahoo.com";
	final String emailHostOutlook = "smtp-mail.outlook.com";
	
	String fromEmail;
	String fromPassword;
	String toEmailList;
	String emailSubject;
	String emailBody;
	String attachments;
	String ccBcc;
	String server;
 
	Properties emailProperties;
	Session mailSession;
	MimeMessage emailMessage;

	public ServerData() {
 
	}
 
	/**
	 * Constructor with parameters
	 * @param fromEmail
	 * 		from what email
	 * @param fromPassword
	 * 		password of "from email"
	 * @param toEmailList
	 * 		to mail
	 * **/
	public ServerData(String fromEmail, String fromPassword, 
			String toEmailList, String emailSubject, String emailBody, String attachment, String ccBcc, String server) {
		this.fromEmail = fromEmail;
		this.fromPassword = fromPassword;
		this.toEmailList = toEmailList;
		this.emailSubject = emailSubject;
		this.emailBody = emailBody;
		this.attachments = attachment;
		this.ccBcc = ccBcc;
		this.server = server;
 
		emailProperties = System.getProperties();		
		// server must not be null. Codes "1", "2" and "3" take their own branches, and any other
		// value takes the last one.
		if(this.server.equals("1")) {
			emailProperties.put("mail.smtp.port", emailPortAol);
		} else if(this.server.equals("2")) {
			emailProperties.put("mail.smtp.port", emailPortYahoo);
		} else if(this.server.equals("3")) {
			emailProperties.put("mail.smtp.port", emailPortOutlook);
		} else {
			emailProperties.put("mail.smtp.port", emailPortGmail);
		}
		emailProperties.put("mail.smtp.auth", smtpAuth);
		emailProperties.put("mail.smtp.starttls.enable", starttls);
		Log.i("GMail", "Mail server properties set.");
	}//ServerData with parameters
 
	public MimeMessage createEmailMessage() throws AddressException,
	MessagingException, UnsupportedEncodingException {
 
		mailSession = Session.getDefaultInstance(emailProperties, null);
		emailMessage = new MimeMessage(mailSession);
 
		emailMessage.setFrom(new InternetAddress(fromEmail, fromEmail));
		// When there is a cc/bcc value, both addresses are added as CC and no TO recipient is set;
		// otherwise toEmailList is the only TO. Each string is parsed as a single InternetAddress.
		if (ccBcc.length() > 0) {
			emailMessage.addRecipient(Message.RecipientType.CC, new InternetAddress(toEmailList));
			emailMessage.addRecipient(Message.RecipientType.CC, new InternetAddress(ccBcc));
		} else {
			emailMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmailList));
		}
		emailMessage.setSubject(emailSubject);
			
			if (attachments.length() > 0) {
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(emailBody, "text/html");// for a html email
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				
				// attachment paths are separated by '*'
				if(attachments.substring(attachments.length()-1).equals("*")) {
					attachments = attachments.substring(0, attachments.length()-1);
				}
				String[] myStringArray = attachments.split("\\*");
				for (int s = 0; s < myStringArray.length; s++) {
					messageBodyPart = new MimeBodyPart();
					try {
						// Opening and closing the file first makes a missing or unreadable path
						// throw IOException here. The catch skips that attachment, so the mail
						// still goes out with the body and the other files.
						new FileInputStream(myStringArray[s]).close();
						messageBodyPart.attachFile(myStringArray[s]);
						multipart.addBodyPart(messageBodyPart);
					} catch (IOException ex) {
						ex.printStackTrace();
				    }
				}
				
				emailMessage.setContent(multipart);
			} else {
				emailMessage.setContent(emailBody, "text/html");// for a html email
			}
 
		Log.i("GMail", "Email Message created.");
		return emailMessage;
	}//createEmailMessage
 
	public void sendEmail() throws AddressException, MessagingException {	
	    
	    // mailSession and emailMessage are set only by createEmailMessage, which must have run
	    // before this.
	    Transport transport = mailSession.getTransport("smtp");
	    if(server.equals("1")) {
	    	transport.connect(emailHostAol, fromEmail, fromPassword);
		} else if(server.equals("2")) {
		    transport.connect(emailHostYahoo, fromEmail, fromPassword);
		} else if(server.equals("3")) {
		    transport.connect(emailHostOutlook, fromEmail, fromPassword);
		} else {
			transport.connect(emailHostGmail, fromEmail, fromPassword);
		}

	    Log.i("GMail","allrecipients: "+emailMessage.getAllRecipients());
	    try {
	    	transport.sendMessage(emailMessage, emailMessage.getAllRecipients());
	    } finally {
	    	transport.close();
	    }
	    Log.i("GMail", "Email sent successfully.");
	}//sendEmail
 
}// ServerData
