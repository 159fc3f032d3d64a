/*
 * Accepts a multipart upload of response-code data and passes it to ResponseCodes for one tenant.
 * Both doPost and doPut call extractData for the first file part's text and the tenant parameter,
 * reply "Thanks!" immediately, then submit a ResponseCodesImportTask through ConcurrencyManager.
 * The only difference is clearExisting: true for POST, false for PUT. The task runs importCodes
 * and then fires ResponseCodesUpdateEvent, so observers hear of the change only after the import
 * returns.
 */
package com.quadatro.quickee.servlet.impex;

import com.quadatro.quickee.core.ConcurrencyManager;
import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.response.ResponseCodes;
import com.quadatro.quickee.response.ResponseCodesUpdateEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "ImportResponseCodes", urlPatterns = {"/Impex/ImportResponseCodes"})
public class ImportResponseCodes extends HttpServlet {

    private static final Logger L = LoggerFactory.getLogger(ImportResponseCodes.class);

    @Inject
    ResponseCodes responseCodes;

    @Inject
    Event<ResponseCodesUpdateEvent> updateEvent;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Because the reply is sent before the task is submitted, the client sees the same text
        // whether or not the file was read or imported.
        String[] data = extractData(request);
        respond(response);
        importCodes(data[0], data[1], true);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String[] data = extractData(request);
        respond(response);
        importCodes(data[0], data[1], false);
    }

    // The result is {codes, tenant}. Codes is null if no file part exists or the upload fails to
    // parse, because FileUploadException is only logged here.
    private String[] extractData(HttpServletRequest request) throws ServletException, IOException {
        String tenant = request.getParameter("tenant");
        if (DataHelper.hasBlank(tenant)) {
            // Blank tenants, as judged by DataHelper.hasBlank, fall back to the default tenant.
            tenant = "DEFAULT_TENANT";
        }

        String fileContent = null;
        try {
            fileContent = readFile(request);
        } catch (FileUploadException fue) {
            L.error("Unable to read file upload!", fue);
        }
        return new String[]{fileContent, tenant};
    }

    private void importCodes(String codes, String tenant, boolean clearExisting) {
        // Locks on the task class only while handing the task over, not for the import itself.
        synchronized (ResponseCodesImportTask.class) {
            ConcurrencyManager.execute(new ResponseCodesImportTask(codes, tenant, clearExisting));
        }
    }

    private void respond(HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println("Thanks!");
            L.info("Response code import triggered!");
        }
    }

    // Streams parts in request order, skipping form fields. The first file part is read fully as
    // UTF-8 and the loop breaks, leaving later files unread.
    private String readFile(HttpServletRequest request) throws IOException, FileUploadException {
        String fileContent = null;

        ServletFileUpload upload = new ServletFileUpload();
        FileItemIterator iterator = upload.getItemIterator(request);
        while (iterator.hasNext()) {
            FileItemStream item = iterator.next();
            if (!item.isFormField()) {
                InputStream in = item.openStream();
                fileContent = IOUtils.toString(in, "UTF-8");
                IOUtils.closeQuietly(in);
                break;
            }
        }

        return fileContent;
    }

    // Inner rather than static, so run can use the servlet's injected responseCodes and
    // updateEvent. An exception from importCodes stops the event from firing.
    private class ResponseCodesImportTask implements Runnable {

        private final String data;
        private final String tenant;
        private final boolean clearExisting;

        private ResponseCodesImportTask(String data, String tenant, boolean clearExisting) {
            this.data = data;
            this.tenant = tenant;
            this.clearExisting = clearExisting;
        }

        @Override
        public void run() {
            responseCodes.importCodes(data, tenant, clearExisting);
            updateEvent.fire(new ResponseCodesUpdateEvent());
        }

    }

}
