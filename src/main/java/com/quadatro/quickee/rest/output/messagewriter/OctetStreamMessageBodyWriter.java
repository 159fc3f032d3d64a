/*
 * Serializes BaseResponse values as application/octet-stream. The body depends on the status,
 * checked in order: a null code gives an empty body, and a blank description gives the code alone.
 * A missing entity gives the code and description. Otherwise the entity is marshalled to formatted
 * JAXB XML using the injected DateAdapter. A marshalling failure is logged and replaced by a fixed
 * error line.
 */
package com.quadatro.quickee.rest.output.messagewriter;

import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces(MediaType.APPLICATION_OCTET_STREAM)
public class OctetStreamMessageBodyWriter implements MessageBodyWriter<BaseResponse<?>> {
    private static final Logger L = LoggerFactory.getLogger(OctetStreamMessageBodyWriter.class);

    @Inject
    private DateAdapter dateAdapter;

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    /**
     * The result must match the length of what writeTo writes, so both use UTF-8 on the output of
     * message.
     */
    @Override
    public long getSize(BaseResponse<?> resp, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // The message, including JAXB marshalling, is built here and again in writeTo, and sized
        // in the UTF-8 bytes that writeTo sends.
        return message(resp).getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public void writeTo(BaseResponse<?> resp, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
                    throws IOException, WebApplicationException {
        entityStream.write(message(resp).getBytes("UTF-8"));
    }

    private String message(BaseResponse<?> resp) {
        Integer statusCode = resp.getStatus().getCode();
        // The order matters: a blank description wins over a present entity. For example, code 200
        // with a blank description and an entity yields just "200".
        if (statusCode == null) {
            return "";
        }

        if (DataHelper.hasBlank(resp.getStatus().getDescription())) {
            return statusCode.toString();
        }

        if (resp.getEntity() == null) {
            return statusCode + " - " + resp.getStatus().getDescription();
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new JAXBContext is built on every call from the entity's runtime class, so that
            // class must be one JAXB can bind; failures fall to the catch below.
            JAXBContext jaxbContext = JAXBContext.newInstance(resp.getEntity().getClass());
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // setAdapter registers the adapter under its own class, so @XmlJavaTypeAdapter
            // references to DateAdapter use this injected instance rather than one JAXB would
            // create itself.
            jaxbMarshaller.setAdapter(dateAdapter);
            jaxbMarshaller.marshal(resp.getEntity(), out);
            // JAXB writes UTF-8 by default, so decoding with UTF-8 gives back the marshalled text.
            return out.toString("UTF-8");
        }
        catch (Exception exc) {
            L.error("Error writing octet stream response.", exc);
        }

        // This line is reached only when marshalling threw. It follows the "code - description"
        // form, but its code is fixed and ignores the response's own status.
        return "903 - Internal System Error";
    }
}
