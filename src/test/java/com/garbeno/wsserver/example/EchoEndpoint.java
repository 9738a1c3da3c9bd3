package com.garbeno.wsserver.example;

import com.google.gson.JsonParser;

import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

/**
 * Example endpoint: the container creates one per connection, and each feeds its own {@link EchoOperator}.
 * The main serves it on Tyrus at ws://localhost:8025/echo, or at the port given as first argument.
 */
@ServerEndpoint("/echo")
public class EchoEndpoint
{
    private final EchoOperator operator = new EchoOperator();

    @OnOpen
    public void onOpen(Session session)
    {
        operator.setSession(session);
    }

    @OnMessage
    public void onMessage(String text)
    {
        operator.onMessage(JsonParser.parseString(text).getAsJsonObject());
    }

    @OnClose
    public void onClose()
    {
        operator.onSessionClose();
        operator.stopThread();
    }

    /**
     * Starts a Tyrus server on localhost that serves this endpoint at /echo.
     */
    public static Server start(int port) throws DeploymentException
    {
        Server server = new Server("localhost", port, "/", null, EchoEndpoint.class);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        Server server = start(port);
        try
        {
            System.out.println("Connect to ws://localhost:" + port + "/echo; press Enter to stop.");
            if (System.in.read() < 0)
            {
                // No console to read: run until the process is ended.
                Thread.currentThread().join();
            }
        }
        finally
        {
            server.stop();
        }
    }
}
