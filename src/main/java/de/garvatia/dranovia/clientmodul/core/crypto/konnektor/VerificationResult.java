/*
 * Collects the outcome of checking signed data: a format category, algorithm names, overall and
 * mathematical validity, times, OCSP status, a report and the signer's certificate chain. Fields
 * are filled only through setters, and KonnektorService.verify accepts an earlier result as input.
 * isCertificatePathValid derives path validity from the per-certificate flags of the linked chain
 * that starts at the signer.
 */
package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import java.time.Instant;

public class VerificationResult {

    /**
     * Starts at VALID, so a result whose format is never set reports VALID even while valid and
     * validMath stay false.
     */
    private VerificationFormat validFormat = VerificationFormat.VALID;

    private String digestAlgorithm;
    private String encryptionAlgorithm;
    /**
     * This flag indicated that all signer have at least a signature-mathematical valid signature
     * This doesn't mean that the complete certificate path validates valid.
     */
    private boolean valid = false;

    /**
     * Set apart from valid; nothing in this class keeps the two flags consistent.
     */
    private boolean validMath = false;

    private Instant verificationTime;

    private Instant signatureTime;

    /**
     * Null until set; the path check ignores OCSP data entirely.
     */
    private OCSPState ocspState;

    private Instant ocspVerificationTime;

    private String ocspService;

    /**
     * Head of the issuer-linked chain; when it is null, isCertificatePathValid returns true.
     */
    private CertificateDetail signer;

    private byte[] verificationReportXml;

    public boolean isValid() {
        return valid;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public Instant getSignatureTime() {
        return signatureTime;
    }

    public void setSignatureTime(Instant signatureTime) {
        this.signatureTime = signatureTime;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValidMath() {
        return validMath;
    }

    public void setValidMath(boolean validMath) {
        this.validMath = validMath;
    }

    public VerificationFormat getValidFormat() {
        return validFormat;
    }

    public void setValidFormat(VerificationFormat validFormat) {
        this.validFormat = validFormat;
    }

    public CertificateDetail getSigner() {
        return signer;
    }

    public void setSigner(CertificateDetail signer) {
        this.signer = signer;
    }

    public String getOcspService() {
        return ocspService;
    }

    public void setOcspService(String ocspService) {
        this.ocspService = ocspService;
    }

    public Instant getOcspVerificationTime() {
        return ocspVerificationTime;
    }

    public void setOcspVerificationTime(Instant ocspVerificationTime) {
        this.ocspVerificationTime = ocspVerificationTime;
    }

    public OCSPState getOcspState() {
        return ocspState;
    }

    public void setOcspState(OCSPState ocspState) {
        this.ocspState = ocspState;
    }

    public Instant getVerificationTime() {
        return verificationTime;
    }

    public void setVerificationTime(Instant verificationTime) {
        this.verificationTime = verificationTime;
    }

    public byte[] getVerificationReportXml() {
        return verificationReportXml;
    }

    public void setVerificationReportXml(byte[] verificationReportXml) {
        this.verificationReportXml = verificationReportXml;
    }

    /**
     * checks if the complete signer path is signature-mathematical valid and valid in it's period
     * this doesn't include the OCSP states.
     */
    public boolean isCertificatePathValid() {
        // Each entry from the signer upward must have a valid period, but isValid is checked only
        // for entries that have an issuer, so the top of the chain needs only a valid period.
        CertificateDetail currentSigner = getSigner();
        while (currentSigner != null) {
            // Example: a signer with both flags true whose issuer has isValid false, isPeriodValid
            // true and no issuer of its own yields true, because this test is skipped for the last
            // entry.
            if(currentSigner.getIssuer() != null ? !(currentSigner.isValid()) : false) {
                return false;
            }
            if(!currentSigner.isPeriodValid()) {
                return false;
            }
            currentSigner = currentSigner.getIssuer();
        }
        // Reached when there is no signer or every entry passed both tests.
        return true;
    }
}
