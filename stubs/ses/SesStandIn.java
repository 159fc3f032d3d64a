/*
 * Stand-in for Amazon SES (not the real service): a small HTTPS server that takes the SES Query
 * API's SendEmail calls of the AWS SDK, keeps each message as a text file and answers with a
 * SendEmailResponse carrying a new MessageId. Run it with the JDK's source launcher:
 *
 *   java stubs/ses/SesStandIn.java PORT DIR
 *
 * At start it makes a self-signed certificate (DIR/ses.p12, with the JDK's keytool) and writes
 * DIR/regions.xml, a region-metadata override that maps every region's email endpoint to
 * localhost:PORT; messages go to DIR/mail/<MessageId>.txt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SesStandIn {

    private static final String REGIONS = "us-east-1 us-east-2 us-west-1 us-west-2 eu-west-1 eu-west-2 eu-central-1 "
            + "ap-south-1 ap-southeast-1 ap-southeast-2 ap-northeast-1 ca-central-1 sa-east-1";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath();
        Path mail = Files.createDirectories(dir.resolve("mail"));
        Path keyStoreFile = dir.resolve("ses.p12");
        Files.deleteIfExists(keyStoreFile);
        Files.deleteIfExists(dir.resolve("regions.xml"));
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ses", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
                "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the certificate");
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> handle(exchange, mail));
        server.start();

        StringBuilder regions = new StringBuilder("<XmlRegionMetadata>\n  <Regions>\n");
        for (String region : REGIONS.split(" ")) {
            regions.append("    <Region>\n      <Name>").append(region).append("</Name>\n")
                    .append("      <Endpoint>\n        <ServiceName>email</ServiceName>\n")
                    .append("        <Http>false</Http>\n        <Https>true</Https>\n")
                    .append("        <Hostname>localhost:").append(port).append("</Hostname>\n")
                    .append("      </Endpoint>\n    </Region>\n");
        }
        Files.write(dir.resolve("regions.xml"), regions.append("  </Regions>\n</XmlRegionMetadata>\n").toString()
                .getBytes(StandardCharsets.UTF_8));
        System.out.println("SES stand-in on https://localhost:" + port + ", messages in " + mail);
    }

    private static void handle(HttpExchange exchange, Path mail) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        // Unlike Amazon SES, which checks each request's AWS signature and rejects bad
        // credentials, this handler reads no headers, so any key and secret are accepted.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        // Real SES also serves other actions, such as SendRawEmail; here any Action other than
        // SendEmail gets a 400 InvalidAction.
        if (!"SendEmail".equals(form.get("Action"))) {
            respond(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code>"
                    + "<Message>Only SendEmail is served here</Message></Error></ErrorResponse>");
            return;
        }
        String messageId = UUID.randomUUID().toString();
        String message = "From: " + form.get("Source") + "\n"
                + "To: " + members(form, "Destination.ToAddresses") + "\n"
                + "Cc: " + members(form, "Destination.CcAddresses") + "\n"
                + "Bcc: " + members(form, "Destination.BccAddresses") + "\n"
                + "Subject: " + form.get("Message.Subject.Data") + "\n\n"
                + (form.containsKey("Message.Body.Html.Data") ? form.get("Message.Body.Html.Data") + "\n" : "")
                + (form.containsKey("Message.Body.Text.Data") ? form.get("Message.Body.Text.Data") + "\n" : "");
        // Nothing is delivered: where SES sends the message to its recipients, this writes it to a
        // file and never checks that Source is a verified address.
        Files.write(mail.resolve(messageId + ".txt"), message.getBytes(StandardCharsets.UTF_8));
        respond(exchange, 200, "<SendEmailResponse xmlns=\"http://ses.amazonaws.com/doc/2010-12-01/\">"
                + "<SendEmailResult><MessageId>" + messageId + "</MessageId></SendEmailResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</SendEmailResponse>");
    }

    /** The values of NAME.member.1, NAME.member.2, ... joined with ", ". */
    private static String members(Map<String, String> form, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; form.containsKey(name + ".member." + i); i++) {
            values.add(form.get(name + ".member." + i));
        }
        return String.join(", ", values);
    }

    private static void respond(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
