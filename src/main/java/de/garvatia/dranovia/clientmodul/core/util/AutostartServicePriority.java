/*
 * Holder for priority constants, where the framework level of 100 is numerically above the
 * application level of 50.
 */
package de.garvatia.dranovia.clientmodul.core.util;

public final class AutostartServicePriority {


    private AutostartServicePriority() {

    }

    public static final int PRIO_FRAMEWORK = 100;

    public static final int PRIO_APP = 50;
}
