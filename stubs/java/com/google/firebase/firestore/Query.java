// Stand-in for Firebase Firestore's Query: filters and orders the documents of the in-memory
// store, for running the app without Google's service.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A query over one collection. Each call returns a new query with one more clause. Like
 * Firestore: a document lacking a filtered or ordered field is left out; values of different
 * kinds never match a filter and order null, boolean, number, string; numbers compare by value;
 * documents equal on every ordered field come in id order, in the direction of the last orderBy.
 */
public class Query {
    /** The order of an orderBy clause. */
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore mFirestore;
    final String mPath;
    private final List<Clause> mFilters;
    private final List<Clause> mOrders;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Clause>(), new ArrayList<Clause>());
    }

    private Query(FirebaseFirestore firestore, String path, List<Clause> filters,
                  List<Clause> orders) {
        mFirestore = firestore;
        mPath = path;
        mFilters = filters;
        mOrders = orders;
    }

    public FirebaseFirestore getFirestore() {
        return mFirestore;
    }

    /** Documents whose field equals value. */
    public Query whereEqualTo(String field, Object value) {
        return withFilter(field, value, true);
    }

    /** Documents whose field is of value's kind and not below it. */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return withFilter(field, value, false);
    }

    public Query orderBy(String field, Direction direction) {
        List<Clause> orders = new ArrayList<>(mOrders);
        orders.add(new Clause(field, null, false, direction));
        return new Query(mFirestore, mPath, mFilters, orders);
    }

    private Query withFilter(String field, Object value, boolean equal) {
        List<Clause> filters = new ArrayList<>(mFilters);
        filters.add(new Clause(field, FirebaseFirestore.GSON.toJsonTree(value), equal, null));
        return new Query(mFirestore, mPath, filters, mOrders);
    }

    /** Runs the query on the store as it is now. */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : mFirestore.readCollection(mPath).entrySet()) {
            if (matches(entry.getValue())) {
                results.add(new DocumentSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        Collections.sort(results, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                Direction last = Direction.ASCENDING;
                for (Clause order : mOrders) {
                    last = order.direction;
                    int result = compareValues(a.mData.get(order.field), b.mData.get(order.field));
                    if (result != 0) {
                        return last == Direction.DESCENDING ? -result : result;
                    }
                }
                int result = a.getId().compareTo(b.getId());
                return last == Direction.DESCENDING ? -result : result;
            }
        });
        return Tasks.forResult(new QuerySnapshot(results));
    }

    private boolean matches(JsonObject document) {
        for (Clause filter : mFilters) {
            JsonElement value = document.get(filter.field);
            if (value == null || rank(value) != rank(filter.value)) {
                return false;
            }
            int result = compareValues(value, filter.value);
            if (filter.equal ? result != 0 : result < 0) {
                return false;
            }
        }
        for (Clause order : mOrders) {
            if (!document.has(order.field)) {
                return false;
            }
        }
        return true;
    }

    /** Firestore's order of kinds: null, boolean, number, string, then lists and maps. */
    private static int rank(JsonElement value) {
        if (value.isJsonNull()) {
            return 0;
        } else if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            return primitive.isBoolean() ? 1 : primitive.isNumber() ? 2 : 3;
        }
        return value.isJsonArray() ? 4 : 5;
    }

    private static int compareValues(JsonElement a, JsonElement b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2:
                Number x = a.getAsNumber();
                Number y = b.getAsNumber();
                if (isWhole(x) && isWhole(y)) {
                    return Long.compare(x.longValue(), y.longValue());
                }
                return Double.compare(x.doubleValue(), y.doubleValue());
            case 3:
                return a.getAsString().compareTo(b.getAsString());
            case 4:
                Iterator<JsonElement> left = a.getAsJsonArray().iterator();
                Iterator<JsonElement> right = b.getAsJsonArray().iterator();
                while (left.hasNext() && right.hasNext()) {
                    int result = compareValues(left.next(), right.next());
                    if (result != 0) {
                        return result;
                    }
                }
                return Boolean.compare(left.hasNext(), right.hasNext());
            default:
                return a.toString().compareTo(b.toString());
        }
    }

    private static boolean isWhole(Number number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte;
    }

    /** A filter (field, value, equal or not below) or an order (field, direction). */
    private static class Clause {
        final String field;
        final JsonElement value;
        final boolean equal;
        final Direction direction;

        Clause(String field, JsonElement value, boolean equal, Direction direction) {
            this.field = field;
            this.value = value;
            this.equal = equal;
            this.direction = direction;
        }
    }
}
