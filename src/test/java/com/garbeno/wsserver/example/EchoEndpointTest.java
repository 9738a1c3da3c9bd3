/*
 * Starts the echo example on a free local port, connects a Tyrus client to it and checks three
 * things over the real connection. Two Echo messages come back as Response messages in the order
 * sent. A Get whose body names a file comes back as one binary frame: a two-byte length, that many
 * bytes of JSON info, then the file's bytes. An operator handed the client session reads that
 * session's user properties. The server is stopped in the finally block even when an assertion
 * fails.
 */
package com.garbeno.wsserver.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.glassfish.tyrus.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example on Tyrus and talks to it with a Tyrus client.
 */
public class EchoEndpointTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void repliesAndFileArriveOverARealContainer() throws Exception
    {
        int port;
        // Port 0 makes the system choose a free port, and the socket is closed at the end of the
        // try block so the server can bind that same port.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        Server server = EchoEndpoint.start(port);
        try
        {
            // Text and binary handlers feed one queue, so replies are taken in arrival order; each
            // poll returns null after five seconds, which fails the next assertion instead of
            // hanging the test.
            final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
            Session client = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint()
            {
                @Override
                public void onOpen(Session session, EndpointConfig config)
                {
                    session.addMessageHandler(String.class, received::add);
                    session.addMessageHandler(ByteBuffer.class, received::add);
                }
            }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/echo"));

            client.getBasicRemote().sendText("{\"CompID\":\"c1\",\"MsgType\":\"Echo\",\"Echo\":{\"n\":1}}");
            client.getBasicRemote().sendText("{\"CompID\":\"c2\",\"MsgType\":\"Echo\",\"Echo\":{\"n\":2}}");
            // The reply keeps CompID and swaps MsgType Echo for Response, moving the body from the
            // "Echo" key to the "Response" key unchanged.
            assertEquals("{\"CompID\":\"c1\",\"MsgType\":\"Response\",\"Response\":{\"n\":1}}",
                    received.poll(5, TimeUnit.SECONDS));
            assertEquals("{\"CompID\":\"c2\",\"MsgType\":\"Response\",\"Response\":{\"n\":2}}",
                    received.poll(5, TimeUnit.SECONDS));

            File file = tmp.newFile("a.txt");
            byte[] content = "hello\nworld\n".getBytes(StandardCharsets.UTF_8);
            Files.write(file.toPath(), content);
            JsonObject request = new JsonObject();
            // The request body carries the full path; the expected info echoes that body under
            // Message, while FileName holds only the last name part, "a.txt".
            request.addProperty("File", file.getPath());
            client.getBasicRemote().sendText("{\"CompID\":\"c3\",\"MsgType\":\"Get\",\"Get\":" + request + "}");
            ByteBuffer frame = (ByteBuffer) received.poll(5, TimeUnit.SECONDS);
            // getShort reads the first two bytes in the buffer's default big-endian order as the
            // info length; for example, bytes 0x00 0x3C would mean 60 bytes of JSON follow.
            byte[] info = new byte[frame.getShort()];
            frame.get(info);
            // Both sides are parsed before comparing, so key order in the info does not matter.
            assertEquals(JsonParser.parseString("{\"CompID\":\"c3\",\"FileName\":\"a.txt\",\"Message\":" + request + "}"),
                    JsonParser.parseString(new String(info, StandardCharsets.UTF_8)));
            // Whatever follows the info is the file content, here the 12 bytes of
            // "hello\nworld\n".
            byte[] rest = new byte[frame.remaining()];
            frame.get(rest);
            assertArrayEquals(content, rest);

            // An operator given a session reads that session's user properties.
            client.getUserProperties().put("User", "u1");
            // The anonymous subclass only sets the session and returns getSessionProperties, so
            // the check shows those properties come from the client session's user-property map
            // set just above.
            Map<String, Object> seen = new EchoOperator()
            {
                Map<String, Object> propertiesOf(Session session)
                {
                    setSession(session);
                    return getSessionProperties();
                }
            }.propertiesOf(client);
            assertEquals("u1", seen.get("User"));
            client.close();
        }
        finally
        {
            server.stop();
        }
    }
}
