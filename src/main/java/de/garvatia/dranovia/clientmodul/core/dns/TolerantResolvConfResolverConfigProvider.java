/*
 * Filters resolv.conf text before the dnsjava base parser reads it. Comments and blank lines are
 * dropped, and nameserver lines that are not one IPv4 or IPv6 address without a port are logged
 * and skipped. All other lines go on trimmed to the inherited parser.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import de.garvatia.dranovia.clientmodul.core.util.IPUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.config.ResolvConfResolverConfigProvider;

public class TolerantResolvConfResolverConfigProvider extends ResolvConfResolverConfigProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TolerantResolvConfResolverConfigProvider.class);

    @Override
    protected void parseResolvConf(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder sanitized = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            String content = line.split("[#;]", 2)[0].trim();
            if (content.isEmpty()) {
                continue;
            }
            String[] tokens = content.split("\\s+");
            // A nameserver line is rejected if it has extra or missing tokens, is not an IP
            // literal, or IPUtil.split reports a port.
            if ("nameserver".equals(tokens[0])
                    && (tokens.length != 2
                            || (!IPUtil.isIPv4(tokens[1]) && !IPUtil.isIPv6(tokens[1]))
                            || IPUtil.split(tokens[1]).port() != null)) {
                LOG.warn("Ungültiger nameserver-Eintrag in resolv.conf wird ignoriert: {}", content);
                continue;
            }
            sanitized.append(content).append('\n');
        }
        // The base parser only ever sees the rebuilt, filtered text.
        super.parseResolvConf(new ByteArrayInputStream(sanitized.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
