package de.garvatia.dranovia.clientmodul.util.be.tls;

/**
 * Enumeration for the type of the store.
 *
 */
public enum StoreType {

  /**
   * The "TrustStore" type of the store containing trusted certificates.
   */
  TRUST_STORE("TS"),

  /**
   * The "KeyStore" type of the store containing one or more private keys and the
   * corresponding certificates with their public keys.
   */
  KEY_STORE("KS");

  private String identifier;

  StoreType(String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public String getStoreIdentifier() {
    // TRUST_STORE yields "CMTS%20MIK"; the %20 stays URL-encoded in the returned string.
    return "CM" + this.getIdentifier() + "%20MIK";
  }
}
