/*
 * Turns one verification result into a list of integrity results by testing it against a fixed set
 * of specifications. The set is built once after construction. resolveCodes keeps every
 * specification that matches, so a result can yield zero, one or several outcomes, in list order.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@ApplicationScoped
public class VerificationResolver {

    /**
     * Stays empty until initialize runs, and resolveCodes returns an empty list while it is empty.
     */
    private List<VerificationSpecification> specs = new ArrayList<>();

    @PostConstruct
    void initialize() {
        // This order sets the order of the returned list.
        Collections.addAll(specs,
                new ManipulatedHeaderSpecification(),
                new ManipulatedRecipientSpecification(),
                new CorruptedFormatSpecification(),
                new MissingSignatureSpecification(),
                new ValidSignatureSpecification(),
                new InvalidSignatureSpecification(),
                new InvalidCertPathSpecification(),
                new UnknownKonnektorErrorSpecification(),
                new UnknownOCSPSpecification()
        );
    }

    /**
     * Each matching specification adds its own outcome. For example, a non-null result with format
     * CORRUPT and validMath false gives [CORRUPT, INVALID_SIGNATURE], while a null result matches
     * only the Konnektor-error specification and gives [UNKNOWN_KONNEKTOR_ERROR].
     */
    public List<IntegrityCheckResult> resolveCodes(VerificationResult result) {
        return specs.stream()
                .filter(e -> e.isSatisfied(result))
                .map(VerificationSpecification::getIntegrityCheckResult)
                .collect(Collectors.toList());
    }
}
