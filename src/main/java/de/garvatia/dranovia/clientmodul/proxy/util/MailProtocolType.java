/*
 * Two constants that name the mail protocols SMTP and POP3.
 */
package de.garvatia.dranovia.clientmodul.proxy.util;

public enum MailProtocolType {
    SMTP,
    POP3;
}
