/*
 * Reports DNS failures as a CMException that always carries the DNS_ERROR key, with or without a
 * wrapped cause.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;

public class DnsException extends CMException {
    
    public DnsException(String msg) {
        super(CMErrorKey.DNS_ERROR, msg);
    }
    
    public DnsException(String msg, Throwable t) {
        super(CMErrorKey.DNS_ERROR, msg, t);
    }

}
