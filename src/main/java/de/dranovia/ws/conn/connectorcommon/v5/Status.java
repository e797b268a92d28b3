package de.dranovia.ws.conn.connectorcommon.v5;

import de.dranovia.ws.tel.error.v2.Error;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Outcome of a Konnektor operation. Result is "OK", "Warning" or an error value; Error carries
 * the trace entries when the result is not OK.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "result",
        "error"
})
@XmlRootElement(name = "Status")
public class Status {

    @XmlElement(name = "Result", required = true)
    protected String result;
    @XmlElement(name = "Error", namespace = "http://ws.dranovia.de/tel/error/v2.0")
    protected Error error;

    public String getResult() {
        return result;
    }

    public void setResult(String value) {
        this.result = value;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error value) {
        this.error = value;
    }

}
