package de.garvatia.dranovia.clientmodul.core.tls;

public interface InvalidationListener {
    /**
     * Invalidates the implementation instance.
     */
    void invalidated();
}
