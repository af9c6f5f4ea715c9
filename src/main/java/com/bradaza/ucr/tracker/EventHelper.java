/*
 * An SQLite store of tracked events in ucr_events.db. putEvent turns a Bundle into a JSON map of
 * strings, inserts a row tagged with the event and tracker suffixes, then broadcasts within the
 * package. getEvents returns the rows for one suffix pair in insertion order, and removeEvents
 * deletes the given ids in a single transaction.
 */
package com.bradaza.ucr.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps tracked events in SQLite until a transport has sent them, and announces each stored event
 * by a broadcast.
 */
public class EventHelper extends SQLiteOpenHelper {

    private static final String TABLE_EVENTS = "events";
    /**
     * The TypeToken keeps the generic type, so Gson reads params back as Map<String, String> and
     * not as a raw map.
     */
    private static final Type PAYLOAD_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    private final Context context;
    private final Gson gson = new Gson();

    public EventHelper(Context context) {
        super(context, "ucr_events.db", null, 1);
        this.context = context;
    }

    public static String actionEventStored(Context context) {
        return String.format("%s.ucr.action.event", context.getPackageName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, so ordering by id gives insertion
        // order.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT, params TEXT, event_suffix TEXT, tracker_suffix TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void putEvent(String type, Bundle params, String eventSuffix, String trackerSuffix) {
        Map<String, String> payload = new HashMap<>();
        for (String key : params.keySet()) {
            // String.valueOf turns every value into text, so 5 becomes "5", true becomes "true"
            // and a null value becomes "null"; the original types are lost.
            payload.put(key, String.valueOf(params.get(key)));
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        // For screen=main this stores {"screen":"main"}.
        values.put("params", gson.toJson(payload));
        values.put("event_suffix", eventSuffix);
        values.put("tracker_suffix", trackerSuffix);
        getWritableDatabase().insert(TABLE_EVENTS, null, values);
        // The broadcast goes out after the insert, so a receiver that queries finds the row;
        // setPackage keeps it inside the app.
        context.sendBroadcast(new Intent(actionEventStored(context)).setPackage(context.getPackageName()));
    }

    public List<JsonEvent> getEvents(String trackerSuffix, String eventSuffix) {
        List<JsonEvent> events = new ArrayList<>();
        // Only id, type and params are read; the suffixes serve as filters, and "id" sets the
        // order.
        Cursor cursor = getReadableDatabase().query(TABLE_EVENTS, new String[]{"id", "type", "params"},
                "tracker_suffix = ? AND event_suffix = ?", new String[]{trackerSuffix, eventSuffix},
                null, null, "id");
        try {
            while (cursor.moveToNext()) {
                Map<String, String> payload = gson.fromJson(cursor.getString(2), PAYLOAD_TYPE);
                // The id is read as text, which is the form removeEvents binds in its where
                // clause.
                events.add(new JsonEvent(cursor.getString(0), cursor.getString(1), payload));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public void removeEvents(List<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes commit together; if one throws, setTransactionSuccessful is skipped and
        // endTransaction rolls them all back.
        db.beginTransaction();
        try {
            for (String id : ids) {
                db.delete(TABLE_EVENTS, "id = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
