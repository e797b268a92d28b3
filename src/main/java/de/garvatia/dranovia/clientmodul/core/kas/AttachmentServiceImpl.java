/*
 * Facade for attachment operations. Each call asks AttachmentApiClientProducer for a client and
 * then delegates to it. Add and delete select the client by username, while read and head select
 * it by recipient. When a call fails and the caught exception's cause is a KasException, the
 * method logs a German message looked up by HTTP status in KAS_ERRORS_MAP and rethrows that
 * unwrapped KasException. Any other failure is logged as a client creation error, with an extra
 * TLS hint when the cause is TlsFatalAlertReceived, and is then rethrown.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import static de.garvatia.dranovia.clientmodul.util.be.config.LogTool.LogSeverity.ERROR;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Optional;

import org.apache.deltaspike.core.util.ExceptionUtils;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class AttachmentServiceImpl implements AttachmentService {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentServiceImpl.class);

    @Inject
    private AttachmentApiClientProducer clientProducer;

    @Override
    public AddAttachmentResponse addMaildata(AddMaildataRequest request, String username, CharSequence password, String connectorId) {
        try {
            AttachmentApiClient client = clientProducer.produceClient(username);
            return client.addMaildata(request, username, password, connectorId);
        } catch (Exception e) {
            // Only getCause() is checked, never e itself, so a KasException that arrives unwrapped
            // takes the else branch. For example, the v24 HEAD non-200 case throws such an
            // exception directly.
            if (e.getCause() instanceof KasException) {
                KasException kasException = (KasException) e.getCause();
                // For example, a status of "404" that is present in the map yields its text, while
                // a status missing from the map falls back to the generic "unknown error" message.
                String errorMessage = Optional.ofNullable(KasException.KAS_ERRORS_MAP.get(kasException.getHttpStatus()))
                        .orElse("Ein unbekannter Fehler ist in KAS aufgetreten.");
                LogTool.logOperation(ERROR, "Der Upload der Mail-Daten zum KAS ist fehlgeschlagen: " + errorMessage);
                LOG.error("Cannot upload the attachment in KAS!", e);
                // The cause is thrown instead of the wrapper, so callers see the KasException and
                // its status directly.
                throw kasException;
            } else {
                // This extra hint about an invalid certificate is logged only when the direct
                // cause is a fatal TLS alert; the generic log line below follows in every case.
                if (e.getCause() instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                }
                LogTool.logOperation(ERROR,"Client Instanz zum Hinzufügen von Attachments konnte nicht erstellt werden");
                LOG.error("Cannot create the web service client for KAS", e);
                // Rethrown unchanged; this method declares no checked exceptions, and precise
                // rethrow lets the compiler accept that.
                throw e;
            }
        }
    }

    @Override
    public MultivaluedMap<String, Object> headMaildata(String attachmentUrl, String recipient, String connectorId) throws KasException {
        try {
            AttachmentApiClient client = clientProducer.produceClient(recipient);
            return client.headMaildata(attachmentUrl, recipient, connectorId);
        } catch (Exception e) {
            if (e.getCause() instanceof KasException) {
                KasException kasException = (KasException) e.getCause();
                String errorMessage = Optional.ofNullable(KasException.KAS_ERRORS_MAP.get(kasException.getHttpStatus()))
                        .orElse("Ein unbekannter Fehler ist in KAS aufgetreten.");
                LogTool.logOperation(ERROR, "Der Abruf der Metadaten von KAS ist fehlgeschlagen: " + errorMessage);
                LOG.error("Cannot head the attachment from KAS!", e);
                throw kasException;
            }
            else {
                if (e.getCause() instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                }
                LogTool.logOperation(ERROR,"Client Instanz zum Lesen von Attachments konnte nicht erstellt werden");
                LOG.error("Cannot create the web service client for KAS", e);
                // The compiler cannot tell that this call ends the method, so a return statement
                // has to follow the try block.
                ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for KAS");
            }
        }

        // Reached only if changeAndThrowException returns without throwing.
        return null;
    }

    @Override
    public byte[] readMaildata(String attachmentUrl, String recipient, String connectorId) throws KasException {
        try {
            AttachmentApiClient client = clientProducer.produceClient(recipient);
            return client.readMaildata(attachmentUrl, recipient, connectorId);
        } catch (Exception e) {
            if (e.getCause() instanceof KasException) {
                KasException kasException = (KasException) e.getCause();
                String errorMessage = Optional.ofNullable(KasException.KAS_ERRORS_MAP.get(kasException.getHttpStatus()))
                        .orElse("Ein unbekannter Fehler ist in KAS aufgetreten.");
                LogTool.logOperation(ERROR, "Der Download der Mail-Daten von KAS ist fehlgeschlagen: " + errorMessage);
                LOG.error("Cannot download the attachment from KAS!", e);
                throw kasException;
            } else {
                if (e.getCause() instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                }
                LogTool.logOperation(ERROR,"Client Instanz zum Lesen von Attachments konnte nicht erstellt werden");
                LOG.error("Cannot create the web service client for KAS", e);
                ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for KAS");
            }
        }

        // Same as in headMaildata: this runs only if the error call above returns normally.
        return new byte[0];
    }

    @Override
    public void deleteMaildata(String attachmentId, String recipient, String username, CharSequence password, String connectorId) {
        try {
            AttachmentApiClient client = clientProducer.produceClient(username);
            client.deleteMaildata(attachmentId, recipient, username, password, connectorId);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            if (e.getCause() instanceof KasException) {
                KasException kasException = (KasException) e.getCause();
                String errorMessage = Optional.ofNullable(KasException.KAS_ERRORS_MAP.get(kasException.getHttpStatus()))
                        .orElse("Ein unbekannter Fehler ist in KAS aufgetreten.");
                LogTool.logOperation(ERROR, "Der Löschvorgang der Mail-Daten von KAS ist fehlgeschlagen: " + errorMessage);
                LOG.error("Cannot delete the attachment from KAS!", e);
                throw kasException;
            } else {
                if (e.getCause() instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                }
                LogTool.logOperation(ERROR,"Client Instanz zum Lesen von Attachments konnte nicht erstellt werden");
                LOG.error("Cannot create the web service client for KAS", e);
                ExceptionUtils.changeAndThrowException(e, "Cannot create the web service client for KAS");
            }
        }
    }
}
