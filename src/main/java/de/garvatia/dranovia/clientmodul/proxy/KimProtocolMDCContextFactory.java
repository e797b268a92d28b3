/*
 * Supplies the logging MDC entries that the James Netty protocol layer attaches to a connection.
 * When a channel is bound it records the protocol name and the client's IP address, and for a
 * session it adds nothing further. from accepts any object and yields an empty builder for null or
 * non-session values, and forSession likewise returns an empty builder.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;

import org.apache.james.protocols.api.Protocol;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.netty.ProtocolMDCContextFactory;
import org.apache.james.util.MDCBuilder;

public class KimProtocolMDCContextFactory implements ProtocolMDCContextFactory {

    @Override
    public MDCBuilder onBound(Protocol protocol, ChannelHandlerContext ctx) {
        return MDCBuilder.create()
                .addToContext("protocol", protocol.getName())
                .addToContext("ip", retrieveIp(ctx));
    }

    @Override
    public MDCBuilder withContext(ProtocolSession protocolSession) {
        return from(protocolSession);
    }

    private static String retrieveIp(ChannelHandlerContext ctx) {
        SocketAddress remoteAddress = ctx.channel().remoteAddress();
        // For IP sockets only the numeric address is logged, without port or hostname lookup;
        // other address types fall back to their toString form.
        if (remoteAddress instanceof InetSocketAddress address) {
            return address.getAddress().getHostAddress();

        }
        return remoteAddress.toString();
    }

    static MDCBuilder from(Object o) {
        return Optional.ofNullable(o)
                .filter(object -> object instanceof ProtocolSession)
                .map(object -> (ProtocolSession) object)
                .map(KimProtocolMDCContextFactory::forSession)
                .orElse(MDCBuilder.create());
    }

    static MDCBuilder forSession(ProtocolSession protocolSession) {
        return MDCBuilder.create();
    }
}
