/*
 * Turns an X.509 certificate into display text and a two-line JavaFX entry. The name line shows
 * the subject DN, or the serial number when there is none. The info line shows key type, key size
 * and expiry date. createCertificateItem combines both lines as indented 9-point labels.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.util;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class CertificateInfoUiUtil {

    private CertificateInfoUiUtil() {};

    public static String getCertificateName(X509Certificate cert) {
        return cert.getSubjectDN() != null ? "Subject: " + cert.getSubjectDN().getName() : "Serial:" + cert.getSerialNumber();
    }

    public static String getCertificateInfo(X509Certificate currentCertificate) {
        if(currentCertificate != null) {
            PublicKey pubKey = currentCertificate.getPublicKey();
            String typ ="";
            // Keys that are neither RSA nor EC keep an empty type and size -1, so the text reads
            // "Schlüssellänge: -1 bit".
            int keySize = -1;
            if(pubKey instanceof RSAPublicKey) {
                keySize=((RSAPublicKey) pubKey).getModulus().bitLength();
                typ="RSA";
            } else if(pubKey instanceof ECKey) {
                // For EC keys the size is the bit length of the curve order, e.g. 256 for a
                // 256-bit curve.
                keySize = ((ECKey)pubKey).getParams().getOrder().bitLength();
                typ="ECC";
            }

            return (String.format("Zertifikatstyp: %s | Schlüssellänge: %d bit | Gültig bis: %s", typ, keySize, new SimpleDateFormat("dd.MM.yyyy").format(currentCertificate.getNotAfter())));
        } else {
            return null;
        }
    }

    /**
     * The certificate must not be null: getCertificateName dereferences it before the null check
     * in getCertificateInfo is ever reached.
     */
    public static VBox createCertificateItem(X509Certificate item) {
        VBox vbox = new VBox(1);
        Label upperLabel = new Label(getCertificateName(item));
        upperLabel.setFont(new Font(9));
        upperLabel.setPadding(new Insets(0, 0, 0,  8));
        String tooltip = getCertificateName(item);
        Label bottomLabel = new Label(getCertificateInfo(item));
        bottomLabel.setFont(new Font(9));
        bottomLabel.setPadding(new Insets(0, 0, 0,  8));
        vbox.getChildren().addAll(upperLabel, bottomLabel);
        return vbox;
    }
}
