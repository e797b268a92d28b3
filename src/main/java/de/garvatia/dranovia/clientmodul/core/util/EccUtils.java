package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.util.be.common.InvalidCurveException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Checks EC public keys of certificates against the supported NIST curves P-256 and P-384.
 */
public class EccUtils {

    private static final List<String> NIST_CURVE_GROUP_P256 = Arrays.asList("ansix9p256r1", "ansip256r1", "prime256v1", "secp256r1", "P-256");
    private static final List<String> NIST_CURVE_GROUP_P384 = Arrays.asList("ansix9p384r1", "ansip384r1", "prime384v1", "secp384r1", "P-384");

    /**
     * Überprüft ob das übergeben Zertifikat ECC hat und ob der Schlüssel eine gültige ECC-NIST-Kurve (P-256 oder P-384) enthält
     *
     * @param certificate Zertifikat
     */
    public static void checkIfIsEccAndContainsValidEcNistCurve(X509Certificate certificate) {
        PublicKey publicKey = certificate.getPublicKey();
        // Es wird sichergestellt, dass die Spec aus Bouncy Castle ist, egal ob der Public Key-Type von BC oder JDK stammt
        ECParameterSpec bcParams = extractBcEcParameterSpec(publicKey);
        // Non-EC keys get null here and pass without an exception. EC keys whose parameters
        // cannot be mapped to a BC spec are rejected.
        if (bcParams == null && publicKey instanceof java.security.interfaces.ECPublicKey) {
            throw new InvalidCurveException((String) null);
        }
        if (bcParams != null) {
            // Es wird versucht den Namen aus den Parametern zu ziehen
            String curveName = deriveCurveName(bcParams);
            // Curve names are lowercased before the lookup. A null name means no table entry
            // matched, and it is rejected like any unsupported curve.
            if (curveName == null || (!NIST_CURVE_GROUP_P256.contains(curveName.toLowerCase()) && !NIST_CURVE_GROUP_P384.contains(curveName.toLowerCase()))) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "ECC Kurve {} wird nicht unterstützt.", curveName);
                throw new InvalidCurveException(curveName);
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "ECC Kurve {} wird unterstützt.", curveName);
        }
    }

    /**
     * Returns null for keys that are neither BC nor JDK EC public keys.
     */
    private static ECParameterSpec extractBcEcParameterSpec(PublicKey publicKey) {
        // Wenn der Key bereits vom Typ org.bouncycastle...ECPublicKey ist, sind die Parameter sofort verfügbar.
        if (publicKey instanceof ECPublicKey) {
            return ((ECPublicKey) publicKey).getParameters();
        }

        // Wenn der Key vom Typ java.security.interfaces.ECPublicKey ist, werden die JDK-Parameter in eine BC-Spec umgewandelt.
        if (publicKey instanceof java.security.interfaces.ECPublicKey) {
            java.security.spec.ECParameterSpec jdkSpec = ((java.security.interfaces.ECPublicKey) publicKey).getParams();
            return convertJdkToBcSpec(jdkSpec, publicKey.getEncoded());
        }
        return null;
    }

    /**
     * Tries the named-curve OID from the encoded key first. Failing that, it takes the first BC
     * table curve whose order n, curve and generator equal those of the JDK spec. Returns null if neither works.
     */
    private static ECParameterSpec convertJdkToBcSpec(java.security.spec.ECParameterSpec jdkSpec, byte[] encodedKey) {
        // Priorität 1: Extrahiere die Kurven-OID direkt aus dem X.509-Schlüssel (AlgorithmIdentifier)
        if (encodedKey != null) {
            try {
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encodedKey);
                ASN1Encodable algParams = spki.getAlgorithm().getParameters();
                if (algParams != null) {
                    // getInstance throws if the key carries explicit curve parameters instead of
                    // an OID; the catch below then falls back to the order, curve and generator comparison.
                    ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(algParams);
                    // ECNamedCurveTable returns null for an OID it does not know, which also leads
                    // to the fallback.
                    ECNamedCurveParameterSpec bcSpec = ECNamedCurveTable.getParameterSpec(oid.getId());
                    if (bcSpec != null) {
                        return bcSpec;
                    }
                }
            } catch (Exception e) {
                // In diesem Fall Rückfall auf die Heuristik.
            }
        }

        // Priorität 2 (Fallback): Iteriere durch bekannte Kurven und vergleiche Ordnung (n), Kurve und Generator.
        if (jdkSpec == null) {
            return null;
        }

        // The order n, the curve and the generator are compared here, so the first matching table entry is returned.
        // deriveCurveName later compares all parameters of that spec.
        BigInteger jdkOrder = jdkSpec.getOrder();
        ECParameterSpec jdkBcSpec = EC5Util.convertSpec(jdkSpec);
        Enumeration<String> names = ECNamedCurveTable.getNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            org.bouncycastle.jce.spec.ECNamedCurveParameterSpec bcSpec = ECNamedCurveTable.getParameterSpec(name);
            if (bcSpec.getN().equals(jdkOrder)
                    && bcSpec.getCurve().equals(jdkBcSpec.getCurve())
                    && bcSpec.getG().equals(jdkBcSpec.getG())) {
                return bcSpec;
            }
        }

        // Wenn keine Kurve gefunden werden konnte
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnte BC-Kurvenparameter aus JDK-Spec nicht ermitteln");
        return null;
    }

    /**
     * Ermittelt den ersten Kurvennamen aus der BC-Kurventabelle, dessen Parameter mit den übergebenen übereinstimmen.
     *
     * @param ecParameterSpec Kurven-Parameter des Schlüssels
     * @return Name der Kurve oder <code>null</code>, wenn keine passende Kurve gefunden wurde
     */
    public static String deriveCurveName(ECParameterSpec ecParameterSpec) {
        // Returns the first table name in enumeration order. Aliases of one curve share their
        // parameters, so which alias comes back depends on the table order; this is why the group
        // lists hold several aliases.
        Enumeration names = ECNamedCurveTable.getNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec(name);

            // Es werden die einzelnen Parameter verglichen

            // Bereitgestellte Generator-Punkt als Teil der Kurvendefinition
            org.bouncycastle.math.ec.ECPoint g1 = ecParameterSpec.getG();
            // Bereitgestellte Kurvendefinition
            org.bouncycastle.math.ec.ECCurve c1 = ecParameterSpec.getCurve();

            // Generator-Punkt, welcher über den Namen (Alias) ausgelesen wurde
            org.bouncycastle.math.ec.ECPoint g2 = params.getG();
            // Kurvendefinition, welche über den Namen (Alias) ausgelesen wurde
            org.bouncycastle.math.ec.ECCurve c2 = params.getCurve();

            // Wenn die Parameter der Kurvendefinition und die Punkte der Kurve übereinstimmen, ist es höchstwahrscheinlich die Gleiche Kurve
            if (params.getN().equals(ecParameterSpec.getN())
                    && params.getH().equals(ecParameterSpec.getH())
                    && c2.equals(c1)
                    && g2.equals(g1)) {
                return name;
            }
        }

        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnte Kurvenname des Zertifikats nicht ermitteln");
        return null;
    }

    /**
     * Only tests for the JDK EC interface.
     */
    public static boolean isEccCertificate(X509Certificate cert) {
        return cert.getPublicKey() instanceof java.security.interfaces.ECPublicKey;
    }
}
