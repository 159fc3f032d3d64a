/*
 * Exposes a GET endpoint that asks ConfigManager to reload its configuration. The handler first
 * writes "Thanks!" and closes the response. It then submits a ConfigRefreshTask via
 * ConcurrencyManager, which calls refresh and afterwards fires ConfigUpdateEvent so observers
 * react to the reloaded state.
 */
package com.quadatro.quickee.servlet.trigger;

import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.ConfigUpdateEvent;
import com.quadatro.quickee.core.ConcurrencyManager;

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

@WebServlet(name = "RefreshConfig", urlPatterns = {"/Trigger/RefreshConfig"})
public class RefreshConfig extends HttpServlet {

    private static final Logger L = LoggerFactory.getLogger(RefreshConfig.class);

    @Inject
    ConfigManager configManager;

    @Inject
    Event<ConfigUpdateEvent> updateEvent;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println("Thanks!");
            L.info("Config refresh triggered!");
        }

        // Holds the lock only for the hand-off to ConcurrencyManager, not while refresh runs.
        synchronized (ConfigRefreshTask.class) {
            ConcurrencyManager.execute(new ConfigRefreshTask());
        }
    }

    // An inner class, so run uses the servlet's injected fields. If refresh throws, no update
    // event fires.
    private class ConfigRefreshTask implements Runnable {

        @Override
        public void run() {
            configManager.refresh();
            updateEvent.fire(new ConfigUpdateEvent());
        }

    }
}
