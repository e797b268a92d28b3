/*
 * Supplies a POP3 mailbox that never holds messages. Each listing returns a new empty list, and
 * fetching any id returns null. Removing only writes one INFO log entry per given id and deletes
 * nothing. Closing only writes a debug line.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.model;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.protocols.pop3.mailbox.Mailbox;
import org.apache.james.protocols.pop3.mailbox.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementierung der Mailbox als Dummy.
 * Die Nachrichten im Clientsystem werden vom KOM-LE nicht gelöscht, daher muss diese Implementierung
 * nichts tun.
 */
public class DummyMailbox implements Mailbox {
    private static final Logger LOG = LoggerFactory.getLogger(DummyMailbox.class);


    public InputStream getMessage(String uid) throws IOException {
        return null;
    }

    @Override
    public List<MessageMetaData> getMessages() {
        return new ArrayList<>();
    }

    @Override
    public void remove(String... uids) throws IOException {
        // An empty uid array logs nothing. Each log entry carries the id exactly as passed.
        Arrays.stream(uids).forEach(uid -> LogTool.logOperation(LogTool.LogSeverity.INFO, "DUMMY: Remove message with id " + uid));
    }

    public String getIdentifier() {
        return "DUMMY Mailbox";
    }

    @Override
    public void close() throws IOException {
        LOG.debug("Close DUMMY Mailbox");
    }
}
