// Stand-in for ActiveAndroid's From: collects WHERE / ORDER BY for one table and runs a
// single-row SELECT with the WHERE values passed as selection arguments.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final List<Object> whereArgs = new ArrayList<>();
    private String where;
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Adds a WHERE clause with "?" placeholders; further calls are joined with AND. */
    public From where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        for (Object arg : args) {
            whereArgs.add(arg);
        }
        return this;
    }

    /** Sets the ORDER BY clause, e.g. "id DESC". */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Returns the first matching row as a new model, or null when nothing matches. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        SQLiteDatabase db = TableInfo.openDatabase(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.tableName(type));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        sql.append(" LIMIT 1");
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs())) {
            return cursor.moveToFirst() ? (T) TableInfo.fromCursor(type, cursor) : null;
        }
    }

    private String[] selectionArgs() {
        String[] args = new String[whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = whereArgs.get(i);
            if (arg == null) {
                throw new IllegalArgumentException("Selection argument " + (i + 1) + " is null");
            }
            args[i] = arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0") : arg.toString();
        }
        return args;
    }
}
