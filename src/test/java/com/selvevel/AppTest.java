/*
 * Unit tests for three App methods. checkAuth is tried against the monitoring stub, a local server
 * that always answers 500, and a closed port. createMessageList is fed a hand-written list
 * response, and decodePayload a Base64 multipart message.
 */
package com.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.selvevel.model.MessageList;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void checkAuthTellsWrongCredentialsServerErrorsAndUnreachableHosts() throws Exception {
        App app = new App();
        assertEquals("Authentication error.", app.checkAuth(TestSupport.stubHost(), "user", "wrong"));
        // The stub serves only /AdapterMessageMonitoring/basic, so with /sap put in front no path
        // matches, and the JDK server answers 404, which checkAuth must report as "404 Not Found".
        assertEquals("404 Not Found", app.checkAuth(TestSupport.stubHost() + "/sap", "user", "secret"));

        // Port 0 lets the system pick a free loopback port. The handler answers each request with
        // status 500 and no body, since a length of -1 sends none.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        String host = "http://localhost:" + failing.getAddress().getPort();
        assertEquals("Internal server error.", app.checkAuth(host, "user", "secret"));
        failing.stop(0);

        // Once the server is stopped, nothing listens on that port, so the connection is refused
        // and checkAuth hands back text naming that.
        assertTrue(app.checkAuth(host, "user", "secret").contains("Connection refused"));
    }

    @Test
    void createMessageListReadsIdAndKeyOfEachMessage() throws Exception {
        // The second entry gives its key before its ID, so the fields must be matched by element
        // name, not by their order.
        String response = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<rpl:getMessageListResponse xmlns:rpl=\"urn:AdapterMessageMonitoringVi\"><rpl:Response>"
                + "<afw:list xmlns:afw=\"urn:com.sap.aii.mdt.server.adapterframework.ws\">"
                + "<afw:AdapterFrameworkData><afw:messageID>id-1</afw:messageID><afw:messageKey>key-1</afw:messageKey></afw:AdapterFrameworkData>"
                + "<afw:AdapterFrameworkData><afw:messageKey>key-2</afw:messageKey><afw:messageID>id-2</afw:messageID></afw:AdapterFrameworkData>"
                + "</afw:list></rpl:Response></rpl:getMessageListResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";

        List<MessageList> messages = App.createMessageList(response);

        assertEquals(2, messages.size());
        assertEquals("id-1", messages.get(0).getMessageID());
        assertEquals("key-1", messages.get(0).getMessageKey());
        assertEquals("id-2", messages.get(1).getMessageID());
        assertEquals("key-2", messages.get(1).getMessageKey());
    }

    @Test
    void decodePayloadTakesThePartTheManifestNames() {
        // The manifest names Order and then Scan. The expected result is the body of the part
        // described as Order, with CRLF turned into LF and the CRLF before the next boundary
        // dropped.
        String multipart = "--SAP_1\r\nContent-Type: text/xml\r\nContent-Description: SOAP\r\n\r\n"
                + "<SOAP:Envelope><SOAP:Header><sap:Manifest><sap:Payload><sap:Name>Order</sap:Name></sap:Payload>"
                + "<sap:Payload><sap:Name>Scan</sap:Name></sap:Payload></sap:Manifest></SOAP:Header></SOAP:Envelope>\r\n"
                + "--SAP_1\r\nContent-Type: application/xml\r\nContent-Description: Order\r\n\r\n"
                + "<Order>\r\n  <Number>7</Number>\r\n</Order>\r\n"
                + "--SAP_1\r\nContent-Type: text/plain\r\nContent-Description: Scan\r\n\r\nscanned page\r\n"
                + "--SAP_1--\r\n";

        assertEquals("<Order>\n  <Number>7</Number>\n</Order>", App.decodePayload(response(
                Base64.getEncoder().encodeToString(multipart.getBytes(StandardCharsets.UTF_8))), "key"));
        // An empty Response element, as the stub sends for a version with no payload, must give an
        // empty string.
        assertEquals("", App.decodePayload(response(""), "key"));
    }

    /**
     * Wraps content in a getLoggedMessageBytes answer shaped like the stub's, with Response in the
     * service's default namespace rather than prefixed.
     */
    static String response(String content) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<rpl:getLoggedMessageBytesResponse xmlns:rpl=\"urn:AdapterMessageMonitoringVi\">"
                + "<Response xmlns=\"urn:AdapterMessageMonitoringVi\">" + content + "</Response>"
                + "</rpl:getLoggedMessageBytesResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }
}
