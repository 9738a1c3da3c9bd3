/*
 * Drives a recording subclass of the operator base directly, with no container, by calling
 * onMessage or putToQueue and then reading what processMessage recorded. Each test checks one
 * behaviour: order and CompID of processed bodies, skipping of an envelope without MsgType or
 * body, a false return from sends with no session or no file, and a fresh worker after stopThread.
 */
package com.garbeno.wsserver.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the operator base, through a subclass of {@link CSSWSSingletonOperator}.
 */
public class OperatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records each body it processes, after the CompID current at that time, and its worker thread.
     */
    private static class RecordingOperator extends CSSWSSingletonOperator
    {
        private final BlockingQueue<String> processed = new LinkedBlockingQueue<String>();
        /**
         * volatile so the test thread sees the thread that the worker stored.
         */
        private volatile Thread worker;

        @Override
        public String getType()
        {
            return "Recording";
        }

        @Override
        public String getVersion()
        {
            return "1.0";
        }

        @Override
        protected void processMessage(JsonObject msg)
        {
            // Stored on each call so the restart test can join whichever thread ran the latest
            // body.
            worker = Thread.currentThread();
            // The CompID is read while processing, so for envelope("c1", "Foo", "{\"n\":1}") the
            // record is "c1 {\"n\":1}".
            processed.add(getCurrentComponentId() + " " + msg);
        }

        private String next() throws InterruptedException
        {
            // Returns null if nothing is recorded within five seconds.
            return processed.poll(5, TimeUnit.SECONDS);
        }
    }

    private static JsonObject envelope(String compId, String msgType, String body)
    {
        // For example, envelope("c1", "Foo", "{}") gives {"CompID":"c1","MsgType":"Foo","Foo":{}};
        // the body text is inserted unparsed, so it must itself be valid JSON.
        return JsonParser.parseString("{\"CompID\":\"" + compId + "\",\"MsgType\":\"" + msgType + "\",\""
                + msgType + "\":" + body + "}").getAsJsonObject();
    }

    @Test
    public void messagesAreProcessedInOrderWithTheirComponentIds() throws Exception
    {
        RecordingOperator op = new RecordingOperator();
        op.onMessage(envelope("c1", "Foo", "{\"n\":1}"));
        op.onMessage(envelope("c2", "Bar", "{\"n\":2}"));
        op.onMessage(envelope("c3", "Baz", "{\"n\":3}"));
        assertEquals("c1 {\"n\":1}", op.next());
        assertEquals("c2 {\"n\":2}", op.next());
        assertEquals("c3 {\"n\":3}", op.next());
    }

    @Test
    public void malformedMessageIsDroppedAndTheNextOneProcessed() throws Exception
    {
        RecordingOperator op = new RecordingOperator();
        // This envelope has a CompID but no MsgType or body; the test expects it yields no record,
        // so the first record seen is the c2 one.
        op.putToQueue(JsonParser.parseString("{\"CompID\":\"c1\"}").getAsJsonObject());
        op.onMessage(envelope("c2", "Foo", "{}"));
        assertEquals("c2 {}", op.next());
    }

    @Test
    public void sendingWithoutSessionOrFileReturnsFalse()
    {
        RecordingOperator op = new RecordingOperator();
        assertFalse(op.sendMessage(new JsonObject()));
        // The file is named inside a fresh temporary folder, so it does not exist.
        assertFalse(op.sendFile(new File(tmp.getRoot(), "missing.txt").getPath()));
    }

    @Test
    public void stoppedWorkerIsRestartedByTheNextMessage() throws Exception
    {
        RecordingOperator op = new RecordingOperator();
        op.onMessage(envelope("c1", "Foo", "{}"));
        assertNotNull(op.next());
        op.stopThread();
        // Waits up to five seconds for the stopped worker to end, so the next message is handled
        // by a worker that starts after the old one has stopped.
        op.worker.join(5000);
        assertFalse(op.worker.isAlive());
        op.onMessage(envelope("c2", "Foo", "{}"));
        assertEquals("c2 {}", op.next());
    }
}
