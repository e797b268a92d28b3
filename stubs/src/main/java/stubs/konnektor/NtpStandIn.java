// Time server of the Konnektor stand-in: answers NTP requests (UDP, as the program's time-offset job
// sends them to the standard Konnektor's host) from this machine's clock.
package stubs.konnektor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

final class NtpStandIn implements Runnable {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET = 2_208_988_800L;

    private final DatagramSocket socket;

    private NtpStandIn(DatagramSocket socket) {
        this.socket = socket;
    }

    static NtpStandIn start(String bind, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bind), port));
        NtpStandIn ntp = new NtpStandIn(socket);
        Thread thread = new Thread(ntp, "konnektor-ntp");
        thread.setDaemon(true);
        thread.start();
        return ntp;
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < 48) {
                    continue;
                }
                int version = (buffer[0] >> 3) & 0x7;
                ByteBuffer reply = ByteBuffer.allocate(48);
                // leap indicator 0, the client's version, mode 4 (server)
                reply.put((byte) ((version << 3) | 4));
                reply.put((byte) 1);                       // stratum 1: own reference clock
                reply.put(buffer[2]);                      // poll interval as asked
                reply.put((byte) -20);                     // precision about 1 microsecond
                reply.putInt(0);                           // root delay
                reply.putInt(0);                           // root dispersion
                reply.put("LOCL".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                reply.putLong(ntpTime(received));          // reference time
                reply.put(buffer, 40, 8);                  // originate time = the client's transmit time
                reply.putLong(ntpTime(received));          // receive time
                reply.putLong(ntpTime(System.currentTimeMillis())); // transmit time
                socket.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** 64-bit NTP timestamp: seconds since 1900 and the binary fraction of the second. */
    private static long ntpTime(long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x1_0000_0000L / 1000;
        return (seconds << 32) | fraction;
    }
}
