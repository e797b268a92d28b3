/*
 * Request body of SignDocument: the card, the allowed key type, the context, TvMode, the job
 * number and one or more SignRequest entries, written in propOrder. The job number comes from an
 * earlier GetJobNumber response, so that call has to come first. SignRequest entries are added
 * through the live list returned by getSignRequest, because the list has no setter.
 */
package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "cardHandle",
        "crypt",
        "context",
        "tvMode",
        "jobNumber",
        "signRequest"
})
@XmlRootElement(name = "SignDocument")
public class SignDocument {

    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    // RSA, ECC or RSA_ECC: which of the card's signature keys may be used.
    @XmlElement(name = "Crypt")
    protected String crypt;
    @XmlElement(name = "Context", namespace = "http://ws.dranovia.de/conn/ConnectorContext/v2.0", required = true)
    protected ContextType context;
    // Plain string; this class neither restricts nor checks its values.
    @XmlElement(name = "TvMode", required = true)
    protected String tvMode;
    @XmlElement(name = "JobNumber", required = true)
    protected String jobNumber;
    @XmlElement(name = "SignRequest", required = true)
    protected List<SignRequest> signRequest;

    public String getCardHandle() {
        return cardHandle;
    }

    public void setCardHandle(String value) {
        this.cardHandle = value;
    }

    public String getCrypt() {
        return crypt;
    }

    public void setCrypt(String value) {
        this.crypt = value;
    }

    // Context, TvMode and JobNumber have setters only, so application code can write them but not
    // read them back.
    public void setContext(ContextType value) {
        this.context = value;
    }

    public void setTvMode(String value) {
        this.tvMode = value;
    }

    public void setJobNumber(String value) {
        this.jobNumber = value;
    }

    // Creates the list on first use, so the method never returns null. Entries added to the
    // returned list are marshalled in list order, and an empty list produces no SignRequest
    // elements.
    public List<SignRequest> getSignRequest() {
        if (signRequest == null) {
            signRequest = new ArrayList<SignRequest>();
        }
        return this.signRequest;
    }

}
