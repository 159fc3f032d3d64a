/*
 * Sends mail through EmailSender to a local HTTPS server, run as a separate JDK process, that
 * stores each SES SendEmail call as a text file; once the imported settings are visible in
 * ConfigManager, the test compares those files with the expected text.
 */
package com.quadatro.quickee.it;

import static com.quadatro.quickee.it.Deployments.await;
import static com.quadatro.quickee.it.Deployments.upload;
import static org.junit.Assert.assertEquals;

import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.email.EmailSender;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import javax.inject.Inject;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * EmailSender through the SDK to the SES stand-in of stubs/ses.
 */
@RunWith(Arquillian.class)
public class EmailIT {

    /**
     * Starts the stand-in beside the server (the deployment is built on the client side) and
     * waits for its region file, which the server's settings name.
     */
    @Deployment
    public static WebArchive deployment() throws Exception {
        // The file is removed first so the wait below cannot be satisfied by a file left over from
        // an earlier run.
        File regions = new File("target/ses-test/regions.xml");
        regions.delete();
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ses/SesStandIn.java", "8643", "target/ses-test").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        // Ending the wait when the process dies keeps a failed start from polling for a file that
        // will never appear.
        await(() -> regions.exists() || !standIn.isAlive());
        return Deployments.quickee();
    }

    @ArquillianResource
    private URL base;
    @Inject
    private EmailSender emailSender;
    @Inject
    private ConfigManager configManager;

    @Test
    public void emailsReachTheStandIn() throws Exception {
        upload("PUT", new URL(base, "Impex/ImportConfig"),
                "aws.key=key\naws.secret=secret\naws.ses.region=us-east-1\nemail.from=quickee@example.com");
        // Polls because the import's answer does not show that the value is already readable;
        // email.from is the last key uploaded.
        await(() -> "quickee@example.com".equals(configManager.get(String.class, "email.from")));
        // This reaches the same target/ses-test/mail that the server process writes to only when
        // the server's home directory sits directly under target.
        File mail = new File(System.getProperty("jboss.home.dir"), "../ses-test/mail");
        Arrays.stream(mail.listFiles()).forEach(File::delete);

        emailSender.sendEmail(Arrays.asList("a@example.com", "b@example.com"), "Hello", "<p>Hi</p>");
        await(() -> mail.list().length == 1);
        // Cc and Bcc are empty lines because the server joins no member values for them, and only
        // the HTML body follows the blank line.
        assertEquals("From: quickee@example.com\nTo: a@example.com, b@example.com\nCc: \nBcc: \nSubject: Hello\n\n<p>Hi</p>\n",
                new String(Files.readAllBytes(mail.listFiles()[0].toPath()), StandardCharsets.UTF_8));

        emailSender.sendEmail(Collections.singletonList("a@example.com"), Collections.singletonList("c@example.com"),
                Collections.singletonList("d@example.com"), "Copies", "<p>Cc</p>");
        await(() -> mail.list().length == 2);
        boolean found = false;
        // Files are named by random message ids, so every file is checked for the second message.
        for (File file : mail.listFiles()) {
            found |= new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .startsWith("From: quickee@example.com\nTo: a@example.com\nCc: c@example.com\nBcc: d@example.com\nSubject: Copies");
        }
        assertEquals(true, found);
    }
}
