/*
 * Builds the user-agent header value from the client module's product version and sets it on CXF
 * clients. getUserAgent validates the version and joins it to HEADER_CLIENT with a slash. The
 * BrandProperties object is created on first use and then shared by every later call.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import org.apache.cxf.jaxrs.client.Client;

public class HttpUtils {

    public static final String USER_AGENT_HEADER = "TI-User-Agent";
    public static final String HEADER_CLIENT = "GEMArvaKIMCM9WRrGQrU";
    public static final String VERSION_REGEX = "^[a-zA-Z0-9.-]{3,20}$";
    private static BrandProperties properties = null;

    public static void configureUserAgentToClient(Client client) {
        client.header(USER_AGENT_HEADER, getUserAgent());
    }

    /** Generiert den User-Agent als Header-Wert konform zur Spezifikation. 
     *  Erwartetes Format ist: "[Produktkennung]/[Versionsnummer]"
     *  
     * @return den generierten User-Agent
     */
    public static String getUserAgent() {
        // A null version is rejected, as is any version outside 3 to 20 letters, digits, dots or
        // hyphens. For example "1.2.3" passes, but "1.2 beta" fails on the space.
        if (getProperties().getCmProductVersion() == null || 
                !getProperties().getCmProductVersion().matches(VERSION_REGEX)) {
            throw new IllegalStateException("Produktversion des Clientmoduls ist nicht AFO-Konform: "+getProperties().getCmProductVersion());
        }
        return HEADER_CLIENT + "/" + getProperties().getCmProductVersion();
    }

    private static BrandProperties getProperties() {
        if (properties == null) {
            properties = new BrandProperties();
        }
        return properties;
    }
}
