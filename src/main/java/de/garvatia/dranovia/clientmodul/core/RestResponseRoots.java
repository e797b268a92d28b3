/*
 * Holds version-tagged path roots as string constants, one per remote service interface, for code
 * that builds REST addresses; the class has no behavior.
 */
package de.garvatia.dranovia.clientmodul.core;

public class RestResponseRoots {
    public static final String APPLICATION_PATH_AM_INT_10 = "/AccountMgmt/internal/v1.0";
    public static final String APPLICATION_PATH_AM_SI_10 = "/ServiceInformation/v1.0";
    public static final String APPLICATION_PATH_AM_LIMIT_11 = "/AccountLimit/v1.1";
    public static final String APPLICATION_PATH_AM_API_23 = "/AccountMgmt/v2.3";
    public static final String APPLICATION_PATH_AM_API_24 = "/AccountMgmt/v2.4";
}
