package de.garvatia.dranovia.clientmodul.proxy.smtp;

import org.apache.james.protocols.smtp.SMTPConfigurationImpl;

/**
 * Konfiguriration für den SMTP-Autentifizierungsmechanismus mit Überschreibung der Methode für den Softwarenamen.
 * @see SMTPConfigurationImpl
 */
public class AuthSMTPConfiguration extends SMTPConfigurationImpl {

    /**
     * Konfigurationseinstellung zum Kontrollieren des HELO/EHLO vor dem Start einer Mail
     */
    @Override
    public boolean useHeloEhloEnforcement() {
        // With enforcement on, a client must send HELO or EHLO before it starts a mail
        // transaction.
        return true;
    }

    /**
     * Gibt den Softwarename zurück, der als Assoziationsname bei der Eingangstellung angegeben werden soll,
     * wenn der Befehl HELO/EHLO verwendet wird.
     *
     * @return Softwarename
     */
    @Override
    public String getSoftwareName() {
        return "KOM-LE Clientmodul";
    }

    /**
     * Gibt an ob sich der SMTP-AUTH mechanismus propagiert werden soll um sich an die Eingangsstelle anzumelden.
     *
     * @param remoteIP   Dem Eingangsdienst der Client-IP zum identifizieren
     * @param tlsStarted Gibt an ob TLS bereits gestartet wurde
     * @return isAnnounced
     */
    public boolean isAuthAnnounced(String remoteIP, boolean tlsStarted) {
        // AUTH is advertised to every client whatever its IP and whether TLS has started, because
        // both arguments are ignored.
        return true;
    }

    /**
     * Gibt den Text für den BANNER beim Start der Verbindung zurück
     *
     * @return GREETING
     */
    @Override
    public String getGreeting() {
        // Banner text sent when a connection opens.
        return "KOM-LE Clientmodul ESMTP";

    }

}
