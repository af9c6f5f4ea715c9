package com.bradaza.ucr.tracker;

import java.util.Map;

/**
 * One stored event as it is sent: {"event": type, "payload": params}. The store id is not sent.
 */
public class JsonEvent {

    /**
     * transient keeps Gson from writing the store id into the sent JSON.
     */
    public transient String id;
    public String event;
    public Map<String, String> payload;

    public JsonEvent(String id, String event, Map<String, String> payload) {
        this.id = id;
        this.event = event;
        this.payload = payload;
    }
}
