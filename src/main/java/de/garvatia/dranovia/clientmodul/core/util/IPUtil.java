/*
 * Parses address strings as IPv4 or IPv6, each with an optional port, and returns the address and
 * port as an IpAndPort. split tries the IPv4 parser first and then the IPv6 parser, throwing if
 * neither accepts the input, while isIPv4 and isIPv6 only check whether their parser returns
 * non-null. IPv4 takes a port after the first colon; IPv6 takes a port only after a closing
 * bracket. IPv6 checks handle a "%" scope suffix and "::" compression by counting groups.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import java.util.regex.Pattern;

public class IPUtil {

    /**
     * Matches 0 to 255 without leading zeros, so "01" is rejected.
     */
    private static final String IPV4_OCTET =
            "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])";
    private static final Pattern IPV4 =
            Pattern.compile(IPV4_OCTET + "(\\." + IPV4_OCTET + "){3}");

    private static final Pattern IPV6_HEX_GROUP =
            Pattern.compile("[0-9a-fA-F]{1,4}");
    private static final Pattern IPV6_SCOPE =
            Pattern.compile("[a-zA-Z0-9_.-]+");

    /**
     * Rejects 0 and leading zeros; the upper bound is checked against MAX_PORT in parsePort.
     */
    private static final Pattern PORT =
            Pattern.compile("[1-9][0-9]{0,4}");
    private static final int MAX_PORT = 65535;
    private static final int IPV6_GROUP_COUNT = 8;

    public record IpAndPort(String ip, Integer port) {}

    private IPUtil() {}

    public static boolean isIPv4(String address) {
        return parseIPv4(address) != null;
    }

    public static boolean isIPv6(String address) {
        return parseIPv6(address) != null;
    }

    public static IpAndPort split(String address) {
        if (address == null) {
            return null;
        }

        // IPv6 input such as "::1" fails here because the text before its first colon is empty, so
        // it falls through to the IPv6 parser.
        IpAndPort result = parseIPv4(address);
        if (result == null) {
            result = parseIPv6(address);
        }
        if (result == null) {
            throw new IllegalArgumentException("Keine gültige IPv4- oder IPv6-Adresse: " + address);
        }
        return result;
    }

    private static IpAndPort parseIPv4(String address) {
        if (address == null) {
            return null;
        }

        String value = address.trim();
        int colon = value.indexOf(':');
        String ip = colon < 0 ? value : value.substring(0, colon);
        if (!IPV4.matcher(ip).matches()) {
            return null;
        }
        if (colon < 0) {
            return new IpAndPort(ip, null);
        }

        Integer port = parsePort(value.substring(colon + 1));
        return port == null ? null : new IpAndPort(ip, port);
    }

    private static IpAndPort parseIPv6(String address) {
        if (address == null) {
            return null;
        }

        String value = address.trim();
        // Without brackets the whole string must be the address, so "::1:80" is read as an address
        // with no port.
        if (!value.startsWith("[")) {
            return isValidIPv6Address(value) ? new IpAndPort(value, null) : null;
        }

        int close = value.indexOf(']');
        if (close < 0) {
            return null;
        }

        String ip = value.substring(1, close);
        if (!isValidIPv6Address(ip)) {
            return null;
        }

        String rest = value.substring(close + 1);
        if (rest.isEmpty()) {
            return new IpAndPort(ip, null);
        }
        if (!rest.startsWith(":")) {
            return null;
        }

        Integer port = parsePort(rest.substring(1));
        return port == null ? null : new IpAndPort(ip, port);
    }

    private static boolean isValidIPv6Address(String value) {
        int scope = value.indexOf('%');
        if (scope >= 0) {
            if (!IPV6_SCOPE.matcher(value.substring(scope + 1)).matches()) {
                return false;
            }
            value = value.substring(0, scope);
        }

        int doubleColon = value.indexOf("::");
        // More than one "::" gives different first and last indexes; ":::" gives 0 and 1 and is
        // rejected.
        if (doubleColon != value.lastIndexOf("::")) {
            return false;
        }
        if (doubleColon < 0) {
            return countIPv6Groups(value) == IPV6_GROUP_COUNT;
        }

        String head = value.substring(0, doubleColon);
        String tail = value.substring(doubleColon + 2);
        // An IPv4 part may only end the address, so it is not allowed before "::"; -1 marks an
        // invalid group.
        int headGroups = head.isEmpty() ? 0 : countIPv6Groups(head, false);
        int tailGroups = tail.isEmpty() ? 0 : countIPv6Groups(tail);
        // "::" must stand for at least one group, so the sum must stay below eight; "1::" gives 1
        // + 0 = 1 and is valid.
        return headGroups >= 0 && tailGroups >= 0 && headGroups + tailGroups < IPV6_GROUP_COUNT;
    }

    private static int countIPv6Groups(String part) {
        return countIPv6Groups(part, true);
    }

    private static int countIPv6Groups(String part, boolean ipv4AllowedAtEnd) {
        // The limit -1 keeps trailing empty strings, so "1:2:" produces an empty group that fails
        // the hex pattern.
        String[] groups = part.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (ipv4AllowedAtEnd && i == groups.length - 1 && group.contains(".")) {
                if (!IPV4.matcher(group).matches()) {
                    return -1;
                }
                count += 2;
            } else if (IPV6_HEX_GROUP.matcher(group).matches()) {
                count++;
            } else {
                return -1;
            }
        }
        return count;
    }

    private static Integer parsePort(String port) {
        if (!PORT.matcher(port).matches()) {
            return null;
        }
        // Five digits at most cannot overflow an int; "70000" parses but exceeds 65535 and gives
        // null.
        int value = Integer.parseInt(port);
        return value <= MAX_PORT ? value : null;
    }
}
