/*
 * Sends a SimpleSMTPEmail to a GreenMail SMTP server on a free port and checks the delivered
 * copies through Jakarta Mail. A second test checks that an SMTPAddressField bound to MIMEMessage
 * headers rewrites the header text after each edit. SimpleSMTPEmail reads its settings through a
 * lookup function, here Properties::getProperty holding the server's bind address and port.
 */
package com.torbetix.protocols.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

class SMTPEmailTest {

    @RegisterExtension
    static GreenMailExtension mailServer = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void simpleEmailReachesTheServer() throws Exception {
        Properties config = new Properties();
        config.setProperty("smtp.smarthost", mailServer.getSmtp().getBindTo());
        config.setProperty("smtp.port", String.valueOf(mailServer.getSmtp().getPort()));

        SimpleSMTPEmail email = new SimpleSMTPEmail(config::getProperty);
        email.setFrom("shop@example.com");
        email.setTo("Ann Buyer", "ann@example.com");
        email.setCC("accounts@example.com");
        email.setBCC("audit@example.com");
        email.setSubject("Order 42");
        // The body holds a lone dot, a line starting with a dot and a line reading QUIT, which
        // SMTP would take as end of data or as a command unless the dots are stuffed; the text
        // must arrive unchanged.
        email.setBodyText("Thank you.\r\n.\r\n.hidden\r\nQUIT\r\n");
        email.send();

        MimeMessage[] received = mailServer.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so To, CC and BCC give three messages.
        assertEquals(3, received.length);
        MimeMessage msg = received[0];
        assertEquals("shop@example.com", ((InternetAddress) msg.getFrom()[0]).getAddress());
        InternetAddress to = (InternetAddress) msg.getRecipients(Message.RecipientType.TO)[0];
        assertEquals("ann@example.com", to.getAddress());
        assertEquals("Ann Buyer", to.getPersonal());
        assertEquals("accounts@example.com", msg.getRecipients(Message.RecipientType.CC)[0].toString());
        // The BCC recipient gets a copy, but no Bcc header may appear in what was sent.
        assertNull(msg.getHeader("Bcc"));
        assertEquals("Order 42", msg.getSubject());
        assertNotNull(msg.getSentDate());
        assertEquals("Thank you.\r\n.\r\n.hidden\r\nQUIT\r\n", msg.getContent());
    }

    @Test
    void addressFieldValueFollowsEdits() {
        MIMEMessage.Headers headers = new MIMEMessage.Headers(new MIMEMessage());
        SMTPAddressField cc = headers.getAddressField("CC");
        cc.add(new SMTPAddress("a@example.com"));
        assertEquals("a@example.com", headers.getValue("CC"));
        cc.add(new SMTPAddress("Bo", "b@example.com"));
        // A display name goes straight before the angle-bracketed address with no space, and
        // entries are joined by a comma and a space.
        assertEquals("a@example.com, Bo<b@example.com>", headers.getValue("CC"));
        cc.removeAll();
        // Removing every address leaves an empty value rather than null.
        assertEquals("", headers.getValue("CC"));
    }
}
