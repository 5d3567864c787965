/*
 * Stand-in for the Adapter Message Monitoring SOAP service of an Adapter Engine, so that the
 * program can be tried and tested without one. JDK only. Run it from the project's root:
 *
 *     java stubs/MonitoringStub.java <port> <user> <password>
 *
 * It listens on the loopback address at /AdapterMessageMonitoring/basic, accepts HTTP Basic auth
 * for that user and password alone (else 401), and answers the operations the program sends:
 * getServices, getMessageList, getLoggedMessageBytes and getMessageBytesJavaLangStringBoolean.
 * The messages are read from stubs/messages/*.properties: messageID, messageKey, time,
 * the interface fields as the filter names them (name, namespace, senderParty, senderComponent,
 * receiverParty, receiverComponent), status, payload (the message as it stands now; without it,
 * the message's payload was deleted and asking for it gets a SOAP fault) and one entry per logged
 * version (BI, VI, MS, AM, VO) holding the payload at that version.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MonitoringStub {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SERVICE_NS = "urn:AdapterMessageMonitoringVi";
    static final String LIST_NS = "urn:com.sap.aii.mdt.server.adapterframework.ws";
    static final String[] INTERFACE_FIELDS = {"name", "namespace", "senderParty", "senderComponent", "receiverParty", "receiverComponent"};
    static final List<Properties> messages = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(UTF_8));
        TreeMap<Path, Properties> byFile = new TreeMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("stubs", "messages"), "*.properties")) {
            for (Path file : files) {
                Properties message = new Properties();
                try (Reader reader = Files.newBufferedReader(file, UTF_8)) {
                    message.load(reader);
                }
                byFile.put(file, message);
            }
        }
        messages.addAll(byFile.values());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/AdapterMessageMonitoring/basic", exchange -> {
            int status = 200;
            String body;
            if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "Unauthorized";
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"AdapterMessageMonitoring\"");
            } else {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
                    body = envelope(answer(firstElement(request.getElementsByTagNameNS(SOAP_NS, "Body").item(0))));
                } catch (Exception e) {
                    status = 500;
                    body = envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
                            + String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></SOAP-ENV:Fault>");
                }
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("Monitoring stub with " + messages.size() + " messages on http://localhost:" + args[0]);
    }

    static String answer(Element operation) {
        String name = operation.getLocalName();
        switch (name) {
            case "getServices":
                // getServices always answers with an empty Response, whereas the real monitoring
                // service lists the adapter services it runs.
                return response(name, "");
            case "getMessageList":
                return response(name, messageList(operation));
            case "getLoggedMessageBytes":
                return response(name, bytes(message(operation).getProperty(text(operation, "version"))));
            case "getMessageBytesJavaLangStringBoolean":
                String payload = message(operation).getProperty("payload");
                if (payload == null) {
                    throw new IllegalStateException("The payload of this message was deleted");
                }
                return response(name, bytes(payload));
            default:
                throw new IllegalArgumentException("Unknown operation " + name);
        }
    }

    static String messageList(Element operation) {
        LocalDateTime from = LocalDateTime.parse(text(operation, "fromTime"));
        LocalDateTime to = LocalDateTime.parse(text(operation, "toTime"));
        boolean onlyFaulty = Boolean.parseBoolean(text(operation, "onlyFaultyMessages").trim());
        int max = Integer.parseInt(text(operation, "maxMessages"));
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Properties message : messages) {
            LocalDateTime time = LocalDateTime.parse(message.getProperty("time"));
            boolean match = count < max && !time.isBefore(from) && !time.isAfter(to)
                    && (!onlyFaulty || message.getProperty("status").endsWith("Error"));
            for (String field : INTERFACE_FIELDS) {
                String wanted = text(operation, field);
                match &= wanted.equals("*") || wanted.equals(message.getProperty(field));
            }
            if (match) {
                // Each AdapterFrameworkData entry carries only messageID and messageKey, whereas
                // the real service fills in many more fields per message, such as status and
                // interface details, so a caller that reads those fields gets nothing from this
                // stub.
                list.append("<AdapterFrameworkData xmlns=\"").append(LIST_NS).append("\">")
                        .append("<messageID>").append(message.getProperty("messageID")).append("</messageID>")
                        .append("<messageKey>").append(message.getProperty("messageKey")).append("</messageKey>")
                        .append("</AdapterFrameworkData>");
                count++;
            }
        }
        return "<list>" + list + "</list>";
    }

    /** The Base64 of the message as a MIME multipart: the SOAP header naming the payload in its manifest, then the payload. */
    static String bytes(String payload) {
        if (payload == null) {
            return "";
        }
        String boundary = "SAP_" + UUID.randomUUID() + "_END";
        String documentName = "MainDocument";
        String multipart = "--" + boundary + "\r\n"
                + "Content-Type: text/xml; charset=utf-8\r\n"
                + "Content-Description: SOAP\r\n\r\n"
                + "<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\" xmlns:sap=\"urn:stub:message\"><SOAP:Header>"
                + "<sap:Manifest><sap:Payload><sap:Name>" + documentName + "</sap:Name></sap:Payload></sap:Manifest>"
                + "</SOAP:Header><SOAP:Body/></SOAP:Envelope>\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: application/xml; charset=utf-8\r\n"
                + "Content-Description: " + documentName + "\r\n\r\n"
                + payload + "\r\n"
                + "--" + boundary + "--\r\n";
        return Base64.getEncoder().encodeToString(multipart.getBytes(UTF_8));
    }

    static Properties message(Element operation) {
        String key = text(operation, "messageKey");
        for (Properties message : messages) {
            if (key.equals(message.getProperty("messageKey"))) {
                return message;
            }
        }
        throw new IllegalArgumentException("No message with key " + key);
    }

    static String response(String operation, String content) {
        return "<rpl:" + operation + "Response xmlns:rpl=\"" + SERVICE_NS + "\"><Response xmlns=\"" + SERVICE_NS + "\">"
                + content + "</Response></rpl:" + operation + "Response>";
    }

    static String envelope(String body) {
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS + "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static String text(Element parent, String localName) {
        return parent.getElementsByTagNameNS("*", localName).item(0).getTextContent();
    }

    static Element firstElement(Node parent) {
        Node child = parent.getFirstChild();
        while (child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }
}
