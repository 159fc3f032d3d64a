/*
 * Serializes BaseResponse values as text/csv. If the status code is REQUEST_SUCCESSFUL, the entity
 * is cast to a raw Collection and rendered by CsvHelper, which takes its header from the first
 * element's declared fields. Any other code becomes a short plain-text line. The body string is
 * built once in getSize and again in writeTo, and both measure or send it as UTF-8.
 */
package com.quadatro.quickee.rest.output.csv;

import com.quadatro.quickee.core.Joiner;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;
import com.quadatro.quickee.response.ResponseStatus;
import com.quadatro.quickee.rest.output.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

@Provider
@Produces(MimeType.TEXT_CSV)
public class CsvMessageBodyWriter implements MessageBodyWriter<BaseResponse<?>> {

	@Inject
	private CsvHelper csvHelper;
	
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Every type is accepted, so any BaseResponse bound for text/csv reaches this writer. On
		// success, an entity that is not a Collection fails at the cast in getOutputData.
		return true;
	}

	@Override
	public long getSize(BaseResponse<?> resp, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// The full CSV is built here and again in writeTo, and sized in the UTF-8 bytes that
		// writeTo sends.
		return getOutputData(resp).getBytes(StandardCharsets.UTF_8).length;
	}

	@Override
	public void writeTo(BaseResponse<?> resp, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
					throws IOException, WebApplicationException {
		// The charset matches the one getSize measured, so the announced length equals the bytes
		// written.
		IOUtils.write(getOutputData(resp), entityStream, "UTF-8");
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private String getOutputData(BaseResponse<?> resp) {
		ResponseStatus status = resp.getStatus();
		// Any code but REQUEST_SUCCESSFUL replaces the CSV with plain text, for example
		// "404 - Not found".
		if (status.getCode() != ResponseCodes.REQUEST_SUCCESSFUL) {
			return Joiner.on(" - ").join(status.getCode(), status.getDescription());
		}
		else {
			// The raw cast lets any element type through; the header comes from the first
			// element's class, and every row is read with those same fields.
			return csvHelper.toCsvInferHeader((Collection)resp.getEntity());
		}
	}

}
