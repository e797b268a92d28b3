// CertificateService of the Konnektor stand-in: ReadCardCertificate hands out the certificates of
// the test cards; VerifyCertificate checks a certificate against the stand-in's test CA (signature,
// issuer and validity at the verification time).
package stubs.konnektor;

import de.dranovia.ws.conn.certificateservice.v6.CryptType;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificateResponse;
import de.dranovia.ws.conn.certificateservice.v6.VerificationResultType;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificate;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificateResponse;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateServicePortType;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.FaultMessage;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

@WebService(endpointInterface = "de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateServicePortType",
        serviceName = "CertificateService", targetNamespace = "http://ws.dranovia.de/conn/CertificateService/WSDL/v6.0")
public class CertificateServiceStandIn implements CertificateServicePortType {

    private final StandInCards cards;
    private final KonnektorCa ca;

    CertificateServiceStandIn(StandInCards cards, KonnektorCa ca) {
        this.cards = cards;
        this.ca = ca;
    }

    @Override
    public VerifyCertificateResponse verifyCertificate(VerifyCertificate parameter) throws FaultMessage {
        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(parameter.getX509Certificate()));
        } catch (Exception e) {
            throw new FaultMessage("Zertifikat nicht lesbar", KonnektorSoap.errorInfo(4000, "Zertifikat nicht lesbar: " + e.getMessage()));
        }
        Date at = parameter.getVerificationTime() == null ? new Date()
                : parameter.getVerificationTime().toGregorianCalendar().getTime();
        // The certificate counts as valid here when the test CA issued it and the time lies within
        // its validity. A real Konnektor also checks revocation and the trust list, and can answer
        // INCONCLUSIVE; this stub never does.
        boolean valid = ca.issued(cert) && !at.before(cert.getNotBefore()) && !at.after(cert.getNotAfter());
        VerifyCertificateResponse.VerificationStatus status = new VerifyCertificateResponse.VerificationStatus();
        status.setVerificationResult(valid ? VerificationResultType.VALID : VerificationResultType.INVALID);
        VerifyCertificateResponse response = new VerifyCertificateResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setVerificationStatus(status);
        return response;
    }

    /** The requested certificates (C.AUT, C.ENC, C.SIG) of the card, RSA unless ECC is asked for. */
    @Override
    public ReadCardCertificateResponse readCardCertificate(ReadCardCertificate parameter) throws FaultMessage {
        StandInCards.Card card = cards.card(parameter.getCardHandle(), FaultMessage::new);
        String crypt = parameter.getCrypt() == null ? CryptType.RSA.name() : parameter.getCrypt().name();
        X509DataInfoListType list = new X509DataInfoListType();
        for (CertRefEnum reference : parameter.getCertRefList().getCertRef()) {
            StandInCards.CardKey key = card.key(reference.value(), crypt);
            if (key == null) {
                throw new FaultMessage("Zertifikat nicht vorhanden", KonnektorSoap.errorInfo(4149,
                        "Auf der Karte " + card.cardHandle + " gibt es kein Zertifikat " + reference.value()));
            }
            X509Certificate cert = key.certificate();
            X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial issuerSerial =
                    new X509DataInfoListType.X509DataInfo.X509Data.X509IssuerSerial();
            issuerSerial.setX509IssuerName(cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
            issuerSerial.setX509SerialNumber(cert.getSerialNumber().toString());
            X509DataInfoListType.X509DataInfo.X509Data data = new X509DataInfoListType.X509DataInfo.X509Data();
            data.setX509IssuerSerial(issuerSerial);
            data.setX509SubjectName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
            try {
                data.setX509Certificate(cert.getEncoded());
            } catch (Exception e) {
                throw new FaultMessage("Zertifikat nicht lesbar", KonnektorSoap.errorInfo(4000, e.getMessage()));
            }
            X509DataInfoListType.X509DataInfo info = new X509DataInfoListType.X509DataInfo();
            info.setCertRef(reference);
            info.setX509Data(data);
            list.getX509DataInfo().add(info);
        }
        ReadCardCertificateResponse response = new ReadCardCertificateResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setX509DataInfoList(list);
        return response;
    }
}
