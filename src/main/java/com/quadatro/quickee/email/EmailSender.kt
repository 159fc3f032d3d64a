/*
 * Sends HTML email through Amazon SES using the AWS credentials, region and default sender read
 * from configuration. The client is built once in setup after injection, and every send path
 * depends on it. The shorter sendEmail overloads narrow to the full form by filling in empty cc
 * and bcc lists and the configured sender. The SES call itself is wrapped in a Runnable and passed
 * to ConcurrencyManager.execute.
 */
package com.quadatro.quickee.email

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient
import com.amazonaws.services.simpleemail.model.Body
import com.amazonaws.services.simpleemail.model.Content
import com.amazonaws.services.simpleemail.model.Destination
import com.amazonaws.services.simpleemail.model.Message
import com.amazonaws.services.simpleemail.model.SendEmailRequest
import com.quadatro.quickee.annotation.Proxyable
import com.quadatro.quickee.configuration.Config
import com.quadatro.quickee.core.ConcurrencyManager

import javax.annotation.PostConstruct
import javax.enterprise.context.ApplicationScoped
import javax.inject.Inject

@Proxyable
@ApplicationScoped
open class EmailSender {

    @Inject
    @Config("aws.key")
    protected lateinit var awsKey: String

    @Inject
    @Config("aws.secret")
    protected lateinit var awsSecret: String

    @Inject
    @Config("aws.ses.region")
    protected lateinit var awsSesRegion: String

    @Inject
    @Config("email.from")
    protected lateinit var sender: String

    protected lateinit var ses: AmazonSimpleEmailService

    @PostConstruct
    private fun setup() {
        ses = AmazonSimpleEmailServiceClient(BasicAWSCredentials(awsKey, awsSecret))
        ses.setRegion(Region.getRegion(Regions.fromName(awsSesRegion)))
    }

    fun sendEmail(to: List<String>, title: String, body: String) {
        sendEmail(to, emptyList<String>(), emptyList<String>(), title, body)
    }

    fun sendEmail(to: List<String>, cc: List<String>, bcc: List<String>, title: String, body: String) {
        sendEmail(sender, to, cc, bcc, title, body)
    }

    fun sendEmail(from: String, to: List<String>, cc: List<String>, bcc: List<String>, title: String, body: String) {
        val destination = Destination()
                .withToAddresses(to)
                .withCcAddresses(cc)
                .withBccAddresses(bcc)

        val subject = Content().withData(title)
        // The text goes only into the HTML part of the body, and no plain-text alternative is set.
        val textBody = Body().withHtml(Content().withData(body))
        val message = Message().withSubject(subject).withBody(textBody)

        // The destination and message are built before the Runnable is created, so only the SES
        // request goes through ConcurrencyManager.
        ConcurrencyManager.execute(Runnable {
            ses.sendEmail(SendEmailRequest().withSource(from).withDestination(destination).withMessage(message))
        })
    }
}
