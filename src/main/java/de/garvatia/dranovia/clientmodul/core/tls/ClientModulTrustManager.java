/*
 * Decides whether a TLS peer's certificate chain is accepted by wrapping a standard trust manager.
 * Client-side checks and the accepted issuers are passed straight to the delegate. For a server
 * chain, the leaf certificate is first checked against the expected FQDN when one was given, and a
 * failure there rejects the chain at once. If the delegate then rejects the chain, the leaf
 * certificate is sent to the Konnektor through KonnektorService, which decides. That check runs
 * inside a CDI request scope, which is started only when none is active.
 */
package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.CertificateValidationUtil;

import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.spi.BeanManager;

import java.lang.annotation.Annotation;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Optional;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.api.provider.DependentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientModulTrustManager extends X509ExtendedTrustManager {

    private static final Logger LOG = LoggerFactory.getLogger(ClientModulTrustManager.class);

    /**
     * Standard trust manager consulted first; its rejection is not final but triggers the
     * Konnektor check.
     */
    private final X509ExtendedTrustManager delegateTrustManager;
    private final KonnektorService konnektorService;
    /**
     * Context passed to the Konnektor on every fallback check for the lifetime of this trust
     * manager.
     */
    private final KonnektorContext ctx;
    /**
     * Empty means no FQDN/profession OID check; only the four-argument constructor can set it, and
     * a null argument there also yields empty.
     */
    private final Optional<String> expectedFqdn;

    /**
     * Konstruktor ohne FQDN-Prüfung.
     */
    public ClientModulTrustManager(X509ExtendedTrustManager delegateTrustManager, KonnektorService konnektorService, KonnektorContext ctx) {
        this.delegateTrustManager = delegateTrustManager;
        this.konnektorService = konnektorService;
        this.ctx = ctx;
        this.expectedFqdn = Optional.empty();
    }

    /**
     * Konstruktor mit FQDN-Prüfung.
     *
     * @param expectedFqdn der erwartete FQDN zur Validierung
     */
    public ClientModulTrustManager(X509ExtendedTrustManager delegateTrustManager, KonnektorService konnektorService, KonnektorContext ctx, String expectedFqdn) {
        this.delegateTrustManager = delegateTrustManager;
        this.konnektorService = konnektorService;
        this.ctx = ctx;
        this.expectedFqdn = Optional.ofNullable(expectedFqdn);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegateTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        delegateTrustManager.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        delegateTrustManager.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The FQDN check runs before the delegate and is outside the fallback, so a mismatch fails
        // the handshake even if the delegate or the Konnektor would accept the chain.
        if (expectedFqdn.isPresent()) {
            validateCertificate(chain[0]);
        }

        try {
            delegateTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException certificateException) {
            // The delegate's exception is dropped; acceptance now rests solely on the Konnektor's
            // verdict for the leaf certificate.
            delegateCertificateVerificationToKonnektor(chain);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        // Same order as the two-argument variant; only the delegate call also receives the socket.
        if (expectedFqdn.isPresent()) {
            validateCertificate(chain[0]);
        }

        try {
            delegateTrustManager.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException certificateException) {
            delegateCertificateVerificationToKonnektor(chain);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        // Same order as the two-argument variant; only the delegate call also receives the engine.
        if (expectedFqdn.isPresent()) {
            validateCertificate(chain[0]);
        }

        try {
            delegateTrustManager.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException certificateException) {
            delegateCertificateVerificationToKonnektor(chain);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegateTrustManager.getAcceptedIssuers();
    }

    /**
     * Verification of a certificate rejected by the delegate trust manager is done by the Konnektor.
     * The first certificate of the chain is therefore forwarded to the Konnektor.
     *
     * @param chain to be validated
     * @throws CertificateException in case the certificates evaluation by the Konnektor fails
     */
    private void delegateCertificateVerificationToKonnektor(X509Certificate[] chain) throws CertificateException {
        // Runs before the try block, so an empty chain raises TlsException without the error log
        // below and without touching the request scope.
        X509Certificate x509Certificate = extractX509Certificate(chain);
        boolean requestScopeStarted = false;
        final DependentProvider<ContextControl> contextControl = BeanProvider.getDependent(ContextControl.class);
        try {
            // The request scope may not be active; in that case it is started here and stopped again afterwards.
            try {
                DependentProvider<jakarta.enterprise.inject.spi.BeanManager>
                        beanManager = BeanProvider.getDependent(jakarta.enterprise.inject.spi.BeanManager.class);
                // getContext throws ContextNotActiveException when no request scope is active; the
                // returned context itself is not used.
                beanManager.get().getContext(RequestScoped.class);
            } catch (ContextNotActiveException e) {
                contextControl.get().startContext(RequestScoped.class);
                // Marks that this call owns the scope, so the finally block stops only a scope
                // started here and leaves a caller's active scope running.
                requestScopeStarted = true;
            }

            // The clock is looked up as a CDI bean, so validity is judged at the instant that bean
            // reports.
            Clock clock = BeanProvider.getContextualReference(Clock.class);
            boolean certificateIsValid = konnektorService.certificateIsValid(ctx, x509Certificate, Instant.now(clock));

            // A false result becomes a CertificateException, which the TLS stack treats as
            // rejecting the chain.
            if (!certificateIsValid) {
                throw new CertificateException("Certificate " + x509Certificate.getSerialNumber() + " is not valid according to Konnektor.");
            }

        } catch (Throwable e) {
            // Any failure is logged and rethrown unchanged, including the rejection just thrown
            // and runtime errors from the Konnektor call.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es ist ein Fehler bei der Zertifikatsvalidierung am Konnektor aufgetreten");
            LOG.error(ExceptionUtils.getStackTrace(e));
            throw e;
        } finally {
            if (requestScopeStarted) {
                contextControl.get().stopContext(RequestScoped.class);
            }
        }
    }

    /**
     * Returns the leaf certificate; a null or zero-length chain raises TlsException rather than
     * CertificateException.
     */
    private X509Certificate extractX509Certificate(X509Certificate[] chain) {
        if (ArrayUtils.isEmpty(chain)) {
            throw new TlsException("No certificate chain received.");
        } else {
            return chain[0];
        }
    }

    /**
     * Validiert Zertifikat hinsichtlich erwartetem FQDN und berufsgruppenspezifischer OID.
     */
    private void validateCertificate(X509Certificate cert) throws CertificateException {
        try {
            // A SecurityException from the check is wrapped so callers get the
            // CertificateException that the trust manager methods declare.
            CertificateValidationUtil.validateFqdnAndProfessionOid(cert, expectedFqdn.get());
        } catch (SecurityException se) {
            throw new CertificateException("FQDN/ProfessionOID Validierung fehlgeschlagen", se);
        }
    }

}
