/*
 * Tests the MIME classes through round trips. An SMTP MIMEMessage is produced to bytes and parsed
 * back, and an InternetHeaders date is written and then read with the standard RFC 1123 formatter.
 * A multipart/form-data body is parsed through a Handlers registry, then parsed again with its
 * closing boundary cut off to show that an unterminated body fails. Streams are built from
 * ISO-8859-1 bytes, so each char of the test text is one byte.
 */
package com.torbetix.protocols.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import com.torbetix.io.UtilInputStream;
import com.torbetix.protocols.InternetHeaders;
import com.torbetix.protocols.http.MultipartFormData;
import com.torbetix.protocols.smtp.MIMEMessage;
import com.torbetix.protocols.smtp.SMTPAddress;

class MimePartsTest {

    private static UtilInputStream input(String data) throws Exception {
        return new UtilInputStream(new ByteArrayInputStream(data.getBytes("ISO-8859-1")));
    }

    @Test
    void messageWithTextPartProducedAndParsedBack() throws Exception {
        MIMEMessage message = new MIMEMessage();
        message.setFrom(new SMTPAddress("shop@example.com"));
        message.addTo(new SMTPAddress("a@example.com"));
        message.addTo(new SMTPAddress("b@example.com"));
        message.setSubject("Receipt");
        ((TextPart) message.getBody()).setText("Paid: 12.50\r\nThank you");
        ByteArrayOutputStream produced = new ByteArrayOutputStream();
        message.produceContent(produced);

        MIMEMessage parsed = new MIMEMessage();
        parsed.parseContent(new UtilInputStream(new ByteArrayInputStream(produced.toByteArray())));
        assertEquals("Receipt", parsed.getSubject());
        assertEquals("shop@example.com", parsed.getFrom().getAddress());
        assertEquals(2, parsed.getTo().size());
        // last() shows that the To list keeps the order of the addTo calls.
        assertEquals("b@example.com", parsed.getTo().last().getAddress());
        assertEquals("text/plain", parsed.getBody().getContentType().getType());
        assertEquals("Paid: 12.50\r\nThank you", ((TextPart) parsed.getBody()).getText());
    }

    @Test
    void dateHeaderUsesEnglishMonthNames() throws Exception {
        ZonedDateTime when = ZonedDateTime.parse("2026-09-07T10:15:30Z");
        InternetHeaders headers = new InternetHeaders();
        headers.setDateValue("Date", when.toInstant().toEpochMilli());
        // The value must use English day and month names and GMT whatever the machine's locale;
        // parsing it back with RFC_1123_DATE_TIME to the same instant works because the input
        // holds whole seconds only.
        assertEquals("Mon, 07 Sep 2026 10:15:30 GMT", headers.getValue("Date"));
        assertEquals(when.toInstant(), ZonedDateTime.parse(headers.getValue("Date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
    }

    @Test
    void multipartFormDataWithFile() throws Exception {
        String body = "Content-Type: multipart/form-data; boundary=XyZ\r\n\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"merchant\"\r\n\r\nM123\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"rates\"; filename=\"rates.csv\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nGBP,1.0\r\nUSD,1.3\r\n"
                + "--XyZ--\r\n";
        Handlers handlers = new Handlers();
        // Registering MultipartFormData lets getInstanceFromStream choose that class for the
        // multipart/form-data type in the leading header.
        handlers.addHandler(MultipartFormData.class);

        MultipartFormData form = (MultipartFormData) Part.getInstanceFromStream(input(body), handlers);
        assertEquals("M123", form.getParameters().getValue("merchant"));
        Part file = form.getUpload("rates");
        assertEquals("rates.csv", file.getContentDisposition().getFilename());
        // The CRLF before the next boundary belongs to the delimiter, so the file content ends at
        // USD,1.3 with no trailing line break.
        assertEquals("GBP,1.0\r\nUSD,1.3", new String(file.getInputStream().readAllBytes(), "ISO-8859-1"));

        // Dropping everything from the close delimiter onward leaves a last part that never ends,
        // which must raise MIMEParseException rather than return a partial form.
        String cut = body.substring(0, body.lastIndexOf("--XyZ--"));
        assertThrows(MIMEParseException.class, () -> Part.getInstanceFromStream(input(cut), handlers));
    }
}
