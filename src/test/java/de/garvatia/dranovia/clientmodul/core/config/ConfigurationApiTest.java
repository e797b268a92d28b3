/*
 * Checks the configuration REST endpoints and their Basic authentication against the once-per-run
 * program. A setting written by PUT is checked three ways: in the live configuration bean, in
 * cm.properties on disk and through GET, including the nosniff header. Unknown keys give 404,
 * non-numeric values 400, and a wrong password or no credentials give 401 with a Basic challenge.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.RestApi;
import de.garvatia.dranovia.clientmodul.TestProgram;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R1 configuration API and the Basic auth in front of the configuration API (R2 shutdown/restart is checked by hand). */
class ConfigurationApiTest {

    @BeforeAll
    static void start() throws Exception {
        RestApi.start();
    }

    @Test
    void putSettingIsReadBackUsedAndStored() throws Exception {
        // 204: the PUT answers with no body.
        assertEquals(204, RestApi.call("PUT", "/config/clientmodul.core.log.retainDays", "{\"value\":\"21\"}").statusCode());
        // The bean sees the new value at once, with no restart.
        assertEquals(21, TestProgram.bean(CoreConfigurationService.class).getLogRetainDays());
        assertTrue(Files.readString(TestProgram.APP_DIR.resolve("cm.properties")).contains("clientmodul.core.log.retainDays=21"));

        HttpResponse<String> read = RestApi.call("GET", "/config/clientmodul.core.log.retainDays", null);
        assertEquals("{\"propertyKey\":\"clientmodul.core.log.retainDays\",\"propertyValue\":\"21\"}", read.body());
        assertEquals("nosniff", read.headers().firstValue("X-Content-Type-Options").orElse(null));
    }

    @Test
    void unknownKeyAndWrongValueAreRefused() throws Exception {
        assertEquals(404, RestApi.call("GET", "/config/clientmodul.no.such.key", null).statusCode());
        // "viele" is not a number, so the integer setting refuses it with 400.
        assertEquals(400, RestApi.call("PUT", "/config/clientmodul.core.log.retainDays", "{\"value\":\"viele\"}").statusCode());
    }

    @Test
    void wrongPasswordOrNoCredentialsGet401() throws Exception {
        HttpResponse<String> wrong = RestApi.call("POST", "/status/shutdown", null, RestApi.API_USER, "falsch");
        assertEquals(401, wrong.statusCode());
        // The challenge must name the Basic scheme; a missing header gives "" and the substring
        // call throws, which also fails the test.
        assertEquals("Basic", wrong.headers().firstValue("WWW-Authenticate").orElse("").substring(0, 5));
        // Null user and password send no credentials at all.
        assertEquals(401, RestApi.call("POST", "/status/restart", null, null, null).statusCode());
    }
}
