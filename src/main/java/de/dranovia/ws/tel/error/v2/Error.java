/*
 * JAXB binding of the Error element: a message id, a timestamp and a list of Trace entries. Each
 * Trace entry holds an event id, an instance, a log reference, a component type, a numeric code, a
 * severity, an error type and a text. FaultMessage carries one as its fault info. The Trace list
 * is created lazily and filled through getTrace. Code is the only Trace field with a getter, and
 * MessageID and Timestamp are set-only from Java.
 */
package de.dranovia.ws.tel.error.v2;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Error report of the Konnektor, sent as SOAP fault detail or inside a Status. Each Trace entry
 * names one error with its numeric code; the first entry is the outermost one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "messageID",
        "timestamp",
        "trace"
})
@XmlRootElement(name = "Error")
public class Error {

    @XmlElement(name = "MessageID", required = true)
    protected String messageID;
    // Bound as xs:dateTime; an XMLGregorianCalendar without a time zone is written without a zone
    // part.
    @XmlElement(name = "Timestamp", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;
    // Required in schema terms, but an empty list marshals to no Trace elements at all.
    @XmlElement(name = "Trace", required = true)
    protected List<Error.Trace> trace;

    public void setMessageID(String value) {
        this.messageID = value;
    }

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    // Never returns null; callers add entries to the live list.
    public List<Error.Trace> getTrace() {
        if (trace == null) {
            trace = new ArrayList<Error.Trace>();
        }
        return this.trace;
    }


    // Anonymous nested type holding one trace entry. All eight children are required and are
    // written in propOrder, but nothing in this class checks that they are set.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "eventID",
            "instance",
            "logReference",
            "compType",
            "code",
            "severity",
            "errorType",
            "errorText"
    })
    public static class Trace {

        @XmlElement(name = "EventID", required = true)
        protected String eventID;
        @XmlElement(name = "Instance", required = true)
        protected String instance;
        @XmlElement(name = "LogReference", required = true)
        protected String logReference;
        @XmlElement(name = "CompType", required = true)
        protected String compType;
        // Uses BigInteger so that any xs:integer value fits; intValue would silently truncate
        // values outside the int range, while intValueExact throws instead.
        @XmlElement(name = "Code", required = true)
        protected BigInteger code;
        @XmlElement(name = "Severity", required = true)
        protected String severity;
        @XmlElement(name = "ErrorType", required = true)
        protected String errorType;
        @XmlElement(name = "ErrorText", required = true)
        protected String errorText;

        public void setEventID(String value) {
            this.eventID = value;
        }

        public void setInstance(String value) {
            this.instance = value;
        }

        public void setLogReference(String value) {
            this.logReference = value;
        }

        public void setCompType(String value) {
            this.compType = value;
        }

        // Returns null if the Code element was absent. BigInteger.equals compares values, so new
        // BigInteger("42") equals BigInteger.valueOf(42).
        public BigInteger getCode() {
            return code;
        }

        public void setCode(BigInteger value) {
            this.code = value;
        }

        public void setSeverity(String value) {
            this.severity = value;
        }

        public void setErrorType(String value) {
            this.errorType = value;
        }

        public void setErrorText(String value) {
            this.errorText = value;
        }

    }

}
