/*
 * Builds each test's deployment from the packaged war plus the caller classes the test needs, and
 * gives the tests plain HttpURLConnection calls and a polling wait. get, send and upload all go
 * through request, which writes any body as UTF-8 and answers the trimmed response text.
 */
package com.quadatro.quickee.it;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.spec.WebArchive;

/**
 * The built target/quickee.war with a test's caller classes, and the HTTP calls a user makes.
 */
public final class Deployments {

    private Deployments() {
    }

    /**
     * Needs the war already built at this path relative to the working directory. Deployments
     * itself is added because the tests running in the server call it statically.
     */
    public static WebArchive quickee(Class<?>... callerClasses) {
        return ShrinkWrap.createFromZipFile(WebArchive.class, new File("target/quickee.war"))
                .addClasses(Deployments.class).addClasses(callerClasses);
    }

    /**
     * A GET with the given header names and values, in pairs.
     */
    public static String get(URL url, String... headers) throws IOException {
        return request("GET", url, null, headers);
    }

    /**
     * Sends the text as the file of a multipart form, as curl -F does.
     */
    public static String upload(String method, URL url, String fileContent) throws IOException {
        // The boundary is fixed, so the content must never hold --quickee-boundary.
        String boundary = "quickee-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"import.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n--" + boundary + "--\r\n";
        return send(method, url, "multipart/form-data; boundary=" + boundary, body);
    }

    public static String send(String method, URL url, String contentType, String body) throws IOException {
        // send always asks for JSON.
        return request(method, url, body, "Content-Type", contentType, "Accept", "application/json");
    }

    private static String request(String method, URL url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Headers go as name, value pairs; an odd count throws at the last name.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    /**
     * getInputStream throws on an error status, so a 4xx or 5xx answer surfaces as an IOException.
     * trim drops a trailing newline that the tests' exact matches would otherwise see.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Waits up to ten seconds for work that the host does in the background.
     */
    public static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Checks up to 100 times, sleeping 100 ms after every failed check, then fails.
        for (int i = 0; i < 100; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Condition not met in time");
    }
}
