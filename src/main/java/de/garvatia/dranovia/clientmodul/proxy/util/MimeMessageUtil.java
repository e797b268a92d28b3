/*
 * Serialises a MimeMessage into memory, drops a trailing ".\r\n" and returns the remaining bytes
 * as a stream.
 */
package de.garvatia.dranovia.clientmodul.proxy.util;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class MimeMessageUtil {

    public static InputStream mimeMessageToInputStream(MimeMessage msg) throws IOException, MessagingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msg.writeTo(baos);
        // ISO-8859-1 maps each byte 0–255 to exactly one character, so decoding here and encoding
        // again below gives back the original bytes.
        String mail = baos.toString(StandardCharsets.ISO_8859_1.name());
        // The text is removed only when it stands exactly at the end; otherwise the message is
        // passed on unchanged.
        mail = StringUtils.removeEnd(mail, ".\r\n");
        return new ByteArrayInputStream(mail.getBytes(StandardCharsets.ISO_8859_1));
    }
}
