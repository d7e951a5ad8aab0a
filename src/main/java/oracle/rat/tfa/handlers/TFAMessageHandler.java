/*
 * Base class for incoming-message handlers. It holds the host an action targets, the raw argument
 * string and the writer for replies, and offers hook methods that only log until a subclass
 * overrides them. sendRequestToRemoteNode forwards a single line to other nodes over an SSL socket
 * without reading any reply, and it skips the local host.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public abstract class TFAMessageHandler {
    /**
     * Regex that matches a colon not followed by a backslash, so splitting "x:y:\z" with it gives
     * "x" and "y:\z".
     */
    protected String TFAARGSEP = ":(?!\\\\)";
    protected String actionHost = null;
    protected String args = null;
    protected PrintWriter printWriter = null;

    public TFAMessageHandler() {}

    public TFAMessageHandler(String actionHost, String args, PrintWriter printWriter) {
        this.actionHost = actionHost;
        this.args = args;
        this.printWriter = printWriter;
    }

    /**
     * The hooks only log, and nothing in this class calls preProcess, processCommand or
     * postProcess, so subclasses decide their order.
     */
    public void process() {
        TFACLogger.logger.debug("Process");
    }

    void preProcess() {
        TFACLogger.logger.debug("preProcess");
    }

    void processCommand() {
        TFACLogger.logger.debug("processCommand");
    }

    void postProcess() {
        TFACLogger.logger.debug("postProcess");
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getArgs() {
        return this.args;
    }

    public void setPrintWriter(PrintWriter pw) {
        printWriter = pw;
    }

    public PrintWriter getPrintWriter() {
        return this.printWriter;
    }

    public void setActionHost(String hostname) {
        this.actionHost = hostname;
    }

    public String getActionHost() {
        return this.actionHost;
    }

    public void sendRequestToRemoteNode(String request, List<String> nodeList) {
        // Each host is sent to separately, so a failed connection to one host does not stop the
        // rest.
        nodeList.forEach(host -> sendRequestToRemoteNode(request, host));
    }

    public void sendRequestToRemoteNode(String request, String host) {
        String currentHost = new Host().getHostname().trim();
        // A null host is skipped, and so is the local host, compared without regard to case.
        if (host != null && !currentHost.equalsIgnoreCase(host)) {
            TFACLogger.logger.debug("Sending Request to Node : " + host);
            PrintWriter requestWriter = null;
            SSLSocket requestSock = null;
            try {
                TFACLogger.logger.debug("Making Socket connection to : " + host);
                requestSock =
                    SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore,
                                                            Properties.trustStorePassword);
                // A null socket means the connection failed; the request is dropped with a debug
                // message and is not retried.
                if (requestSock == null) {
                    TFACLogger.logger.debug("Failed to Connect to " + host);
                    return;
                }
                // Autoflush makes println send the line at once; the socket is closed right after,
                // so no reply is read.
                requestWriter = new PrintWriter(requestSock.getOutputStream(), true);
                requestWriter.println(request);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (requestWriter != null) {
                        // Closing the writer closes the socket's output stream and with it the
                        // socket, which is why the socket is checked with isClosed before being
                        // closed.
                        requestWriter.close();
                    }
                    if (requestSock != null && !requestSock.isClosed()) {
                        requestSock.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
