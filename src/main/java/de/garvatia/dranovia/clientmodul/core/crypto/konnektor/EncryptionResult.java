package de.garvatia.dranovia.clientmodul.core.crypto.konnektor;

import org.apache.commons.lang3.ArrayUtils;

public class EncryptionResult {
    private byte[] encryptedMessage;
    private Result result;

    /**
     * Both results will contain an encrypted mail, but for {@link Result#SUCCESSFULL_WITH_MISSING_CERTIFICATES}
     * you must send an e-mail notification to the missing recipients that they won't receive a KIM message.
     * For {@link Result#NOT_SUCCESSFUL_MISSING_RECIPIENTS} no message was encrypted but you can still create
     * an unencrypted e-mail to notify the recipients that they won't receive a KIM message.
     */
    public static enum Result {
        SUCCESSFUL,
        SUCCESSFULL_WITH_MISSING_CERTIFICATES,
        NOT_SUCCESSFUL_MISSING_RECIPIENTS
    }

    public byte[] getEncryptedMessage() {
        // Returns a copy, so callers cannot change the stored bytes; ArrayUtils.clone gives null
        // for null, as after buildNotSuccessful.
        return ArrayUtils.clone(encryptedMessage);
    }

    public Result getResult() {
        return result;
    }

    public static EncryptionResult buildSuccessful(byte[] encryptedMessage) {
        EncryptionResult encryptionResult = new EncryptionResult();
        // The array is stored as passed; only the getter copies.
        encryptionResult.encryptedMessage = encryptedMessage;
        encryptionResult.result = Result.SUCCESSFUL;
        return encryptionResult;
    }

    /**
     * Carries an encrypted message like buildSuccessful but marks that some recipient certificates
     * were missing.
     */
    public static EncryptionResult buildSuccessfulWithWarnings(byte[] encryptedMessage) {
        EncryptionResult encryptionResult = new EncryptionResult();
        encryptionResult.encryptedMessage = encryptedMessage;
        encryptionResult.result = Result.SUCCESSFULL_WITH_MISSING_CERTIFICATES;
        return encryptionResult;
    }

    /**
     * No message is set, so getEncryptedMessage returns null for this result.
     */
    public static EncryptionResult buildNotSuccessful() {
        EncryptionResult encryptionResult = new EncryptionResult();
        encryptionResult.result = Result.NOT_SUCCESSFUL_MISSING_RECIPIENTS;
        return encryptionResult;
    }
}
