/*
 * Queues incoming JSON messages and processes them one at a time on a worker thread, and sends
 * JSON replies and files back over a WebSocket session. onMessage queues each raw message and
 * starts the worker if it is not running. The worker unwraps each message, records its component
 * id, and passes the inner body to the subclass's processMessage. sendMessage and sendFile tag
 * their output with the current component id and lock on the session. setSession must run before
 * any send and before the worker ends, because those paths use the session.
 */
package com.garbeno.wsserver.operator;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

public abstract class CSSWSOperator implements Runnable
{
    public static final Logger disaLog = Logger.getLogger("disa.server");

    /*
     * ------------------------------------------------------------------------------------------
     * Static field.
     * ------------------------------------------------------------------------------------------
     */
    public static final String FILE_INFO = "_FileInfo";
    /**
     * FILE_NAME and MESSAGE are the keys of the JSON header that sendFile writes in front of the
     * file bytes.
     */
    public static final String FILE_NAME = "FileName";
    public static final String MESSAGE = "Message";
    protected static final String COMPONENT_ID = "CompID";
    protected static final String MSG_TYPE = "MsgType";
    protected static final String RESPONSE = "Response";

    /*
     * ------------------------------------------------------------------------------------------
     * Member field.
     * ------------------------------------------------------------------------------------------
     */
    private String compId;
    private Session session;
    private Thread opThread;
    /**
     * Unbounded, so put never waits for capacity; messages stay in arrival order for the single
     * worker.
     */
    private final LinkedBlockingQueue<JsonObject> msgQueue;

    public CSSWSOperator()
    {
        // The worker is only created here; the first message starts it through checkThread.
        opThread = new Thread(this);
        msgQueue = new LinkedBlockingQueue<JsonObject>();
    }

    public abstract String getType();

    public abstract String getVersion();

    /**
     * Operator class must override this function to process the messages it receives.
     *
     * @param msg The message to be processed; the content is the value of the message body specified by the value in
     *            the field {@link #MSG_TYPE}.
     */
    protected abstract void processMessage(JsonObject msg);

    /**
     * This function is called when a message is received.
     *
     * @param rawMsg The raw message will be put onto the queue and processed within a single thread;
     *            in this way, the messages will be ensured processed in the order of receive.
     */
    public void onMessage(JsonObject rawMsg)
    {
        putToQueue(rawMsg);
        checkThread();
    }

    /**
     * To send a message over the session.
     */
    public boolean sendMessage(JsonObject msg)
    {
        boolean sendSucc = false;
        // Envelope example: {"CompID":"c1","MsgType":"Response","Response":{...}}, where compId is
        // the id from the message the worker most recently took from the queue.
        JsonObject outMsg = new JsonObject();
        outMsg.addProperty(COMPONENT_ID, compId);
        outMsg.addProperty(MSG_TYPE, RESPONSE);
        outMsg.add(RESPONSE, msg);
        try
        {
            // Locking on the session keeps sendMessage and sendFile callers from writing to the
            // basic remote endpoint at the same time.
            synchronized (session)
            {
                session.getBasicRemote().sendText(outMsg.toString());
                sendSucc = true;
            }
        }
        catch (Throwable t)
        {
            // Any failure here, including a session that was never set, leaves sendSucc false, so
            // the caller only sees false and a log entry.
            disaLog.logp(Level.SEVERE, getClass().getCanonicalName(), "sendMessage",
                    "An error occurred when sending out message, the message may not be sent successfully: "
                            + msg.toString());
        }

        if (sendSucc)
        {
            disaLog.logp(Level.FINER, getClass().getCanonicalName(), "sendMessage",
                    "Successfully sent message: " + outMsg.toString());
        }
        else
        {
            disaLog.logp(Level.WARNING, getClass().getCanonicalName(), "sendMessage",
                    "Failed to send message: " + outMsg.toString());
        }

        return sendSucc;
    }

    /**
     * To send a file over the session. The file name will be included in the message.
     */
    public boolean sendFile(String filePath)
    {
        return sendFile(filePath, null);
    }

    /**
     * To send a file over the session.
     *
     * @param fileMsg optional message sent along with the file information
     */
    public boolean sendFile(String filePath, JsonObject fileMsg)
    {
        boolean sendSucc = false;
        try
        {
            // Two bytes hold the length of the info JSON, written as a short.
            int headerLen = 2;
            JsonObject fileInfo = new JsonObject();
            fileInfo.addProperty(COMPONENT_ID, compId);
            File outFile = new File(filePath);
            if (outFile.exists())
            {
                String fileName = outFile.getName();
                fileInfo.addProperty(FILE_NAME, fileName);
                if (fileMsg != null)
                {
                    fileInfo.add(MESSAGE, fileMsg);
                }
                // The header is {"CompID":...,"FileName":...} plus "Message" when fileMsg is
                // given, sent as UTF-8 bytes.
                byte[] infoBytes = fileInfo.toString().getBytes(StandardCharsets.UTF_8.name());

                // Layout: 2-byte info length, info JSON bytes, file content
                ByteBuffer buffer;
                try (FileChannel inChnl = new FileInputStream(outFile).getChannel())
                {
                    long fileSize = inChnl.size();
                    // Example: a 100-byte file with a 40-byte info header gives a buffer of 100 +
                    // 40 + 2 = 142 bytes.
                    buffer = ByteBuffer.allocate((int) fileSize + infoBytes.length + headerLen);
                    // ByteBuffer writes the short big-endian by default, so the receiver reads the
                    // first two bytes as a big-endian length.
                    buffer.putShort((short) infoBytes.length);
                    buffer.put(infoBytes, 0, infoBytes.length);
                    inChnl.read(buffer);
                    // Flip sets the limit to the bytes written and the position back to 0, so
                    // sendBinary sends the whole frame from its start.
                    buffer.flip();
                }
                synchronized (session)
                {
                    session.getBasicRemote().sendBinary(buffer);
                    sendSucc = true;
                }
            }
            else
            {
                disaLog.logp(Level.SEVERE, getClass().getCanonicalName(), "sendFile",
                        "The file to be sent does not exist: " + filePath);
            }
        }
        catch (Throwable t)
        {
            disaLog.logp(Level.SEVERE, getClass().getCanonicalName(), "sendFile",
                    "An error occurred when sending out file, the message may not be sent successfully");
        }
        if (sendSucc)
        {
            disaLog.logp(Level.FINER, getClass().getCanonicalName(), "sendFile", "Successfully sent file: " + filePath);
        }
        else
        {
            disaLog.logp(Level.WARNING, getClass().getCanonicalName(), "sendFile", "Failed to send file: " + filePath);
        }

        return sendSucc;
    }

    /**
     * Set the session of the current operator object.
     */
    public void setSession(Session sess)
    {
        this.session = sess;
    }

    /**
     * The thread that processes the requests.
     */
    @Override
    public void run()
    {
        try
        {
            // stopThread ends the loop in one of two ways: a blocked take throws
            // InterruptedException, or the isInterrupted check fails on the next pass.
            while (opThread.isAlive() && !opThread.isInterrupted())
            {
                JsonObject oneMessage;
                try
                {
                    // A missing field or a body that is not an object raises a RuntimeException
                    // inside takeFromQueue, which is caught here.
                    oneMessage = takeFromQueue();
                }
                catch (RuntimeException e)
                {
                    // A message without CompID, MsgType or its body is dropped; the worker goes on.
                    disaLog.logp(Level.WARNING, getClass().getCanonicalName(), "run",
                            "Dropped a malformed message: " + e);
                    continue;
                }
                // An exception from processMessage leaves run and ends the worker; the next
                // onMessage replaces the thread through checkThread.
                processMessage(oneMessage);
            }
        }
        catch (InterruptedException e)
        {
            // Ignore this.
        }
        finally
        {
            // This runs however the loop ends, and it reads session.getId(), so it relies on
            // setSession having been called.
            disaLog.logp(Level.FINER, getClass().getCanonicalName(), "run",
                    "Operator thread has stopped: {\"Connection\":\"" + session.getId() + "\",\""
                            + COMPONENT_ID + "\":\"" + compId + "\"}");
        }
    }

    public void onSessionClose()
    {
        // Currently does nothing.
    }

    public void stopThread()
    {
        // This only sets the interrupt flag and does not wait; messages still in the queue stay
        // there.
        opThread.interrupt();
    }

    protected void checkThread()
    {
        // A Thread can be started only once, so a worker that has finished makes start throw.
        if (!opThread.isAlive())
        {
            try
            {
                opThread.start();
            }
            catch (IllegalThreadStateException e)
            {
                disaLog.logp(Level.WARNING, getClass().getCanonicalName(), "checkThread",
                        "The thread is dead, restart the thread.");
                // A fresh Thread over the same queue replaces the dead one, and the recursive call
                // starts it; the queued messages are not lost.
                opThread = new Thread(this);
                checkThread();
            }
        }
    }

    protected void putToQueue(JsonObject rawMsg)
    {
        try
        {
            // On an unbounded queue this is interrupted only if the caller's thread is already
            // interrupted; the message is then dropped after logging.
            msgQueue.put(rawMsg);
        }
        catch (InterruptedException ex)
        {
            disaLog.logp(Level.SEVERE, this.getClass().getCanonicalName(), "putToQueue",
                    "Add message to queue failed, the message may not be processed: " + rawMsg.toString());
        }
    }

    protected JsonObject takeFromQueue() throws InterruptedException
    {
        JsonObject message = msgQueue.take();
        // The component id is stored before the body is read, so a message with a bad body still
        // changes compId.
        setCurrentComponentId(message.get(COMPONENT_ID).getAsString());
        String msgType = message.get(MSG_TYPE).getAsString();
        // Example: {"CompID":"c1","MsgType":"Query","Query":{"a":1}} sets compId to "c1" and
        // returns {"a":1}.
        return message.get(msgType).getAsJsonObject();
    }

    protected String getCurrentComponentId()
    {
        return compId;
    }

    protected void setCurrentComponentId(String id)
    {
        this.compId = id;
    }

    protected Map<String, Object> getSessionProperties()
    {
        // Gives subclasses the session's user property map.
        return session.getUserProperties();
    }

}
