/*
 * Stand-in for the online game's server SDK and the server behind it, which can't be had: the
 * SDK's members that the app calls, and a plain game server that answers each request from the
 * JSON reply file <key>.json in the folder named by the system property gameserver.replies.dir
 * (key: the request's eventKey, else its type such as AuthenticationRequest; <key>.<userId>.json
 * first for a request about one user). With no file it answers an error object. Replies and
 * pushes arrive on the main thread after the call returns.
 */
package com.evtabex.sdk;

import android.os.Handler;
import android.os.Looper;

import com.evtabex.sdk.api.GSData;
import com.evtabex.sdk.api.GSRequest;
import com.evtabex.sdk.api.autogen.GSMessageHandler;
import com.evtabex.sdk.api.autogen.GSRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.messaging.PushMessageTask;

/** The client: its request builder, its message handler, what it sent. */
public class GS {

    public final GSRequestBuilder requestBuilder = new GSRequestBuilder(this);
    public final GSMessageHandler messageHandler = new GSMessageHandler();
    public final List<Map<String, Object>> sent = new ArrayList<>();
    public boolean stopped;

    /** Ends the session. */
    public void stop() {
        stopped = true;
    }

    public void send(GSRequest request, GSEventConsumer consumer) {
        sent.add(new LinkedHashMap<>(request.data));
        Object eventKey = request.data.get("eventKey");
        String key = eventKey != null ? eventKey.toString() : request.data.get("@class").toString().substring(1);
        // a request about one user is answered from <key>.<userId>.json when the folder has it
        Object userId = request.data.get("userId");
        Map<String, Object> reply = userId != null ? read(key + "." + userId) : null;
        if (reply == null) {
            reply = read(key);
        }
        if (reply == null) {
            reply = new LinkedHashMap<>();
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("DETAILS", "NO_REPLY_FILE");
            error.put("key", key);
            reply.put("error", error);
        }
        final GSData response = request.response(reply);
        new Handler(Looper.getMainLooper()).post(() -> consumer.onEvent(response));
    }

    /** Delivers the message file <name>.json of the replies folder, as the server pushes it. */
    public void push(String name) {
        Map<String, Object> message = read(name);
        new Handler(Looper.getMainLooper()).post(new PushMessageTask(this, message));
    }

    private static Map<String, Object> read(String key) {
        String dir = System.getProperty("gameserver.replies.dir", "");
        if (dir.isEmpty() || !key.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        try {
            File file = new File(dir, key + ".json");
            return toMap(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.opt(key)));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
