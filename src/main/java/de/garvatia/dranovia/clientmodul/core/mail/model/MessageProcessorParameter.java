/*
 * String-keyed bag of values that message processors share. Values go in under the PARAM_ names
 * and come back typed through a Class token. Everything lives in one HashMap, so a later put under
 * the same name replaces the earlier value.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import java.util.HashMap;
import java.util.Map;

public class MessageProcessorParameter {

    public static final String PARAM_ORIG_MSG = "originalMsg";
    public static final String PARAM_CTX = "ctx";
    public static final String PARAM_INNER_MESSAGE_SUBJECT = "innerMessageSubject";
    public static final String PARAM_SENDER = "sender";
    /**
     * This is a format pattern, not a key: String.format(PARAM_LOG, "decrypt") yields
     * "process_log_decrypt".
     */
    public static final String PARAM_LOG = "process_log_%s";

    public static final String PARAM_ATTACHMENT_FILE = "attachmentFile";
    public static final String PARAM_ATTACHMENT_SIZE = "attachmentSize";
    public static final String PARAM_ATTACHMENT_ENC_SIZE = "attachmentEncSize";
    public static final String PARAM_ATTACHMENT_URL = "attachmentUrl";
    public static final String PARAM_ATTACHMENT_KEY = "encKey";
    public static final String PARAM_ATTACHMENT_SHA = "sha256";
    public static final String PARAM_INTEGRITY_CHECK_RESULT = "integrityCheckResult";
    public static final String PARAM_DECRYPTION_RESULT = "decryptionResult";
    public static final String PARAM_DECRYPTED_MIME_MESSAGE = "decryptedMimeMessage";

    public static final String PARAM_VERIFICATION_REPORT_REF_ID = "refId";
    public static final String PARAM_VERIFICATION_REPORT = "verificationReport";

    private final Map<String, Object> parameters;

    public MessageProcessorParameter() {
        parameters = new HashMap<>();
    }

    /**
     * Copies every entry in, and incoming values overwrite names that are already present.
     */
    public <T> void setParameter(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
    }

    public <T> void setParameter(String name, T param) {
        parameters.put(name, param);
    }

    /**
     * Class.cast returns null for a missing name and throws ClassCastException if the stored value
     * has another type.
     */
    public <T> T getParameter(String name, Class<T> clazz) {
        return clazz.cast(parameters.get(name));
    }

    /**
     * Returns the backing map itself, so edits made through it change this object.
     */
    public Map<String, Object> getParameterMap() {
        return parameters;
    }

    /**
     * A name stored with a null value counts as absent.
     */
    public boolean hasParameter(String name) {
        return parameters.get(name) != null;
    }
}
