package de.garvatia.dranovia.clientmodul.core.security;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.Specializes;

import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;

/**
 * Provides {@link SecurePasswordApiService} for unit tests:
 * Here a fixed password is produced instead of accessing a secrets store.
 */
@ApplicationScoped
@Specializes
@Exclude(exceptIfProjectStage = ProjectStage.UnitTest.class)
public class UnitTestsSecurePasswordApiProducer extends SecurePasswordApiProducer {

    /**
     * Specializes makes this producer replace the parent one, and Exclude keeps it active only in
     * the UnitTest project stage. Other stages therefore keep the parent's producer.
     */
    @Override
    @Produces
    public SecurePasswordApiService produceSecurePasswordApiService() {
        // use a fixed password here
        return new SecurePasswordApiService() {
            @Override
            public String getKeystorePassword() {
                // A fixed password means every test run sees the same keystore password.
                return "UnitTests12345678/";
            }
        };
    }
}
