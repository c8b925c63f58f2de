/*
 * Holds a SQL string and its positional arguments so they can be replayed onto any SqlProgram
 * through bindTo, and recycles instances through a shared pool keyed by capacity. acquire takes
 * the smallest pooled instance whose capacity is at least the argument count, or builds a new one,
 * and release puts it back and trims the pool. The bind methods record a type code and a value per
 * 1-based index, and bindTo replays indexes 1 through bindArgCount in order.
 */
package app.db;

import sqlite.SqlProgram;
import sqlite.SqlQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RoomSQLiteQuery implements SqlQuery, SqlProgram {
    /**
     * Maps capacity to an idle instance, and every access in this class happens under a lock on
     * the map itself. Two idle instances of the same capacity share one key, so put keeps only the
     * last one released.
     */
    static final TreeMap sQueryPool = new TreeMap();
    private volatile String query;
    int bindArgCount;
    final int capacity;
    final double[] doubleBindings;
    final long[] longBindings;
    final String[] stringBindings;
    final byte[][] blobBindings;
    private final int[] bindingTypes;

    private RoomSQLiteQuery(int capacity) {
        this.capacity = capacity;
        // Arrays get capacity + 1 slots because bind indexes start at 1, so slot 0 is never
        // written.
        this.bindingTypes = new int[(capacity + 1)];
        this.longBindings = new long[(capacity + 1)];
        this.doubleBindings = new double[(capacity + 1)];
        this.stringBindings = new String[(capacity + 1)];
        this.blobBindings = new byte[(capacity + 1)][];
    }

    public static RoomSQLiteQuery acquire(String query, int argCount) {
        synchronized (sQueryPool) {
            // ceilingEntry picks the smallest capacity not below argCount: with pooled capacities
            // 2 and 8, a request for 3 gets the instance of capacity 8.
            Map.Entry entry = sQueryPool.ceilingEntry(Integer.valueOf(argCount));
            if (entry != null) {
                // The entry is removed before the instance is returned, so two callers never
                // receive the same pooled instance.
                sQueryPool.remove(entry.getKey());
                RoomSQLiteQuery sqLiteQuery = (RoomSQLiteQuery) entry.getValue();
                sqLiteQuery.init(query, argCount);
                return sqLiteQuery;
            }
        }
        // No pooled instance is big enough, so one is built with exactly argCount capacity; it
        // joins the pool only when released.
        RoomSQLiteQuery sqLiteQuery = new RoomSQLiteQuery(argCount);
        sqLiteQuery.init(query, argCount);
        return sqLiteQuery;
    }

    // Once the pool holds more than 15 entries, drops the largest ones until 10 remain.
    private static void trimToSize() {
        if (sQueryPool.size() > 15) {
            // With 16 entries, toBeRemoved is 6, and the descending key set hands over the largest
            // capacities first.
            int toBeRemoved = sQueryPool.size() - 10;
            Iterator iterator = sQueryPool.descendingKeySet().iterator();
            while (true) {
                // The count is tested before it is decremented, so the loop removes exactly
                // toBeRemoved keys and then returns.
                int toBeRemoved2 = toBeRemoved - 1;
                if (toBeRemoved <= 0) {
                    return;
                }
                iterator.next();
                iterator.remove();
                toBeRemoved = toBeRemoved2;
            }
        }
    }

    /**
     * Resets only the SQL and the argument count; type codes and values keep what was last
     * written, so every index up to argCount must be bound again before bindTo.
     */
    void init(String query, int argCount) {
        this.query = query;
        this.bindArgCount = argCount;
    }

    public void release() {
        synchronized (sQueryPool) {
            // Once put back, the instance can be handed out by the next acquire, so the caller
            // must not use it afterwards.
            sQueryPool.put(this.capacity, this);
            trimToSize();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void bindTo(SqlProgram statement) {
        for (int index = 1; index <= this.bindArgCount; index++) {
            // Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob; a slot that was never
            // bound still holds 0 and is skipped.
            switch (this.bindingTypes[index]) {
                case 1:
                    statement.bindNull(index);
                    break;
                case 2:
                    statement.bindLong(index, this.longBindings[index]);
                    break;
                case 3:
                    statement.bindDouble(index, this.doubleBindings[index]);
                    break;
                case 4:
                    statement.bindString(index, this.stringBindings[index]);
                    break;
                case 5:
                    statement.bindBlob(index, this.blobBindings[index]);
                    break;
            }
        }
    }

    @Override
    public void bindString(int index, String value) {
        this.bindingTypes[index] = 4;
        this.stringBindings[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.bindingTypes[index] = 1;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.bindingTypes[index] = 3;
        this.doubleBindings[index] = value;
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public void bindLong(int index, long value) {
        this.bindingTypes[index] = 2;
        this.longBindings[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.bindingTypes[index] = 5;
        this.blobBindings[index] = value;
    }
}
