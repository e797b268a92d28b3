package de.garvatia.dranovia.clientmodul.proxy;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import org.apache.james.protocols.api.Protocol;
import org.apache.james.protocols.netty.AbstractAsyncServer;
import org.apache.james.protocols.netty.AbstractChannelPipelineFactory;
import org.apache.james.protocols.netty.AbstractSSLAwareChannelPipelineFactory;
import org.apache.james.protocols.netty.BasicChannelInboundHandler;
import org.apache.james.protocols.netty.Encryption;
import org.apache.james.protocols.netty.LineDelimiterBasedChannelHandlerFactory;

/**
 * Netty server for the mail proxies. It builds the same channel pipeline as James' NettyServer,
 * but logs with the KimProtocolMDCContextFactory and lets the caller name the server threads.
 */
public class KimNettyServer extends AbstractAsyncServer {

    private final Protocol protocol;
    /**
     * Null means plain text. Otherwise the SSL handler is put first in every channel, so the
     * connection is TLS from the start.
     */
    private final Encryption secure;

    private KimNettyServer(Protocol protocol, Encryption secure) {
        this.protocol = protocol;
        this.secure = secure;
    }

    /**
     * The name goes into the names of the worker threads created on bind.
     */
    public void setJmxName(String jmxName) {
        this.jmxName = jmxName;
    }

    @Override
    protected ChannelInitializer<SocketChannel> createPipelineFactory() {
        // No connection limits (0) and no PROXY protocol; lines are framed up to the James default
        // length.
        return new AbstractSSLAwareChannelPipelineFactory<SocketChannel>(getTimeout(), 0, 0, false, () -> secure,
                new LineDelimiterBasedChannelHandlerFactory(AbstractChannelPipelineFactory.MAX_LINE_LENGTH),
                new DefaultEventLoopGroup(16)) {

            @Override
            protected ChannelInboundHandlerAdapter createHandler() {
                return new BasicChannelInboundHandler(new KimProtocolMDCContextFactory(), protocol, secure, false);
            }
        };
    }

    /**
     * Builder in the style of James' NettyServer.Factory.
     */
    public static class Factory {

        private Protocol protocol;
        private Encryption secure;

        public Factory protocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Factory secure(Encryption secure) {
            this.secure = secure;
            return this;
        }

        public KimNettyServer build() {
            return new KimNettyServer(protocol, secure);
        }
    }
}
