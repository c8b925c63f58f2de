/*
 * Inserts one entity per call: the subclass binds it to a statement from SharedStatement, which
 * then runs as an insert.
 */
package app.db;

import androidx.room.RoomDatabase;

import sqlite.SqlStatement;

public abstract class EntityInsertionAdapter extends SharedStatement {
    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, Object obj);

    public final void insert(Object obj) {
        SqlStatement acquire = createStatement();
        try {
            bind(acquire, obj);
            acquire.executeInsert();
        } finally {
            // Because this is in finally, the statement is handed back even when bind or
            // executeInsert throws.
            releaseStatement(acquire);
        }
    }
}
