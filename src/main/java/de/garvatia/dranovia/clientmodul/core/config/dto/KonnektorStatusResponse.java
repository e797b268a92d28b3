/*
 * Immutable outcome of a connector check: a Status of OK, WRONG_VERSION or FAILED, the ID of the
 * checked connector and an optional error text. The constructors fix all values, and only getters
 * exist.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status-Response, den eine Methode zurückgibt.
 */
@Schema(name = "KonnektorStatusResponse", title = "KonnektorStatusResponse", description = "Status der Konnektorverbindung")
public class KonnektorStatusResponse {

    @Schema(description = "'OK' falls die Konnektorverbindung funktioniert, 'WRONG_VERSION' falls die PTV des Konnektors nicht mit dem Clientmodul kompatibel ist und 'FAILED' falls die Verbindung nicht erfolgreich")
    private Status status;

    @Schema(description = "Die ID des Konnektors für den der Status ist")
    private String konnektorId;

    @Schema(description = "Falls der Status nicht 'OK' ist, können in diesem Feld Detailinformationen zum Fehler angegeben sein")
    private String errorMessage;

    public KonnektorStatusResponse(Status status, String konnektorId) {
        // Delegates with a null message, so a result built this way carries errorMessage null.
        this(status, null, konnektorId);
    }

    /**
     * The message comes before the connector ID, and both are strings, so swapped arguments still
     * compile.
     */
    public KonnektorStatusResponse(Status status, String message, String konnektorId) {
        this.status = status;
        this.errorMessage = message;
        this.konnektorId = konnektorId;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getKonnektorId() {
        return konnektorId;
    }
}
