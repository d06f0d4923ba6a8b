// Stand-in for ActiveAndroid's table metadata: maps a Model class to its table and columns by
// reflection over @Table and @Column, and converts between model fields and SQLite rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {

    /** Primary key column of every table; SQLite also matches it as "id". */
    public static final String ID_COLUMN = "Id";

    private TableInfo() {
    }

    /** Returns the table name from the class's @Table annotation. */
    public static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        return table.name();
    }

    /** Builds a new model from the cursor's current row: no-arg constructor, then fields and id. */
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN)));
            for (Field field : columnFields(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0) {
                    continue;
                }
                field.set(model, field.getType() == String.class ? cursor.getString(index) : cursor.getInt(index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(type))
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            sql.append(", ").append(field.getAnnotation(Column.class).name())
                    .append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    static ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read fields of " + model.getClass().getName(), e);
        }
        return values;
    }

    /** The @Column fields of the class and its superclasses below Model, made accessible. */
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** Columns are text or whole numbers, as the app's models have. */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }
}
