/*
 * Carries a single sharedLink string as a mutable bean, built either with the value or empty and
 * filled later through setSharedLink.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

public class AddAttachmentResponse {
    private String sharedLink;

    public AddAttachmentResponse(String sharedLink) {
        this.sharedLink = sharedLink;
    }

    public AddAttachmentResponse() {
    }

    public String getSharedLink() {
        return this.sharedLink;
    }

    public void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }
}
