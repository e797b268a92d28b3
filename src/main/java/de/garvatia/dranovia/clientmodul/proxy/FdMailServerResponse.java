/*
 * Splits a server reply into a leading return code and the remaining text: "250 OK done" with
 * separator " " gives rcCode "250" and message "OK done ".
 */
package de.garvatia.dranovia.clientmodul.proxy;

public class FdMailServerResponse {
	private String rcCode;
	private String message;

	public FdMailServerResponse(String message, String separator) {
		// The separator is a regular expression. If the split yields no parts, both fields stay
		// null.
		String[] parts = message.split(separator);
		if (parts.length > 0 ) {
			this.rcCode = parts[0].trim();
			StringBuilder builder = new StringBuilder();
			for (int i = 1; i < parts.length; i++) {
				builder.append(parts[i]).append(separator);
			}
			this.message = builder.toString();
		}
	}

	public String getRcCode() {
		return rcCode;
	}

	public String getMessage() {
		return message;
	}
}
