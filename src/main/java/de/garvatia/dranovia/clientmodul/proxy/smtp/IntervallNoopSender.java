package de.garvatia.dranovia.clientmodul.proxy.smtp;

import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.config.exception.FDConnectionClosedException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runnable, welches eine definierte Zeit lang wartet. und danach ein NOOP an den Kommunikationspartner sendet.
 * Versendet ein Mailprotokoll-spezifisches NOOP in einem im Konstruktor angegebenen Intervall,
 * um eine Client-Verbindung offen zu halten.
 */
public class IntervallNoopSender implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(IntervallNoopSender.class);
    /**
     * Shared by every instance: setActive(false) ends all senders, each one after its current
     * wait.
     */
    private static volatile boolean active = true;
    private final FdMailServerConnection connection;
    private final long waitMillis;
    private final MailProtocol protocol;
    private Map<String, String> mdcContextMap;
    private volatile boolean isStopped = false;
    private volatile boolean connectionDead = false;


    public enum MailProtocol {
        POP3("+OK"),
        SMTP("250");

        MailProtocol(String successString) {
            this.successString = successString;
        }

        private final String successString;

        public String getSuccessString() {
            return this.successString;
        }
    }


    /**
     * Erzeugt einen Sender, das NOOPs an einem entsprechenden Fachdienst schickt,
     * um eine Client-Verbindung längerfristig offen zu halten.
     *
     * @param protocol   Art des zu sendenden Kommandos: POP3 oder SMTP
     * @param connection der Metadaten des zu verbindenden Fachdienstes
     * @param duration   Zeit zwischen 2 Ausführungen
     */
    public IntervallNoopSender(MailProtocol protocol, FdMailServerConnection connection, Duration duration) {
        this.connection = connection;
        this.protocol = protocol;
        // A duration of 30 seconds, for example, gives 30000 ms between NOOPs.
        this.waitMillis = duration.toMillis();
        // The MDC belongs to the creating thread; this copy is put into the worker thread in run,
        // so its log lines carry the same context. It is null if that thread had no context.
        mdcContextMap = MDC.getCopyOfContextMap();
    }

    public boolean isConnectionDead() {
        return connectionDead;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    @Override
    public void run() {

        if (mdcContextMap != null)
            mdcContextMap.forEach(MDC::put);

        LOG.debug("Starte IntervallNoopSender");

        while (!isStopped && isActive()) {
            try {

                // Waiting comes first, so the first NOOP goes out one full interval after start;
                // the flags are checked again because a stop may arrive during the wait.
                Thread.sleep(waitMillis);
                if (isStopped || !isActive())
                    break;

                // Without a connection or output stream this round is skipped and the loop keeps
                // waiting.
                if (connection == null || connection.getOutput() == null)
                    continue;

                LogTool.logOperation(LogTool.LogSeverity.INFO, "Sende NOOP an den Fachdienst um Verbindung offen zu halten");
                connection.getOutput().println("noop");
                String line = connection.getInput().readLine();
                // A null reply means end of stream: the connection is treated as closed and the
                // sender ends with the connection marked dead.
                if (line == null)
                    throw new IOException("Verbindung vom Fachdienst geschlossen (Ende des Datenstroms)");
                // Success means the reply starts with "+OK" for POP3 or "250" for SMTP, in any
                // case. Any other reply is logged as a failure, but the loop goes on.
                if (StringUtils.startsWithIgnoreCase(line, protocol.getSuccessString())) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "NOOP erfolgreich");
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "NOOP fehlgeschlagen: {}", new Object[]{line});
                }
                LOG.debug("Fachdienst SMTP NOOP: {}", line);

            } catch (InterruptedException ex) {
                LOG.info("NOOP-Sender wurde durch Interrupt beendet");
                // Restores the interrupt flag for whoever owns the thread.
                Thread.currentThread().interrupt();
                isStopped = true;
            } catch (FDConnectionClosedException ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "FD-Verbindung w\u00e4hrend NOOP geschlossen \u2013 NOOP-Sender wird beendet");
                LOG.error("FD-Verbindung im NOOP-Sender tot, beende Schleife", ex);
                // Any exception ends the sender and marks the connection dead; the owner can read
                // this through isConnectionDead.
                connectionDead = true;
                connection.markDead();  // Verbindung als defekt markieren
                isStopped = true;
            } catch (IOException ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "I/O-Fehler im NOOP-Sender \u2013 Verbindung wird als tot markiert: {}", new Object[]{ex.getMessage()});
                LOG.error("IOException im NOOP-Sender", ex);
                connectionDead = true;
                connection.markDead();
                isStopped = true;
            } catch (Exception ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Unerwarteter Fehler im NOOP-Sender \u2013 Verbindung wird als tot markiert: {}", new Object[]{ex.getMessage()});
                LOG.error("Unerwarteter Fehler im NOOP-Sender", ex);
                connectionDead = true;
                connection.markDead();
                isStopped = true;
            }
        }

        LOG.debug("Beende IntervallNoopSender (connectionDead={})", connectionDead);
    }

    //Methode um den Thread zu beenden
    public void stop() {
        // A sleeping sender notices this only after its current wait ends.
        isStopped = true;

    }

}
