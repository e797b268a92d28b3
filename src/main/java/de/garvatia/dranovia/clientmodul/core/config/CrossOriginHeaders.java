/*
 * Builds the allowed cross-origin headers as one comma-separated string: the standard request
 * headers, followed by the custom headers iniPassword, otp and confirmPassword.
 */
package de.garvatia.dranovia.clientmodul.core.config;

import de.garvatia.dranovia.clientmodul.util.be.rest.AllowedCrossOriginHeader;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;

@ApplicationScoped
public class CrossOriginHeaders implements AllowedCrossOriginHeader {

	// Default header
	private static final List<String> DEFAULT_ALLOWED_HEADERS = List.of("X-Requested-With", "Content-Type", "Content-Length", "Accept", "Origin");

	// Custom header
	private static final List<String> CUSTOM_ALLOWED_HEADERS = List.of("iniPassword", "otp", "confirmPassword");

	@Override
	public String getHeader() {

		var defaultHeaders = String.join(",", DEFAULT_ALLOWED_HEADERS);
		var customHeaders = String.join(",", CUSTOM_ALLOWED_HEADERS);

		// Yields
		// "X-Requested-With,Content-Type,Content-Length,Accept,Origin,iniPassword,otp,confirmPassword",
		// keeping each list's order.
		return String.join(",",defaultHeaders,customHeaders);
	}

}
