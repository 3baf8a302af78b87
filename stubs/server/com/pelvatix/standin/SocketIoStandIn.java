/*
 * Base of the socket.io stand-ins: a socket.io v4 server (io.socket:socket.io-server on
 * engine.io-server) whose engine Jetty serves under /socket.io/ on 127.0.0.1. A subclass registers
 * its namespaces on io, then calls serve(port).
 */
package com.pelvatix.standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

abstract class SocketIoStandIn {
    private final EngineIoServer engine = new EngineIoServer(
            EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true));
    protected final SocketIoServer io = new SocketIoServer(engine);
    private Server jetty;

    protected void serve(int port) throws Exception {
        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        });
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/socket.io/*");
        jetty.setHandler(context);
        jetty.start();
    }

    public void stop() {
        try {
            jetty.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        engine.shutdown();
    }

    /** The first value of a connection's header, its name in any case; null when absent. */
    protected static String header(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> h : headers.entrySet())
            if (h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty())
                return h.getValue().get(0);
        return null;
    }
}
