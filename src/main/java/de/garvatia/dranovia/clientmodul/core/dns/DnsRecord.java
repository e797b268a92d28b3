package de.garvatia.dranovia.clientmodul.core.dns;

/**
 * Ein Ergebnis der DNS Service Discovery. SRV-Einträge liefern Domain und Port, TXT-Einträge den
 * Pfad des Webservice, PTR-Einträge nur die Domain.
 */
public class DnsRecord {

    private String domain;
    /**
     * Null when the record carries no port (PTR and TXT records).
     */
    private Integer port;
    private String path;
    /**
     * The record type, "SRV" or "TXT"; null for a record that holds only a domain.
     */
    private String type;

    public DnsRecord(String domain) {
        this.domain = domain;
    }

    public DnsRecord(String domain, int port, String type) {
        this.domain = domain;
        this.port = port;
        this.type = type;
    }

    public DnsRecord(String path, String type) {
        this.path = path;
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }
}
