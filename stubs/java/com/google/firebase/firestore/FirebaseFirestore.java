// Stand-in for Firebase Firestore's FirebaseFirestore: an in-memory document store, for running
// the app without Google's service.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The whole database, kept in memory by the process: every document is a gson JsonObject filed
 * under its full path, e.g. "Feed/abc" or "Feed/abc/Comments/xyz".
 *
 * Objects are turned into documents by gson, so a document holds the object's non-static,
 * non-transient fields under their field names, nulls included (as Firestore stores a null
 * field, which an orderBy on it still lists). Queries and update() name bean
 * properties ("faceShape", "relevanceScore", ...): this works because the app's models name each
 * field as its property. Dates are stored as milliseconds, so they come back exactly.
 *
 * One instance lives per Application (a new process or a new Robolectric test starts empty).
 */
public class FirebaseFirestore {
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseFirestore sInstance;

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date date) throws IOException {
                    out.value(date.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .serializeNulls()
            .create();

    private final Application mApplication;
    private final TreeMap<String, JsonObject> mDocuments = new TreeMap<>();
    private final List<Runnable> mWriteListeners = new CopyOnWriteArrayList<>();

    private FirebaseFirestore(Application application) {
        mApplication = application;
    }

    /**
     * The store of the current Application. A new Application (a new process, or a new test in
     * the same class loader) gets a new, empty store.
     */
    public static synchronized FirebaseFirestore getInstance() {
        Application application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseFirestore(application);
        }
        return sInstance;
    }

    /**
     * The collection at a slash-separated path with an odd number of segments, e.g. "Users" or
     * "Feed/abc/Comments".
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, trimSlashes(path));
    }

    /**
     * Registers a listener run after every write (set, update, delete, add) on the writer's
     * thread. The FirebaseUI adapter uses it to run its query again.
     */
    public void addWriteListener(Runnable listener) {
        mWriteListeners.add(listener);
    }

    public void removeWriteListener(Runnable listener) {
        mWriteListeners.remove(listener);
    }

    static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "").replaceAll("/{2,}", "/");
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** A copy of the document at path, or null when there is none. */
    synchronized JsonObject read(String path) {
        JsonObject document = mDocuments.get(path);
        return document == null ? null : document.deepCopy();
    }

    /** Copies of the documents directly in the collection at path, by id. */
    synchronized Map<String, JsonObject> readCollection(String path) {
        Map<String, JsonObject> documents = new TreeMap<>();
        String prefix = path + "/";
        // '0' follows '/', so this range holds every path under the collection.
        for (Map.Entry<String, JsonObject> entry
                : mDocuments.subMap(prefix, path + "0").entrySet()) {
            String id = entry.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) {
                documents.put(id, entry.getValue().deepCopy());
            }
        }
        return documents;
    }

    /**
     * Writes the document at path: replaces it, or with merge writes only the fields given
     * (nested objects merged field by field). With mustExist the write fails when there is no
     * document. A null document deletes.
     */
    void write(String path, JsonObject fields, boolean merge, boolean mustExist) {
        synchronized (this) {
            JsonObject current = mDocuments.get(path);
            if (mustExist && current == null) {
                throw new IllegalStateException("NOT_FOUND: No document to update: " + path);
            }
            if (fields == null) {
                mDocuments.remove(path);
            } else if (merge && current != null) {
                mergeInto(current, fields.deepCopy());
            } else {
                mDocuments.put(path, fields.deepCopy());
            }
        }
        for (Runnable listener : mWriteListeners) {
            listener.run();
        }
    }

    private static void mergeInto(JsonObject target, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonElement old = target.get(field.getKey());
            if (old != null && old.isJsonObject() && field.getValue().isJsonObject()) {
                mergeInto(old.getAsJsonObject(), field.getValue().getAsJsonObject());
            } else {
                target.add(field.getKey(), field.getValue());
            }
        }
    }

    /** The object's fields as a document. */
    static JsonObject toDocument(Object object) {
        JsonElement tree = GSON.toJsonTree(object);
        if (!tree.isJsonObject()) {
            throw new IllegalArgumentException("Not an object with fields: " + object);
        }
        return tree.getAsJsonObject();
    }
}
