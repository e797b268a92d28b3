/*
 * Bundles an open socket with the reader and writer built on it, and tracks whether the connection
 * may still be used. It counts as dead once markDead or close has run, or once the socket reports
 * itself closed.
 */
package de.garvatia.dranovia.clientmodul.proxy.config;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * DTO für TLS-Verbindung zum Fachdienst
 */
public class FdMailServerConnection {

    private final Socket socket;
    private final BufferedReader input;
    private final PrintWriter output;
    /**
     * Declared volatile, so a mark set by one thread is seen by another thread calling isDead.
     */
    private volatile boolean dead = false;

    public FdMailServerConnection(Socket socket, BufferedReader input, PrintWriter output) {

        this.socket = socket;
        this.input = input;
        this.output = output;
    }

    public Socket getSocket() {
        return socket;
    }

    public BufferedReader getInput() {
        return input;
    }

    public PrintWriter getOutput() {
        return output;
    }

    public void markDead() {
        this.dead = true;
    }
    
    public boolean isDead() {
        // A null socket alone never makes the connection dead; only the flag or a closed socket
        // does.
        return this.dead || (this.socket != null && this.socket.isClosed());
    }

    public void close() throws IOException {
        // The flag is set first, so isDead is true even if a close below throws. The streams are
        // closed only while the socket was still open, and the log line is written whenever no
        // exception occurs.
        this.dead = true;
        if (this.socket != null && !this.socket.isClosed()) {
            this.socket.close();
            this.output.close();
            this.input.close();
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verbindung zum Mailserver wurde getrennt");
    }
}
