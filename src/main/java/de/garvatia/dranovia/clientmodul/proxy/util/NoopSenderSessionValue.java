/*
 * Holds an IntervallNoopSender together with a Thread. MailSessionUtil stores such a pair per
 * connection, and neither field is reassigned after construction.
 */
package de.garvatia.dranovia.clientmodul.proxy.util;

import de.garvatia.dranovia.clientmodul.proxy.smtp.IntervallNoopSender;

public class NoopSenderSessionValue {
    private IntervallNoopSender noopSender;

    private Thread thread;

    public NoopSenderSessionValue(IntervallNoopSender noopSender, Thread thread) {
        this.noopSender = noopSender;
        this.thread = thread;
    }

    public IntervallNoopSender getNoopSender() {
        return noopSender;
    }

    public Thread getThread() {
        return thread;
    }
}
