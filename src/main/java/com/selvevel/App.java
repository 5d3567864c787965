/*
 * Downloads message payloads from a SOAP monitoring service over HTTPS with Basic authentication
 * and saves each one as a text file. checkAuth probes the service with the credentials typed at
 * login. sendData builds a message-list query, getMessageList posts it and createMessageList turns
 * the reply into MessageList objects. For each message, getPayload fetches the Base64 body that
 * decodePayload unpacks, and getPayloadNotLoggedVersion is tried when that result is an empty
 * string. The static host, user and password fields feed every request except checkAuth, each
 * request replaces the HTTP client Unirest holds globally, and progress reaches JavaFX controls
 * through Platform.runLater.
 */
package com.selvevel;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.http.utils.Base64Coder;
import com.selvevel.model.MessageList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class App {
    /**
     * Server base URL, user name and password read by getPayload, getPayloadNotLoggedVersion and
     * getMessageList; checkAuth takes its own arguments and neither reads nor sets these.
     */
    static String host;
    static String user;
    static String password;
    static String endpoint = "/AdapterMessageMonitoring/basic";

    static String messageListSOAPAction = "";
    static String messagePayloadSOAPAction = "";
    /**
     * Namespace that createMessageList uses to find the AdapterFrameworkData, messageID and
     * messageKey elements in the list reply.
     */
    static String messageListNS = "urn:com.sap.aii.mdt.server.adapterframework.ws";
    static String interfaceNS = "urn:com.sap.aii.mdt.api.data";
    static String rplNS = "urn:AdapterMessageMonitoringVi";

    /**
     * Hands control to the JavaFX runtime with Login as the application class; the declared
     * exceptions are never thrown by this body.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
        Application.launch(Login.class, args);
    }

    /**
     * Sends a getServices request as a credential probe and turns the HTTP status into text: "OK"
     * for 200, fixed messages for 401 and 500, otherwise code plus reason such as "403 Forbidden".
     * The login controller proceeds only on the exact string "OK". On a TLS setup or transport
     * failure the exception message is returned instead.
     */
    public String checkAuth(String host, String username, String pass){
        // Basic authentication value is Base64 of "user:password", e.g. "a:b" becomes "YTpi".
        String usrEncode = Base64Coder.encodeString(username+":"+pass);
        String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:AdapterMessageMonitoringVi\">" +
                    "<soapenv:Header/>" +
                    "<soapenv:Body>" +
                    "<urn:getServices/>" +
                    "</soapenv:Body>" +
                    "</soapenv:Envelope>";
        String strResponse = null;
        try {
            // A null key store makes the builder fall back to the JVM's default trust store for
            // checking the server certificate.
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();

            HttpClient customHttpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .build();
            // Unirest keeps one static client, so this replaces it for every caller; each request
            // method here repeats the same setup before posting.
            Unirest.setHttpClient(customHttpClient);

            HttpResponse<String> response = Unirest.post(host+endpoint)
                    .header("Content-Type", "text/xml;charset=UTF-8")
                    .header("Authorization", "Basic "+usrEncode)
                    .body(request)
                    .asString();

            if(response.getStatus() == 401){
                strResponse = "Authentication error.";
            } else if(response.getStatus() == 500){
                strResponse = "Internal server error.";
            } else if(response.getStatus() == 200){
                strResponse = "OK";
            } else {
                strResponse = response.getStatus() + " " + response.getStatusText();
            }

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            System.out.println("KeyManagementException, NoSuchAlgorithmException, KeyStoreException : " + e.getMessage());
            strResponse = e.getMessage();
        } catch (UnirestException e) {
            System.out.println("UnirestException : " + e.getMessage());
            strResponse = e.getMessage();
        }

        return strResponse;
    }

    /**
     * Fetches the message list for the given time window and filters, then writes each message's
     * payload to folderPath as <messageID>.txt, logging to logListView and advancing progressBar.
     * Dates are formatted yyyy-MM-dd and joined to the time strings with a T, so startTime and
     * endTime must already be in the form the service accepts. A failed list request surfaces as
     * an IOException from getMessageList; a failed payload only logs a line and the loop moves on.
     */
    public void sendData(LocalDate localStartDate, String startTime, String senderInterface,
                             String senderInterfaceNamespace, String senderParty,
                             String senderComponent, String receiverParty,
                             String receiverComponent, LocalDate localEndDate,
                             String endTime, String folderPath, String messageVersion,
                             ListView<String> logListView, ProgressBar progressBar, boolean errorMessage) throws ParserConfigurationException, SAXException, IOException {
        // Lets file names be appended directly, e.g. "out" becomes "out/" where the separator is
        // "/".
        if(!folderPath.endsWith(File.separator)){
            folderPath += File.separator;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String startDate = localStartDate.format(formatter);
        String endDate = localEndDate.format(formatter);
        String strMsg = "";
        // The two envelopes differ only in onlyFaultyMessages, which errorMessage sets to true to
        // ask for faulty messages alone. The sender and receiver components also fill senderName
        // and receiverName, and maxMessages asks for at most 500 entries.
        if(!errorMessage) {
            strMsg = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:AdapterMessageMonitoringVi\" xmlns:urn1=\"urn:com.sap.aii.mdt.server.adapterframework.ws\" xmlns:urn2=\"urn:com.sap.aii.mdt.api.data\" xmlns:lang=\"urn:java/lang\">" +
                    "<soapenv:Header/>" +
                    "<soapenv:Body>" +
                    "<urn:getMessageList>" +
                    "<urn:filter>" +
                    "<urn1:archive></urn1:archive>" +
                    "<urn1:dateType></urn1:dateType>" +
                    "<urn1:fromTime>" + startDate + "T" + startTime + "</urn1:fromTime>" +
                    "<urn1:interface>" +
                    "<urn2:name>" + senderInterface + "</urn2:name>" +
                    "<urn2:namespace>" + senderInterfaceNamespace + "</urn2:namespace>" +
                    "<urn2:senderParty>" + senderParty + "</urn2:senderParty>" +
                    "<urn2:senderComponent>" + senderComponent + "</urn2:senderComponent>" +
                    "<urn2:receiverParty>" + receiverParty + "</urn2:receiverParty>" +
                    "<urn2:receiverComponent>" + receiverComponent + "</urn2:receiverComponent>" +
                    "</urn1:interface>" +
                    "<urn1:nodeId></urn1:nodeId>" +
                    "<urn1:onlyFaultyMessages>false</urn1:onlyFaultyMessages>  " +
                    "<urn1:receiverName>" + receiverComponent + "</urn1:receiverName>" +
                    "<urn1:retries></urn1:retries>" +
                    "<urn1:retryInterval></urn1:retryInterval>" +
                    "<urn1:senderName>" + senderComponent + "</urn1:senderName>" +
                    "<urn1:timesFailed></urn1:timesFailed>" +
                    "<urn1:toTime>" + endDate + "T" + endTime + "</urn1:toTime>" +
                    "<urn1:wasEdited></urn1:wasEdited>" +
                    "</urn:filter>" +
                    "<urn:maxMessages>500</urn:maxMessages>" +
                    "</urn:getMessageList>" +
                    "</soapenv:Body>" +
                    "</soapenv:Envelope>";
        } else {
            strMsg = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:AdapterMessageMonitoringVi\" xmlns:urn1=\"urn:com.sap.aii.mdt.server.adapterframework.ws\" xmlns:urn2=\"urn:com.sap.aii.mdt.api.data\" xmlns:lang=\"urn:java/lang\">" +
                    "<soapenv:Header/>" +
                    "<soapenv:Body>" +
                    "<urn:getMessageList>" +
                    "<urn:filter>" +
                    "<urn1:archive></urn1:archive>" +
                    "<urn1:dateType></urn1:dateType>" +
                    "<urn1:fromTime>" + startDate + "T" + startTime + "</urn1:fromTime>" +
                    "<urn1:interface>" +
                    "<urn2:name>" + senderInterface + "</urn2:name>" +
                    "<urn2:namespace>" + senderInterfaceNamespace + "</urn2:namespace>" +
                    "<urn2:senderParty>" + senderParty + "</urn2:senderParty>" +
                    "<urn2:senderComponent>" + senderComponent + "</urn2:senderComponent>" +
                    "<urn2:receiverParty>" + receiverParty + "</urn2:receiverParty>" +
                    "<urn2:receiverComponent>" + receiverComponent + "</urn2:receiverComponent>" +
                    "</urn1:interface>" +
                    "<urn1:nodeId></urn1:nodeId>" +
                    "<urn1:onlyFaultyMessages>true</urn1:onlyFaultyMessages>  " +
                    "<urn1:receiverName>" + receiverComponent + "</urn1:receiverName>" +
                    "<urn1:retries></urn1:retries>" +
                    "<urn1:retryInterval></urn1:retryInterval>" +
                    "<urn1:senderName>" + senderComponent + "</urn1:senderName>" +
                    "<urn1:timesFailed></urn1:timesFailed>" +
                    "<urn1:toTime>" + endDate + "T" + endTime + "</urn1:toTime>" +
                    "<urn1:wasEdited></urn1:wasEdited>" +
                    "</urn:filter>" +
                    "<urn:maxMessages>500</urn:maxMessages>" +
                    "</urn:getMessageList>" +
                    "</soapenv:Body>" +
                    "</soapenv:Envelope>";
        }

        // An empty list means the loop never runs and the progress bar is left untouched.
        List<MessageList> messageList = getMessageList(strMsg);

        int count = 0;
        for (MessageList message : messageList) {
            // Platform.runLater queues each list and progress change on the JavaFX application
            // thread, which owns these controls.
            Platform.runLater(() -> logListView.getItems().add("Data retrieving. Please wait."));

            Platform.runLater(() -> logListView.getItems().add("Downloading file.."));
            // An empty string means the versioned request found no bytes, so the message is asked
            // for again without a version. A null from either call (fault reply, TLS or transport
            // error) skips the message; a null from getPayload skips it without trying the
            // fallback.
            String response = getPayload(message.getMessageKey(), messageVersion);
            System.out.println(response);
            if ("".equals(response)) {
                response = getPayloadNotLoggedVersion(message.getMessageKey());
            }
            if (response == null) {
                Platform.runLater(() -> logListView.getItems().add("Download failed for this message : " + message.getMessageID()));
                continue;
            }

            // An existing file with the same message ID is overwritten.
            FileOutputStream fos = new FileOutputStream(new File(folderPath + message.getMessageID() + ".txt"));
            // ISO-8859-1 maps each char back to exactly one byte, undoing the byte-for-byte
            // decoding in decodePayload.
            fos.write(response.getBytes(StandardCharsets.ISO_8859_1));
            // Held in its own local because lambdas may only capture effectively final values;
            // percent is split out for the same reason.
            String downloaded = "Downloaded this file : " + folderPath + message.getMessageID() + ".txt";
            Platform.runLater(() -> logListView.getItems().add(downloaded));
            count++;
            // Fraction done, rounded to two decimals for setProgress, which expects 0 to 1. With 3
            // messages, after the first one count/size*100 is 33.33, which rounds to 33 and gives
            // 0.33. Skipped messages never add to count, so the bar can stop short of 1.
            float percent = (float) Math.round((float) count / messageList.size() * 100) / 100;
            Platform.runLater(() -> progressBar.setProgress(percent));
            fos.flush();
            fos.close();
        }
    }

    /**
     * Requests the stored bytes of one message version through getLoggedMessageBytes, using the
     * shared credentials, and returns decodePayload's result. That is null on a fault reply or a
     * TLS or transport error, and an empty string when the Response element is empty. The status
     * is only printed, so a non-200 body is still parsed.
     */
    public static String getPayload(String msgKey, String msgVersion) throws ParserConfigurationException, SAXException, IOException {
        String usrEncode = Base64Coder.encodeString(user+":"+password);
        String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:AdapterMessageMonitoringVi\">" +
                    "<soapenv:Header/>" +
                    "<soapenv:Body>" +
                    "<urn:getLoggedMessageBytes>" +
                    "<urn:messageKey>"+msgKey+"</urn:messageKey>" +
                    "<urn:version>"+msgVersion+"</urn:version>" +
                    "<urn:archive>false</urn:archive>" +
                    "</urn:getLoggedMessageBytes>" +
                    "</soapenv:Body>" +
                    "</soapenv:Envelope>";
        String strResponse = null;
        try {
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();

            HttpClient customHttpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .build();
            Unirest.setHttpClient(customHttpClient);

            HttpResponse<String> response = Unirest.post(host+endpoint)
                    .header("Content-Type", "text/xml;charset=UTF-8")
                    .header("Authorization", "Basic "+usrEncode)
                    .body(request)
                    .asString();

            if(response.getStatus() == 401){
                System.out.println("Authentication error.");
            } else if(response.getStatus() == 500){
                System.out.println("Internal server error.");
            } else if(response.getStatus() == 200){
                System.out.println("OK");
            }

            strResponse = decodePayload(response.getBody(), msgKey);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            System.out.println("KeyManagementException, NoSuchAlgorithmException, KeyStoreException : " + e.getMessage());
        } catch (UnirestException e) {
            System.out.println("UnirestException : " + e.getMessage());
        }

        return strResponse;
    }

    /**
     * Same flow as getPayload but through getMessageBytesJavaLangStringBoolean, which takes no
     * version; sendData calls it only after getPayload returned an empty string.
     */
    public static String getPayloadNotLoggedVersion(String msgKey) throws ParserConfigurationException, SAXException, IOException {
        String usrEncode = Base64Coder.encodeString(user+":"+password);
        String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:AdapterMessageMonitoringVi\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:getMessageBytesJavaLangStringBoolean>" +
                "<urn:messageKey>"+msgKey+"</urn:messageKey>" +
                "<urn:archive>false</urn:archive>" +
                "</urn:getMessageBytesJavaLangStringBoolean>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
        String strResponse = null;
        try {
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();

            HttpClient customHttpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .build();
            Unirest.setHttpClient(customHttpClient);

            HttpResponse<String> response = Unirest.post(host+endpoint)
                    .header("Content-Type", "text/xml;charset=UTF-8")
                    .header("Authorization", "Basic "+usrEncode)
                    .body(request)
                    .asString();

            strResponse = decodePayload(response.getBody(), msgKey);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            System.out.println("KeyManagementException, NoSuchAlgorithmException, KeyStoreException : " + e.getMessage());
        } catch (UnirestException e) {
            System.out.println("UnirestException : " + e.getMessage());
        }

        return strResponse;
    }

    /**
     * Parses the SOAP reply, Base64-decodes the text of the first Response element and cuts out
     * the multipart section that belongs to the payload document. If parsing fails the stack trace
     * is printed and null comes back; if the section pattern finds nothing, the whole decoded text
     * is returned.
     */
    public static String decodePayload(String strResponse, String msgKey){
        String response = null;
        InputStream is = new ByteArrayInputStream(strResponse.getBytes());
        try {
            Document document = parse(is);
            NodeList responseNodes = document.getElementsByTagName("Response");
            Node messagePayloadB64 = responseNodes.item(0);
            // A SOAP fault has no Response element: the payload could not be had
            if (messagePayloadB64 == null) {
                return null;
            }
            response = messagePayloadB64.getTextContent();
            // An empty Response gives zero bytes, and the steps below then return an empty string,
            // the cue sendData uses to retry without a version.
            byte[] decodedBytes = Base64.getDecoder().decode(response);
            // ISO-8859-1 keeps each byte as one char, so the payload is written back byte for byte
            response = new String(decodedBytes, StandardCharsets.ISO_8859_1);
            // Reading line by line turns every line ending, CRLF included, into a single \n, which
            // the section pattern below relies on.
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1));
            for (String line; (line = br.readLine()) != null; ) {
                sb.append(line+"\n");
            }
            response = sb.toString();
            br.close();
            is.close();

            // The document name is used to locate the matching multipart section
            String documentName = "";
            // The lookbehind captures the text between the Name tags; the loop breaks after the
            // first match, so only that one is kept.
            String documentNamePattern = "(?<=<sap:Name>)(.*?)(<\\/sap:Name>)";
            Pattern namePattern = Pattern.compile(documentNamePattern);
            Matcher nameMatcher = namePattern.matcher(response);
            while (nameMatcher.find()){
                documentName = nameMatcher.group(1);
                break;
            }

            // Starts right after the Content-Description header naming that document and takes
            // whole lines lazily up to the boundary in the lookahead. Because . stops at line
            // breaks, the repeated group ending in \n is what lets the match span lines. With no
            // Name found, the header text alone is matched.
            String pattern = "(?<=Content-Description: "+documentName+")(.*?(\\n))+?.*?(?=--SAP)";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(response);
            if (m.find( )){
                // trim removes the line breaks and spaces left around the section.
                response = m.group(0).trim();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Posts a prepared getMessageList envelope and parses the reply into MessageList entries.
     * Unlike the payload calls, TLS and transport failures are rethrown as IOException so the
     * caller stops. A reply that is not well-formed XML raises SAXException from the parser.
     */
    public static List<MessageList> getMessageList(String strMsg) throws ParserConfigurationException, SAXException, IOException {
        List<MessageList> messageList = new ArrayList<>();
        String usrEncode = Base64Coder.encodeString(user+":"+password);

        try {
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();

            HttpClient customHttpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .build();
            Unirest.setHttpClient(customHttpClient);

            HttpResponse<String> response = Unirest.post(host+endpoint)
                    .header("Content-Type", "text/xml;charset=UTF-8")
                    .header("Authorization", "Basic "+usrEncode)
                    .body(strMsg)
                    .asString();

            messageList = createMessageList(response.getBody());
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            System.out.println("KeyManagementException, NoSuchAlgorithmException, KeyStoreException : " + e.getMessage());
            throw new IOException(e.getMessage(), e);
        } catch (UnirestException e) {
            System.out.println("UnirestException : " + e.getMessage());
            throw new IOException(e.getMessage(), e);
        }

        return messageList;
    }

    /**
     * Builds one MessageList per AdapterFrameworkData element matched by namespace, copying only
     * messageID and messageKey. Each element must contain both children, otherwise item(0) is null
     * and getTextContent throws a NullPointerException. A reply with no such elements yields an
     * empty list.
     */
    public static List<MessageList> createMessageList(String response) throws ParserConfigurationException, SAXException, IOException {
        List<MessageList> messageList = new ArrayList<>();
        InputStream is = new ByteArrayInputStream(response.getBytes());
        Document document = parse(is);
        NodeList messageListNode = document.getElementsByTagNameNS(messageListNS, "AdapterFrameworkData");

        System.out.println("Message count : " + messageListNode.getLength());
        for (int i = 0; i < messageListNode.getLength(); i++) {
            MessageList message = new MessageList();

            Element messageListElement = (Element) messageListNode.item(i);
            message.setMessageID(messageListElement.getElementsByTagNameNS(messageListNS, "messageID").item(0).getTextContent());
            message.setMessageKey(messageListElement.getElementsByTagNameNS(messageListNS, "messageKey").item(0).getTextContent());
            System.out.println(messageListElement.getElementsByTagNameNS(messageListNS, "messageKey").item(0).getTextContent());

            messageList.add(message);
        }
        System.out.println("list end");
        return messageList;
    }

    /**
     * Returns the text of the first element whose full tag, prefix included, is the prefixed Name
     * tag, since getElementsByTagName compares whole tag names. A reply without one makes item(0)
     * null and throws a NullPointerException.
     */
    public static String getMessageName(String response) throws ParserConfigurationException, SAXException, IOException {
        InputStream is = new ByteArrayInputStream(response.getBytes());
        Document document = parse(is);
        Node nameNode = document.getElementsByTagName("sap:Name").item(0);


        return nameNode.getTextContent();
    }

    /**
     * Namespace awareness is needed for the getElementsByTagNameNS lookups in createMessageList.
     * The finally block only clears locals and does not affect the returned Document.
     */
    public static Document parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        try {
            // Create a DocumentBuilderFactory
            factory = DocumentBuilderFactory.newInstance();


            // Set namespace aware
            factory.setNamespaceAware(true);

            // Reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // Create the builder and parse the file
            builder = factory.newDocumentBuilder();

            return builder.parse(is);
        } finally {
            factory = null;
            builder = null;
        }
    }

    /**
     * Builds an empty Document from a factory left at its defaults, so it is not namespace aware.
     */
    public static Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        try {
            // Create a DocumentBuilderFactory
            factory = DocumentBuilderFactory.newInstance();

            // Create the builder
            builder = factory.newDocumentBuilder();

            return builder.newDocument();
        } finally {
            factory = null;
            builder = null;
        }
    }

    /**
     * Serializes node with indentation to os through the identity transformer that
     * newTransformer() returns when given no stylesheet.
     */
    public static void transform(Node node, OutputStream os)
            throws TransformerException {
        TransformerFactory factory = null;
        Transformer transformer = null;
        try {
            factory = TransformerFactory.newInstance();
            transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(os));
        } finally {
            transformer = null;
            factory = null;
        }
    }
}
