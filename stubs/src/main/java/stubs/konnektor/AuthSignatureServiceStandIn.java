// AuthSignatureService of the Konnektor stand-in (ExternalAuthenticate): signs the given hash with
// the C.AUT key of the test card, ECDSA (urn:bsi:tr:03111:ecdsa, with the ECC key) or RSASSA-PSS
// (urn:ietf:rfc:3447, with the RSA key).
package stubs.konnektor;

import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureServicePortType;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.FaultMessage;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import jakarta.jws.WebService;

import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.SignatureObject;

/**
 * Looks up the verified card for the handle, then signs the given bytes as a ready hash (NONEwith…
 * under Bouncy Castle), so callers must hash first. With no signature type given it uses
 * RSASSA-PSS (SHA-256, MGF1, salt 32). Any other type and any signing error become a FaultMessage
 * with code 4111.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureServicePortType",
        serviceName = "AuthSignatureService", targetNamespace = "http://ws.dranovia.de/conn/AuthSignatureService/WSDL/v7.4")
public class AuthSignatureServiceStandIn implements AuthSignatureServicePortType {

    static final String ECDSA = "urn:bsi:tr:03111:ecdsa";
    static final String RSASSA_PSS = "urn:ietf:rfc:3447";

    private final StandInCards cards;

    AuthSignatureServiceStandIn(StandInCards cards) {
        this.cards = cards;
    }

    @Override
    public ExternalAuthenticateResponse externalAuthenticate(ExternalAuthenticate parameter) throws FaultMessage {
        StandInCards.Card card = cards.verifiedCard(parameter.getCardHandle(), FaultMessage::new);
        String type = parameter.getOptionalInputs() == null || parameter.getOptionalInputs().getSignatureType() == null
                ? RSASSA_PSS : parameter.getOptionalInputs().getSignatureType();
        if (!ECDSA.equals(type) && !RSASSA_PSS.equals(type)) {
            throw new FaultMessage("Signaturverfahren nicht unterstützt",
                    KonnektorSoap.errorInfo(4111, "Signaturverfahren nicht unterstützt: " + type));
        }
        byte[] hash = parameter.getBinaryString().getBase64Data().getValue();
        byte[] value;
        try {
            Signature signature;
            if (ECDSA.equals(type)) {
                signature = Signature.getInstance("NONEwithECDSA", "BC");
                signature.initSign(card.key("C.AUT", "ECC").privateKey());
            } else {
                signature = Signature.getInstance("NONEwithRSASSA-PSS", "BC");
                signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
                signature.initSign(card.key("C.AUT", "RSA").privateKey());
            }
            signature.update(hash);
            value = signature.sign();
        } catch (Exception e) {
            throw new FaultMessage("Signatur fehlgeschlagen", KonnektorSoap.errorInfo(4111, "Signatur fehlgeschlagen: " + e.getMessage()));
        }
        Base64Signature base64Signature = new Base64Signature();
        base64Signature.setValue(value);
        base64Signature.setType(type);
        SignatureObject signatureObject = new SignatureObject();
        signatureObject.setBase64Signature(base64Signature);
        ExternalAuthenticateResponse response = new ExternalAuthenticateResponse();
        response.setStatus(KonnektorSoap.ok());
        response.setSignatureObject(signatureObject);
        return response;
    }
}
