/*
 * Builds a mail session once per sender and reuses it to send plain text messages. The constructor
 * fixes server, SSL and timeout settings and a login from the given credentials; sendMail then
 * fills a message per call and hands it to the transport, one send at a time per instance.
 */
package com.bridenor.android.util;

import android.text.TextUtils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail through the account's SMTP server (Gmail over SSL unless the system
 * properties mail.smtp.host, mail.smtp.port and mail.smtp.ssl.enable name another one).
 */
public class GMailSender {

    private final String user;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
        // Connect and read timeouts of 15 seconds keep a dead server from blocking the sending
        // thread indefinitely.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "15000");
        session = Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    /**
     * recipients is a comma separated list; replyTo may be empty.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients,
                                      String replyTo) throws Exception {
        MimeMessage message = new MimeMessage(session);
        // An empty sender falls back to the login account as the From address.
        message.setFrom(new InternetAddress(TextUtils.isEmpty(sender) ? user : sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        if (!TextUtils.isEmpty(replyTo)) {
            message.setReplyTo(InternetAddress.parse(replyTo));
        }
        message.setSubject(subject);
        message.setText(body);
        // Transport.send connects, authenticates and blocks until done, so callers must not run it
        // on the main thread.
        Transport.send(message);
    }
}
