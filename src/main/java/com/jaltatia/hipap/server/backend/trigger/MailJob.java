package com.jaltatia.hipap.server.backend.trigger;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the mail that MailSenderInfo describes, as plain text, through its SMTP server: over SSL
 * when mailssl_enable is 1, logged in with the username and password, or, for the "gmail"
 * authentication, with the account and a fresh OAuth access token (XOAUTH2).
 */
public class MailJob {

	public void sendTextMail() throws Exception {
		MailSenderInfo info = MailSenderInfo.getInstance();
		Properties props = new Properties();
		props.put("mail.smtp.host", info.getMailServerHost());
		props.put("mail.smtp.port", info.getMailServerPort());
		props.put("mail.smtp.auth", String.valueOf(info.isValidate()));
		if (Integer.valueOf(1).equals(info.getMailssl_enable())) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		String from = info.getFromAddress();
		String user = info.getUserName();
		String password = info.getPassword();
		if ("gmail".equals(info.getAuthType())) {
			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
			from = info.getGmailAccount();
			user = info.getGmailAccount();
			password = new Gmail().refreshAccessToken(info.getRefreshToken());
		}

		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.getToAddress()));
		message.setSubject(info.getSubject(), "UTF-8");
		message.setSentDate(new Date());
		message.setText(info.getContent(), "UTF-8");
		if (info.isValidate()) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}
}
