/*
 * Declares certificate operations against a Konnektor. They check whether an X.509 certificate is
 * valid at a given instant, list the issuer and serial pairs of a card's certificates for a
 * telematikId and crypt type, and read a card certificate as raw bytes by card handle and
 * certificate reference.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CertificateReference;
import de.garvatia.dranovia.clientmodul.core.dto.Crypt;
import de.garvatia.dranovia.clientmodul.core.dto.IssuerAndSerial;
import de.dranovia.ws.conn.certificateservice.v6.CryptType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

public interface KonnektorCertificateService {

    boolean certificateIsValid(ContextType contextType, X509Certificate certificate, Instant timeStamp, String konnektorId);

    List<IssuerAndSerial> retrieveCertificateSerialNumbersForCard(ContextType contextType, CardDto card, String konnektorId, String telematikId, CryptType cryptType);

    byte[] readCardCertificate(ContextType context, String cardHandle, CertificateReference certificateReference, Crypt crypt, String konnektorId);
}
