/*
 * Part of the stand-in for io.vokal.soong (the ORM under LanravoDBHelper): soong is not served by
 * the Maven registry, so this package is a small working replacement on android.database.sqlite.
 */
package io.vokal.soong;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.UnsafeAllocator;

import io.vokal.soong.annotation.Unique;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How one registered model class maps to its table. Each non-static, non-transient field is a
 * column named like the field: strings and booleans ('true'/'false') as TEXT, whole numbers and
 * dates as INTEGER, fractions as REAL, anything else (arrays, lists, nested objects) as JSON text.
 * A List field of another registered model is not a column: its items are rows of that model's
 * table, linked to the owner by the column "&lt;owner&gt;RemoteId" (e.g. a Match's players are
 * Player rows whose matchRemoteId is the match's id). The owner's id is its @Unique field.
 */
final class Table {

    private static final Gson GSON = new Gson();

    final String name;
    final Class<?> type;
    final Field remoteId;
    final List<Field> columns = new ArrayList<>();
    final Map<Field, Class<?>> children = new LinkedHashMap<>();
    final Set<String> linkColumns = new LinkedHashSet<>();

    Table(Class<?> type, Collection<Class<?>> registered) {
        this.type = type;
        name = type.getSimpleName();
        remoteId = findRemoteId(type);
        for (Class<?> c = type; c != Model.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> child = listItemType(field);
                if (child != null && registered.contains(child) && remoteId != null) {
                    children.put(field, child);
                } else {
                    columns.add(field);
                }
            }
        }
    }

    static String linkColumn(Class<?> owner) {
        String simpleName = owner.getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1) + "RemoteId";
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        Set<String> names = new LinkedHashSet<>();
        for (Field field : columns) {
            names.add(field.getName());
            sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
            if (field.isAnnotationPresent(Unique.class)) {
                sql.append(" UNIQUE");
            }
        }
        for (String link : linkColumns) {
            if (!names.contains(link)) {
                sql.append(", \"").append(link).append("\" TEXT");
            }
        }
        Unique unique = type.getAnnotation(Unique.class);
        if (unique != null && unique.columns().length > 0) {
            sql.append(", UNIQUE (\"").append(TextUtils.join("\", \"", unique.columns())).append("\")");
        }
        return sql.append(")").toString();
    }

    /**
     * Inserts the model, replacing a stored row with the same unique values, then its child rows
     * (the stored children of the same owner are replaced).
     */
    void save(SQLiteDatabase db, Object model, String linkColumn, String linkValue) {
        ContentValues values = new ContentValues();
        for (Field field : columns) {
            put(values, field, get(field, model));
        }
        if (linkColumn != null) {
            values.put(linkColumn, linkValue);
        }
        db.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        String id = remoteIdOf(model);
        if (id == null) {
            return;
        }
        for (Map.Entry<Field, Class<?>> child : children.entrySet()) {
            Table childTable = ModelHelper.table(child.getValue());
            String link = linkColumn(type);
            childTable.delete(db, link + " = ?", new String[] {id});
            List<?> items = (List<?>) get(child.getKey(), model);
            if (items != null) {
                for (Object item : items) {
                    childTable.save(db, item, link, id);
                }
            }
        }
    }

    Object read(SQLiteDatabase db, Cursor cursor) {
        Object model = newInstance();
        for (Field field : columns) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                continue;
            }
            set(field, model, cursor.isNull(index) ? null : value(cursor, index, field));
        }
        String id = remoteIdOf(model);
        if (id != null) {
            for (Map.Entry<Field, Class<?>> child : children.entrySet()) {
                Query<Object> items = new Query<>(db, ModelHelper.table(child.getValue()));
                set(child.getKey(), model, items.where(linkColumn(type) + " = ?", id).list());
            }
        }
        return model;
    }

    /**
     * Deletes the matching rows and the child rows linked to them.
     */
    void delete(SQLiteDatabase db, String where, String[] args) {
        if (!children.isEmpty()) {
            Cursor cursor = db.query(name, new String[] {remoteId.getName()}, where, args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    if (cursor.isNull(0)) {
                        continue;
                    }
                    for (Class<?> child : children.values()) {
                        ModelHelper.table(child).delete(db, linkColumn(type) + " = ?", new String[] {cursor.getString(0)});
                    }
                }
            } finally {
                cursor.close();
            }
        }
        db.delete(name, where, args);
    }

    private String remoteIdOf(Object model) {
        Object id = remoteId == null ? null : get(remoteId, model);
        return id == null ? null : id.toString();
    }

    private Object newInstance() {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            // Models built from parcels or bridge maps have no no-argument constructor.
            try {
                return UnsafeAllocator.create().newInstance(type);
            } catch (Exception e2) {
                throw new RuntimeException("Cannot create " + type.getName(), e2);
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    private static Field findRemoteId(Class<?> type) {
        Unique unique = type.getAnnotation(Unique.class);
        String named = unique != null && unique.columns().length > 0 ? unique.columns()[0] : null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (named != null ? field.getName().equals(named) : field.isAnnotationPresent(Unique.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Class<?> listItemType(Field field) {
        Type type = field.getGenericType();
        if (List.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            return item instanceof Class ? (Class<?>) item : null;
        }
        return null;
    }

    private static boolean isWholeNumber(Class<?> t) {
        return t == int.class || t == long.class || t == short.class || t == byte.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class;
    }

    private static boolean isFraction(Class<?> t) {
        return t == float.class || t == double.class || t == Float.class || t == Double.class;
    }

    private static String sqlType(Class<?> t) {
        if (isWholeNumber(t) || t == Date.class) {
            return "INTEGER";
        }
        return isFraction(t) ? "REAL" : "TEXT";
    }

    private static void put(ContentValues values, Field field, Object value) {
        String column = field.getName();
        Class<?> t = field.getType();
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, value.toString());
        } else if (isWholeNumber(t)) {
            values.put(column, ((Number) value).longValue());
        } else if (isFraction(t)) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else {
            values.put(column, GSON.toJson(value, field.getGenericType()));
        }
    }

    private static Object value(Cursor cursor, int index, Field field) {
        Class<?> t = field.getType();
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return "true".equalsIgnoreCase(cursor.getString(index));
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return GSON.fromJson(cursor.getString(index), field.getGenericType());
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
