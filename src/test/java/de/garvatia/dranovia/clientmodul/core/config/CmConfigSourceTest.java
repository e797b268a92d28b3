package de.garvatia.dranovia.clientmodul.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.TestProgram;

import java.nio.file.Files;

import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.junit.jupiter.api.Test;

class CmConfigSourceTest {

    @Test
    void savedValueIsReadBackAndStoredInCmProperties() throws Exception {
        TestProgram.start();

        TestProgram.bean(CmConfigService.class).saveProperty("clientmodul.core.log.retainDays", "12");

        assertEquals("12", ConfigResolver.getPropertyValue("clientmodul.core.log.retainDays"));
        assertEquals(12, TestProgram.bean(CoreConfigurationService.class).getLogRetainDays());
        assertTrue(Files.readString(TestProgram.APP_DIR.resolve("cm.properties")).contains("clientmodul.core.log.retainDays=12"));
    }
}
