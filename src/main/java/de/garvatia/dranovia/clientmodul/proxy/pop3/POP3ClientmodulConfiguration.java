package de.garvatia.dranovia.clientmodul.proxy.pop3;

import org.apache.james.protocols.pop3.POP3Configuration;

/**
 * Customizes a POP3-Configuration such that the advertised name in the initial POP3-Greeting
 * contains "Clientmodul".
 *
 */
public class POP3ClientmodulConfiguration extends POP3Configuration {

    @Override
    public String getSoftwareName() {
        return "KOM-LE Clientmodul";
    }

    /**
     * Text sent to clients in the initial POP3 greeting.
     */
    @Override
    public String getGreeting() {
        return "KOM-LE Clientmodul POP3";
    }
}
