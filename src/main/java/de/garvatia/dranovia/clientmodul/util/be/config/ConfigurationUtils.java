/*
 * Static helpers that turn raw configuration strings into typed values, or reject them with an
 * IllegalArgumentException whose German message quotes the bad input. The numeric parsers funnel
 * into parseInt with optional inclusive bounds, and the URI parsers build on parseUri. The two
 * boolean parsers differ only in what blank input yields. The network helpers normalise and check
 * connector addresses and limit host addresses to loopback or site-local IPv4 ranges, reporting
 * failures as MalformedURLException. The version helpers accept only v23 and v24 as API versions.
 */
package de.garvatia.dranovia.clientmodul.util.be.config;

import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationUtils {

    /**
     * The lookahead demands at least eight characters. After that, one of two alternatives must
     * hold: a lower-case letter, an upper-case letter and a non-letter; or a letter, a digit and a
     * character that is neither a letter, a digit nor whitespace.
     */
    public static final String API_USER_PW_REGEX_PATTERN = "^(?=.{8,256})((?=.*[^a-zA-Z\\s])(?=.*[a-z])(?=.*[A-Z])|(?=.*[^a-zA-Z0-9\\s])(?=.*\\d)(?=.*[a-zA-Z])).*$";
    public static final String PW_POLICIES_DISPLAY_TEXT = "Mindestens 8 Zeichen lang  \n Maximal 256 Zeichen lang und 3 der 4 folgenden Eigenschaften:\n- Mindestens eine Zahl [0-9]\n- Mindestens ein kleiner Buchstabe [a-z]\n- Mindestens ein großer Buchstabe [A-Z]\n- Mindestens ein Sonderzeichen [*.!@#$%^&(){}[]:;'<>,?/~_+-=|\\]";

    private ConfigurationUtils() {
        // private constructor
    }

    /**
     * Both bounds are inclusive, and either may be null to leave that side open; name is used only
     * in the messages. For example, parseInt("0", 1, 65535, "Port") parses 0 and then fails the
     * minimum check.
     */
    public static int parseInt(String value, Integer min, Integer max, String name) {
        int intValue;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null input ends in
            // the same "kein gültiger Wert" message.
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + value + "' ist kein gültiger Wert für '" + name + "'");
        }
        if (min != null && intValue < min) {
            throw new IllegalArgumentException("Der Wert '" + intValue + "' für '" + name + "' muss größer oder gleich '" + min + "' sein");
        }
        if (max != null && intValue > max) {
            throw new IllegalArgumentException("Der Wert '" + intValue + "' für '" + name + "' muss kleiner oder gleich '" + max + "' sein");
        }
        return intValue;
    }
	
	/**
	 * Null or blank input yields null rather than an error. Any other text must match
	 * ISO_ZONED_DATE_TIME, which is a local date-time with an offset and an optional zone id in
	 * brackets.
	 */
	public static ZonedDateTime parseZonedDateTime(String value, String name) {
		try {
			if (StringUtils.isBlank(value)) {
				return null;
			}
			return ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("'" + value + "' ist kein gültiger ZonedDateTime-Wert für '" + name + "'");
		}
	}

    public static int parsePort(String port) {
        return parseInt(port, 1, 65535, "Port");
    }

    public static int parseTimeout(String timeoutSeconds) {
        // 24 * 3600 = 86400, so timeouts from one second up to one day are accepted.
        return parseInt(timeoutSeconds, 1, 24 * 3600, "Timeout");
    }

    public static URI parseWebUri(String value) {
        URI uri = parseUri(value);
        if (uri == null) {
            return null;
        }
        if (!uri.getScheme().equalsIgnoreCase("http") && !uri.getScheme().equalsIgnoreCase("https")) {
            throw new IllegalArgumentException("URI '" + value + "' muss mit http: oder https: beginnen");
        }
        return uri;
    }

    /**
     * Same as parseWebUri, except that https is the only scheme accepted.
     */
    public static URI parseHttpsUri(String value) {
        URI uri = parseUri(value);
        if (uri == null) {
            return null;
        }
        if (!uri.getScheme().equalsIgnoreCase("https")) {
            throw new IllegalArgumentException("URI '" + value + "' muss mit https: beginnen");
        }
        return uri;
    }

    /**
     * Items are not trimmed, so "a, b" yields "a" and " b". String.split drops trailing empty
     * strings, so "a,b," gives two items, while ",a" keeps a leading empty item. The returned list
     * is immutable.
     */
    public static List<String> parseStringList(String value) {
        if (StringUtils.isBlank(value)) {
            return List.of();
        }

        // Split the input string by comma
        String[] items = value.split(",");
        return List.of(items);
    }

    /**
     * A scheme and a host are both required, so relative references and forms such as mailto:x,
     * whose host is null, are rejected. So are hosts that URI cannot parse as server-based, for
     * example names containing an underscore.
     */
    public static URI parseUri(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException ex) {
        	throw new IllegalArgumentException("'" + value + "' ist keine gültige URI", ex);
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("URI '" + value + "' muss ein Scheme und einen Host beinhalten");
        }
        return uri;
    }

    /**
     * Only the exact strings "true" and "false" are accepted, so "TRUE" or " true" throws. Null or
     * blank input means false.
     */
    public static boolean parseBoolean(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (value.equals(Boolean.TRUE.toString())) {
            return true;
        }
        if (value.equals(Boolean.FALSE.toString())) {
            return false;
        }
        throw new IllegalArgumentException("Boolean '" + value + "' muss " + true + " oder false sein.");
    }

     /**
     * Parsed einen boolsche Wert, liefert aber im Gegensatz zu parseBoolean() true, falls
     * der Wert leer ist.
     *
     */
    public static boolean parseBooleanTrueIfMissing(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        if (value.equals(Boolean.TRUE.toString())) {
            return true;
        }
        if (value.equals(Boolean.FALSE.toString())) {
            return false;
        }
        throw new IllegalArgumentException("Boolean '" + value + "' muss " + true + " oder false sein.");
    }


    /**
     * Longer text throws instead of returning false, so a returned value is always true. A null
     * text fails with NullPointerException at the length call.
     */
    public static boolean validateStringMaxLength255(String text) {
        if(text.length() > 255 ) {
            throw new IllegalArgumentException("Eingabe '" + text + "' darf maximal 255 Zeichen lang sein.");
        }
        return true;
    }

    /**
     * Extracts the host, resolves it (a name may trigger a DNS lookup), and accepts only loopback
     * or site-local IPv4 addresses. Every failure is reported as a MalformedURLException.
     */
    public static void validateLocalUrlAndIP(String urlString) throws MalformedURLException {
        try {
        	String hostAddress  = parseHost(urlString);
        	// If the name resolves to an IPv6 address, this cast throws ClassCastException, and
        	// the final catch turns that into the "URI ist ungültig" message.
        	Inet4Address ipAddress = (Inet4Address) Inet4Address.getByName(hostAddress);

            // Check if the host is a local address
        	validateLocalIpAddress(ipAddress);
        } catch (MalformedURLException e) {
        	// Rethrown unchanged so that the message from validateLocalIpAddress is kept and does
        	// not fall into the generic catch below.
        	throw e;
        } catch (UnknownHostException e) {
        	throw new MalformedURLException("Der angegebene Host ist unbekannt");
        } catch (IllegalArgumentException e) {
        	// This carries the "Unbekannter Host" message from parseHost through unchanged.
        	throw new MalformedURLException(e.getMessage());
        } catch (Exception e) {
            // Any other failure means the URI is invalid
        	throw new MalformedURLException("Der angegebene URI ist ungültig: '" + urlString + "'");
        }
    }



	public static String parseHost(String urlString) {
		String[] protocolAndHost = urlString.split("://");
        String hostPath;
        if (protocolAndHost.length == 1 && !protocolAndHost[0].isEmpty()) { // no protocol given
        	hostPath = protocolAndHost[0];
        } else {
        	// For an empty string the split returns one empty element, so index 1 throws
        	// ArrayIndexOutOfBoundsException; validateLocalUrlAndIP maps that to its generic
        	// message.
        	hostPath = protocolAndHost[1];
        }
        String[] hostAndPort = StringUtils.substringBefore(hostPath, "/").split(":");
        if (!hostAndPort[0].isEmpty()) {
        	return hostAndPort[0];
        } else {
        	throw new IllegalArgumentException("Unbekannter Host");
        }
	}

	public static String buildKonnektorUri(String hostOrIpAddress) throws URISyntaxException {
		String konnektorUri = "";
		if (!StringUtils.startsWithIgnoreCase(hostOrIpAddress, "https://")) {
		    konnektorUri = "https://";
		}

		konnektorUri = konnektorUri + hostOrIpAddress;
		if (!StringUtils.endsWithIgnoreCase(hostOrIpAddress, "/connector.sds")) {
			konnektorUri = konnektorUri + "/connector.sds";
		}

		URI uri = new URI(konnektorUri);
		// getPort returns -1 when the URI has no explicit port.
		if (uri.getPort() == -1) {
			// Rebuilding from scheme, host and path drops any user info, query or fragment. If the
			// host cannot be parsed, getHost is null, and the string gets the literal host "null".
			konnektorUri = uri.getScheme() + "://" + uri.getHost() + ":443" + uri.getPath();
		}
		return konnektorUri;
	}

	/**
	 * Checks run in this order: URI syntax (URISyntaxException); port range 1 to 65535, with a
	 * missing port counted as 443; a scheme and a real host (MalformedURLException); and finally
	 * an "http" prefix (case-insensitive) together with a "/connector.sds" suffix
	 * (IllegalArgumentException).
	 */
	public static void validateKonnektorUri(String uriString) throws MalformedURLException, URISyntaxException, IllegalArgumentException {
		URI uri = new URI(uriString);
		int port = uri.getPort();
		if (port == -1) {
			port = 443;
		}
		// The parsed value is unused; only the range check matters, since URI itself accepts ports
		// such as 70000.
		ConfigurationUtils.parsePort(String.valueOf(port));
		// The literal "null" host catches URIs that buildKonnektorUri rebuilt from a null
		// getHost().
		if (uri.getScheme() == null || uri.getHost() == null || uri.getHost().equals("null")) {
			throw new MalformedURLException("Fehlerhaft konfigurierte Konnektor-URI");
		} else {
			if (!(StringUtils.startsWithIgnoreCase(uriString, "http") && StringUtils.endsWithIgnoreCase(uriString, "/connector.sds"))) {
			    throw new IllegalArgumentException("konnektor URL not valid");
			}
		}
	}

	/**
	 * Returns false instead of throwing. Passwords of 8 to 128 characters pass the length gate,
	 * and the whole string must then match the pattern. For example, "abcdefg1" fails because it
	 * has neither an upper-case letter nor a symbol, while "Abcdefg1" passes through the first
	 * alternative.
	 */
	public static boolean validateApiPassword(String password) {
		if (password == null || password.isEmpty()) {
			return false;
		}
		if (password.length() < 8 || password.length() > 128) {
			return false;
		} else {
			return Pattern.matches(API_USER_PW_REGEX_PATTERN, password);
		}
	}

	private static void validateLocalIpAddress(Inet4Address ipAddress) throws MalformedURLException {
		if (ipAddress.isLoopbackAddress()) {
			return;
		}
		// local networks
		if (ipAddress.isSiteLocalAddress()) {
			return;
		}

		throw new MalformedURLException("Es sind nur lokale IP-Adressen erlaubt.");
	}

	/**
	 * Checks the default version setting.
	 * If empty or blank, returns "v23" as default.
	 * If invalid, throws IllegalArgumentException.
	 *
	 * @param version the configured version string (can be null or empty)
	 * @return "v23" or "v24", defaulting to "v23" if empty
	 */
	public static String checkDefaultVersion(String version) {
		if (StringUtils.isBlank(version)) {
			return "v23"; // default to v23 if not set
		}
		// The comparison is exact, so "V24" or " v24" throws.
		if (!version.equals("v23") && !version.equals("v24")) {
			throw new IllegalArgumentException("Version '" + version + "' muss entweder 'v23' oder 'v24' sein.");
		}
		return version;
	}

	/**
	 * Parses the KIM-to-API version mapping configuration.
	 * Expected format: "1.5.3:v24,1.6.0:v23,..."
	 *
	 * @param mappingString the configuration string (can be null or empty)
	 * @return a map with the kim version as key and the api version as value, defaults to "1.5.3:v24" if empty
	 * @throws IllegalArgumentException if the format is invalid
	 */
	public static Map<String, String> parseVersionMapping(String mappingString) {
		Map<String, String> mapping = new HashMap<>();

		// Add default mapping if nothing is configured
		if (StringUtils.isBlank(mappingString)) {
			// The default applies only to blank input. A non-blank string made only of blank
			// entries, such as ", ,", yields an empty map.
			mapping.put("1.5.3", "v24");
			return mapping;
		}

		// Split by comma to get individual mappings
		String[] pairs = mappingString.split(",");

		for (String pair : pairs) {
			if (StringUtils.isBlank(pair)) {
				continue; // Skip empty entries
			}

			// Split each mapping by colon (KIM version and API version)
			String[] parts = pair.trim().split(":");
			// "1.5.3:v24:x" has three parts and is rejected. "1.5.3:" has only one part, because
			// split drops trailing empty strings, so it is rejected too.
			if (parts.length != 2) {
				throw new IllegalArgumentException(
						"Invalid version mapping format: '" + pair + "'. Expected format: 'kimVersion:apiVersion'");
			}

			// Validate and add to map
			String kimVersion = parts[0].trim();
			String apiVersion = parts[1].trim();

			if (StringUtils.isBlank(kimVersion) || StringUtils.isBlank(apiVersion)) {
				throw new IllegalArgumentException(
						"Invalid version mapping: both kim version and api version must be non-empty in '" + pair + "'");
			}

			if (!apiVersion.equals("v23") && !apiVersion.equals("v24")) {
				throw new IllegalArgumentException(
						"Invalid API version '" + apiVersion + "' in mapping. Must be 'v23' or 'v24'");
			}

			// If a KIM version appears more than once, the last mapping wins; the returned HashMap
			// is mutable.
			mapping.put(kimVersion, apiVersion);
		}

		return mapping;
	}

}
