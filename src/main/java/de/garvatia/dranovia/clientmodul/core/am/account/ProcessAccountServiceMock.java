/*
 * CDI specialization that replaces ProcessAccountServiceImpl, active only in the Development and
 * UnitTest project stages. setKimVersion just logs and returns a static, settable result, and the
 * renewal method only logs. Tests change the result with setMigrationResult and restore the
 * default with resetMock.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Specializes;

import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Specializes
@Exclude(exceptIfProjectStage = {ProjectStage.Development.class, ProjectStage.UnitTest.class})
public class ProcessAccountServiceMock extends ProcessAccountServiceImpl {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessAccountServiceMock.class);

    // Static so the static setters affect the injected bean; defaults to true, meaning a
    // successful migration.
    private static boolean migrationResult = true;

    @Override
    public boolean setKimVersion(KonnektorContext konnektorContext, String username, String password, KimVersion kimVersion) {
        LOG.info("Mocked Update of KIM Version of {} to {}", username, kimVersion.toString());
        return migrationResult;
    }

    @Override
    public void maybeRenewFachdienstzertifikat(KonnektorContext konnektorContext, String username, String password) {
        LOG.info("Mocked Call on renew certificate process");
    }

    // Restores the default result of true between tests.
    public static void resetMock() {
        migrationResult = true;
    }

    public static void setMigrationResult(boolean result) {
        migrationResult = result;
    }

}
