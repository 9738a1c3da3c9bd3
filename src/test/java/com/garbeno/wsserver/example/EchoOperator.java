package com.garbeno.wsserver.example;

import com.garbeno.wsserver.operator.CSSWSSingletonOperator;
import com.google.gson.JsonObject;

/**
 * Example operator: answers each message body with itself, or, where the body holds a "File" path, with
 * that file and the body.
 */
public class EchoOperator extends CSSWSSingletonOperator
{
    @Override
    public String getType()
    {
        return "Echo";
    }

    @Override
    public String getVersion()
    {
        return "1.0";
    }

    @Override
    protected void processMessage(JsonObject msg)
    {
        if (msg.has("File"))
        {
            sendFile(msg.get("File").getAsString(), msg);
        }
        else
        {
            sendMessage(msg);
        }
    }
}
