package com.zennonex.qmail;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * GreenMail on 127.0.0.1 with IMAPS on 993 and SMTP on 587, the ports the app uses; the hosts
 * file in the surefire argLine points the providers' names here. The mailbox is laid out as the
 * app expects from Gmail: LIST "*" gives INBOX first, the sent folder at 5 and spam at 6.
 */
class MailServer {

	static final String USER = "tester@gmail.com";
	static final String PASSWORD = "secret";
	static final String SENT = "Gmail/Sent Mail";
	static final String SPAM = "Gmail/Spam";

	final GreenMail greenMail;
	final GreenMailUser user;

	MailServer() throws Exception {
		System.setProperty("mail.imaps.ssl.trust", "*");
		System.setProperty("mail.smtp.ssl.trust", "*");
		greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(993, "127.0.0.1", "imaps"),
				new ServerSetup(587, "127.0.0.1", "smtp")});
		greenMail.start();
		user = greenMail.setUser(USER, USER, PASSWORD);
		for (String name : new String[] {"Gmail", "Gmail/All Mail", "Gmail/Drafts", "Gmail/Important",
				SENT, SPAM}) {
			greenMail.getManagers().getImapHostManager().createMailbox(user, name);
		}
	}

	MailFolder folder(String name) throws Exception {
		return greenMail.getManagers().getImapHostManager().getFolder(user, name, true);
	}

	/** Appends a message sent at the given time; its number in the folder follows the order of calls. */
	void deliver(String folder, String from, String subject, String html, Date sent, boolean seen,
			String... attachments) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(from);
		message.setRecipients(MimeMessage.RecipientType.TO, USER);
		message.setSubject(subject);
		if (attachments.length == 0) {
			message.setContent(html, "text/html; charset=utf-8");
		} else {
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(html, "text/html; charset=utf-8");
			parts.addBodyPart(text);
			for (String name : attachments) {
				MimeBodyPart file = new MimeBodyPart();
				file.setContent(new byte[] {1, 2, 3}, "application/octet-stream");
				file.setFileName(name);
				file.setDisposition(MimeBodyPart.ATTACHMENT);
				parts.addBodyPart(file);
			}
			message.setContent(parts);
		}
		message.setSentDate(sent);
		message.saveChanges();
		folder(folder).appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), sent);
	}

	void stop() {
		greenMail.stop();
	}
}
