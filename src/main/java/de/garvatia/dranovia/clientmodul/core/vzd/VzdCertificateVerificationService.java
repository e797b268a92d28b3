package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Prüft Kartenzertifikate gegen den Verzeichnisdienst: die Telematik-ID im Zertifikat muss die
 * sein, der die Mailadresse im VZD zugeordnet ist.
 */
@ApplicationScoped
public class VzdCertificateVerificationService {

    @Inject
    private DirectoryService directoryService;

    /**
     * True only when the address has a Telematik-ID in the directory and it equals, ignoring case,
     * the registration number in the admission extension of the certificate. An address without
     * directory entry, or a certificate without Telematik-ID, gives false.
     */
    public boolean isTelematikIdMatchingCertificate(String mail, X509Certificate certificate) {
        Optional<String> vzdTelematikId = directoryService.findTelematikIdForEmail(mail);
        if (vzdTelematikId.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Keine Telematik-ID für {} im VZD gefunden", mail);
            return false;
        }
        String certificateTelematikId = CertificateUtils.extractTelematikID(certificate);
        boolean matching = StringUtils.equalsIgnoreCase(vzdTelematikId.get(), certificateTelematikId);
        if (!matching) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                    "Telematik-ID des Zertifikats ({}) stimmt nicht mit der Telematik-ID im VZD ({}) für {} überein",
                    certificateTelematikId, vzdTelematikId.get(), mail);
        }
        return matching;
    }
}
