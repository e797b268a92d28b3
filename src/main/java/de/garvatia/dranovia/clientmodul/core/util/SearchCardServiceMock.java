package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Specializes;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.deltaspike.core.api.exclude.Exclude;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock-Implementierung von {@link SearchCardServiceImpl} für Tests und Entwicklung.
 * <p>
 * Ersetzt per CDI-Specialization ({@code @Specializes}) die Klasse {@link SearchCardServiceImpl}
 * in den Projektstufen Development und UnitTest. Ermöglicht es Tests,
 * Ausnahmen zu simulieren, z.B. {@link SearchCardServiceImpl.HbaUnsupportedException}.
 */
@ApplicationScoped
@Specializes
@Exclude(exceptIfProjectStage = {ProjectStage.Development.class, ProjectStage.UnitTest.class})
public class SearchCardServiceMock extends SearchCardServiceImpl {
    private static final Logger LOG = LoggerFactory.getLogger(SearchCardServiceMock.class);

    // Static, so tests can set it without a bean reference. All instances and threads share it,
    // and a value stays in effect until resetMock or setForcedException(null) is called.
    private static final AtomicReference<Throwable> FORCED_EXCEPTION = new AtomicReference<>(null);

    /**
     * {@inheritDoc}
     * <p>
     * Wirft die konfigurierte Ausnahme, falls gesetzt. Andernfalls wird die
     * Original-Implementierung aufgerufen.
     */
    @Override
    public CardDto searchCardWithTelematikIdForUsername(String username, KonnektorContext konnektorContext)
            throws SearchCardServiceImpl.HbaUnsupportedException {
        
        Throwable forcedEx = FORCED_EXCEPTION.get();
        if (forcedEx != null) {
            LOG.info("SearchCardServiceMock: Werfe konfigurierte Ausnahme: {}", forcedEx.getClass().getSimpleName());
            
            // Only HbaUnsupportedException and unchecked exceptions are rethrown. A forced Error
            // or other checked exception is logged, and then the call goes on to the real
            // implementation.
            if (forcedEx instanceof SearchCardServiceImpl.HbaUnsupportedException) {
                throw (SearchCardServiceImpl.HbaUnsupportedException) forcedEx;
            } else if (forcedEx instanceof IllegalStateException) {
                throw (IllegalStateException) forcedEx;
            } else if (forcedEx instanceof RuntimeException) {
                throw (RuntimeException) forcedEx;
            }
        }
        
        // Fallback auf reale Implementierung
        return super.searchCardWithTelematikIdForUsername(username, konnektorContext);
    }

    /**
     * Setzt die dauerhafte Ausnahme, die bei jedem Aufruf geworfen wird.
     *
     * @param exception Die zu werfende Ausnahme, oder {@code null} um den Mock zurückzusetzen
     */
    public static void setForcedException(Throwable exception) {
        // Passing null has the same effect as resetMock.
        FORCED_EXCEPTION.set(exception);
    }

    /**
     * Setzt den Mock zurück, so dass keine Ausnahmen mehr geworfen werden.
     */
    public static void resetMock() {
        FORCED_EXCEPTION.set(null);
    }
}
