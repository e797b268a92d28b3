/*
 * Maps a fixed set of mail header names to constants, with a lookup from a name string back to its
 * constant.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model.header;

public enum MailHeader {
  DATE_HEADER("Date"),
  EXPIRES_HEADER("Expires"),
  CONTENT_TYPE_HEADER("Content-Type"),
  CONTENT_DISPOSITION_HEADER("Content-Disposition"),
  CONTENT_TRANSFER_ENCODING_HEADER("Content-Transfer-Encoding"),
  INVALID_HEADER("Invalid Header Name");

  private final String name;

  MailHeader(String headerName) {
    name = headerName;
  }

  /**
   * Exact, case-sensitive match against the stored header name, so "content-type" does not match
   * CONTENT_TYPE_HEADER and null gives false.
   */
  public boolean equalsName(String otherName) {
    return name.equals(otherName);
  }

  /**
   * Unknown, differently cased or null names all fall through to INVALID_HEADER, so callers never
   * get null back.
   */
  public static MailHeader findByValue(String name){
    for(MailHeader header: MailHeader.values()){
      if(header.toString().equals(name)){
        return header;
      }
    }
    return INVALID_HEADER;
  }

  @Override
  public String toString() {
    return name;
  }
}
