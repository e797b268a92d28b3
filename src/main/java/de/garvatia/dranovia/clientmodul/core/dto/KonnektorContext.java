package de.garvatia.dranovia.clientmodul.core.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Call context sent to the Konnektor: mandant, client system, workplace, user and Konnektor id.
 * All five are plain strings and may be null.
 */
public class KonnektorContext {

    private String mandantId;
    private String clientSystemId;
    private String workplaceId;
    private String userId;
    private String konnektorId;
    
    public KonnektorContext(
            String mandantId,
            String clientSystemId,
            String workplaceId,
            String userId,
            String konnektorId) {
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.userId = userId;
        this.konnektorId = konnektorId;
    }

    /**
     * Gets user id.
     *
     * @return the user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets user id.
     *
     * @param userId
     *            the user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Gets workplace id.
     *
     * @return the workplace id
     */
    public String getWorkplaceId() {
        return workplaceId;
    }

    /**
     * Sets workplace id.
     *
     * @param workplaceId
     *            the workplace id
     */
    public void setWorkplaceId(String workplaceId) {
        this.workplaceId = workplaceId;
    }

    /**
     * Gets client system id.
     *
     * @return the client system id
     */
    public String getClientSystemId() {
        return clientSystemId;
    }

    /**
     * Sets client system id.
     *
     * @param clientSystemId
     *            the client system id
     */
    public void setClientSystemId(String clientSystemId) {
        this.clientSystemId = clientSystemId;
    }

    /**
     * Gets mandant id.
     *
     * @return the mandant id
     */
    public String getMandantId() {
        return mandantId;
    }

    /**
     * Sets mandant id.
     *
     * @param mandantId
     *            the mandant id
     */
    public void setMandantId(String mandantId) {
        this.mandantId = mandantId;
    }

    /**
     * Gets konnektor id.
     *
     * @return the konnektor id
     */
    public String getKonnektorId() {
        return konnektorId;
    }

    /**
     * Sets konnektor id.
     *
     * @param konnektorId
     *            the konnektor id
     */
    public void setKonnektorId(String konnektorId) {
        this.konnektorId = konnektorId;
    }

    /**
     * Lists all five ids, for use in log output.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("mandantId", mandantId)
                .append("clientSystemId", clientSystemId)
                .append("workplaceId", workplaceId)
                .append("userId", userId)
                .append("konnektorId", konnektorId)
                .toString();
    }
}
