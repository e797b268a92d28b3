/*
 * Mutable holder for a scan outcome and its messages, built either through the constructors and
 * setters or fluently with withStatus and withMessage.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus;

import java.util.ArrayList;
import java.util.List;

public class VirusScannerResult {
    private ScanResult result;
    /**
     * Starts as an empty list so withMessage works on a default-constructed instance; the
     * two-argument constructor and setMessages replace it.
     */
    private List<String> messages = new ArrayList<>();

    public VirusScannerResult() {

    }

    public VirusScannerResult(ScanResult result, List<String> messages) {
        this.result = result;
        // Keeps the given list as is, so a later withMessage throws on null or on an unmodifiable
        // list such as List.of().
        this.messages = messages;
    }

    public ScanResult getResult() {
        return result;
    }

    public void setResult(ScanResult result) {
        this.result = result;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public VirusScannerResult withMessage(String s) {
        this.messages.add(s);
        return this;
    }

    public VirusScannerResult withStatus(ScanResult s) {
        this.result = s;
        return this;
    }
}
