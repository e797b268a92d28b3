/*
 * Declares three processor kinds, in ordinal order PRE, POST, MAIN.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

public enum MailProcessorType {
    PRE, POST, MAIN
}
