/*
 * Exposes a GET endpoint that asks ResponseCodes to reload. The client receives "Thanks!" and the
 * response is closed before anything else happens. A ResponseCodesRefreshTask is then submitted
 * via ConcurrencyManager; it calls refresh and then fires ResponseCodesUpdateEvent for observers.
 */
package com.quadatro.quickee.servlet.trigger;

import com.quadatro.quickee.core.ConcurrencyManager;
import com.quadatro.quickee.response.ResponseCodes;
import com.quadatro.quickee.response.ResponseCodesUpdateEvent;

import java.io.IOException;
import java.io.PrintWriter;

import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "RefreshResponseCodes", urlPatterns = {"/Trigger/RefreshResponseCodes"})
public class RefreshResponseCodes extends HttpServlet {

    private static final Logger L = LoggerFactory.getLogger(RefreshResponseCodes.class);

    @Inject
    ResponseCodes responseCodes;

    @Inject
    Event<ResponseCodesUpdateEvent> updateEvent;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println("Thanks!");
            L.info("Response codes refresh triggered!");
        }

        // Synchronizes on ResponseCodes.class, the injected bean's type, and only around
        // submitting the task, not around its run.
        synchronized (ResponseCodes.class) {
            ConcurrencyManager.execute(new ResponseCodesRefreshTask());
        }
    }

    // Package-private inner class using the servlet's injected fields. An exception from refresh
    // skips the event.
    class ResponseCodesRefreshTask implements Runnable {

        @Override
        public void run() {
            responseCodes.refresh();
            updateEvent.fire(new ResponseCodesUpdateEvent());
        }

    }

}
