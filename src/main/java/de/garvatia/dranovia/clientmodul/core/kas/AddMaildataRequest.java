/*
 * Bundles a message ID, a recipient list, an expiry date and attachment bytes into one mutable
 * object, filled either by the all-argument constructor or by the no-argument constructor plus
 * setters.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import java.util.Date;
import java.util.List;

/**
 * KAS request object
 */
public class AddMaildataRequest {
    private String messageID;
    private List<String> recipients;
    private Date expires;
    private byte[] attachment;

    /**
     * The list, date and array are stored and returned as the same references, so later changes
     * made through them by a caller show up in this object.
     */
    public AddMaildataRequest(String messageID, List<String> recipients, Date expires, byte[] attachment) {
        this.messageID = messageID;
        this.recipients = recipients;
        this.expires = expires;
        this.attachment = attachment;
    }

    /**
     * Leaves every field null until the setters run.
     */
    public AddMaildataRequest() {
    }

    public String getMessageID() {
        return this.messageID;
    }

    public List<String> getRecipients() {
        return this.recipients;
    }

    public Date getExpires() {
        return this.expires;
    }

    public byte[] getAttachment() {
        return this.attachment;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setAttachment(byte[] attachment) {
        this.attachment = attachment;
    }
}
