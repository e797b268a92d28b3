/*
 * Keeps the HTTPS server certificate held by KeyManagerService from lapsing by checking it on a
 * background schedule and replacing it shortly before its end. start creates a single-thread
 * scheduled executor that runs checkAndRenew at once and then six hours after each run finishes,
 * and stop shuts that executor down. Each run reads the current certificate and decides via
 * shouldRenewTlsZertifikat. If renewal is due, it has KeyManagerService generate and store a new
 * certificate with the same CN, key algorithm, key size and validity length.
 */
package de.garvatia.dranovia.clientmodul.core;

import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TlsServerCertificateRenewer implements AutostartService {

    private static final Logger LOG = LoggerFactory.getLogger(TlsServerCertificateRenewer.class);

    @Inject
    private KeyManagerService keymanager;

    /**
     * Set by scheduleTimeSynchronization and shut down by stop. It is the only state that start,
     * stop and the scheduled task share.
     */
    private ScheduledExecutorService scheduledExecutorService;

    public void start() {
        LOG.debug("TlsServerCertificateRenewer is starting");
        scheduleTimeSynchronization();
    }

    /**
     * shutdown lets a check already running finish but stops further periodic runs. It does not
     * wait for the running check.
     */
    public void stop() {
        LOG.debug("Stopping executor service");
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Every exception is handled inside this method, because an exception escaping a
     * scheduleWithFixedDelay task would cancel all later runs.
     */
    private void checkAndRenew() {
        final X509Certificate certificate;

        try {
            final var tlsCertificate = keymanager.getHttpsServerCertificate();
            // If the certificate is not X.509 this run ends silently; if the lookup throws, the error
            // is logged and the run ends. Either way the next one comes 6 hours later.
            if (!(tlsCertificate instanceof X509Certificate x509certificate)) {
                return;
            }
            certificate = x509certificate;
        } catch (Exception e) {
            LOG.error("Cannot read HTTPS server certificate", e);
            return;
        }

        if (shouldRenewTlsZertifikat(certificate)) {
            // The validity length is copied from the old certificate. One spanning 365 calendar
            // days produces a new one valid until today plus 365 days.
            final var validityPeriod = getCertValidityPeriodInDays(certificate);
            LOG.info("TLS Zertifikat erneuern");
            final var subjectDN = certificate.getSubjectX500Principal();
            // cn is null if the subject has no CN component, and it is passed on as is.
            final var cn = getCN(subjectDN.getName());
            final var validTo = java.sql.Date.valueOf(LocalDate.now().plusDays(validityPeriod));
            final var publicKey = certificate.getPublicKey();
            final var alg = certificate.getPublicKey().getAlgorithm();
            var keySize = -1;

            // Key size per key type: RSA uses the modulus length, e.g. 2048, and EC uses the bit
            // length of the curve order, e.g. 256 for P-256. Any other key type passes -1.
            if (publicKey instanceof RSAPublicKey rsaPublicKey) {
                keySize = rsaPublicKey.getModulus().bitLength();
            } else if (publicKey instanceof ECKey ecPublicKey) {
                keySize = ecPublicKey.getParams().getOrder().bitLength();
            }

            try {
                // The new key and certificate come back as a pair and are stored together. On a
                // RuntimeException the old certificate stays, and the next run six hours later
                // tries again.
                var newCertificate = keymanager.generateHttpsServerCertificate(cn, validTo, alg, keySize);
                keymanager.storeHttpsServerCertificate(newCertificate.getKey(), newCertificate.getValue());
            } catch (RuntimeException e) {
                LOG.error("Cannot renew HTTPS server certificate", e);
            }
        }
    }

    /**
     * Any earlier executor is stopped and awaited first, so a repeated start does not leave two
     * executors renewing side by side. The initial delay of 0 makes the first check run right
     * away.
     */
    private void scheduleTimeSynchronization() {
        if(scheduledExecutorService != null){
            stopExecutorServiceAndAwaitTermination();
            LOG.debug("Starting new scheduled executor service for server certificate renewal");
        }

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleWithFixedDelay(
                this::checkAndRenew, 0, 6, TimeUnit.HOURS);

        LOG.debug("Started time synchronization with server certificate renewal delay of 6 hours");
    }

    /**
     * Waits up to 15 seconds for a running check to end. If interrupted, it stops waiting and
     * restores the interrupt flag for the caller.
     */
    private void stopExecutorServiceAndAwaitTermination() {
        if (scheduledExecutorService != null) {
            stop();
            try {
                scheduledExecutorService.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.warn("Cannot shutdown executor service", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Prüfen, ob das TLS-Serverzertifikat abläuft
     * @return true, wenn das Zertifikat abläuft
     */
    private boolean shouldRenewTlsZertifikat(X509Certificate certificate) {
            // Renewal is due when the coming midnight lies after notAfter, i.e. the certificate
            // ends before tomorrow starts. A run at 15:00 with notAfter at 23:00 the same day
            // renews. With notAfter at 08:00 the next day it does not, but a run after midnight,
            // e.g. at 03:00, then does.
            var validTo = certificate.getNotAfter();
            final var validToCalendar = Calendar.getInstance();
            validToCalendar.setTime(validTo);
            final var startOfTomorrow = Calendar.getInstance();
            startOfTomorrow.setTime(new Date());
            startOfTomorrow.set(Calendar.HOUR_OF_DAY, 0);
            startOfTomorrow.set(Calendar.MINUTE, 0);
            startOfTomorrow.set(Calendar.SECOND, 0);
            startOfTomorrow.set(Calendar.MILLISECOND, 0);
            startOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);  // erneuern ab einem Tag vor Ablauf des Zertifikats
            return startOfTomorrow.after(validToCalendar);
    }

    /**
     * Counts days between calendar dates in the system zone, so the time of day is ignored.
     * notBefore at 10:00 on day 1 and notAfter at 09:00 on day 366 give 365.
     */
    private long getCertValidityPeriodInDays(X509Certificate certificate) {
        final var startDate = certificate.getNotBefore();
        final var endDate = certificate.getNotAfter();

        final var start = startDate.toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDate();
        final var end = endDate.toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDate();

        return ChronoUnit.DAYS.between(start, end);
    }

    /**
     * Splits the DN on commas and returns the text after the first component that starts with
     * "CN=" once trimmed. For example, "CN=host.local,O=Org" gives "host.local".
     */
    private String getCN(String dn) {
        var dnComponents = dn.split(",");

        // Loop through each component to find the CN
        for (var component : dnComponents) {
            if (component.trim().startsWith("CN=")) {
                return component.trim().substring(3); // Return the part after "CN="
            }
        }

        // If CN is not found, return null
        return null;
    }
}
