/*
 * Stand-in for the database helper of io.vokal.soong (the ORM under LanravoDBHelper): soong is not
 * served by the Maven registry, so this package is a small working replacement on
 * android.database.sqlite that really stores, queries and deletes the registered models.
 */
package io.vokal.soong;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An SQLite database holding one table per registered model class (see Table for the mapping).
 * The tables are made when the database is opened.
 */
public abstract class ModelHelper extends SQLiteOpenHelper {

    private static final Set<Class<?>> sRegistered = new LinkedHashSet<>();
    private static Map<Class<?>, Table> sTables;

    protected ModelHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Registers the model classes to store; call it before the database is first opened.
     */
    public static synchronized void register(Class<?>... types) {
        sRegistered.addAll(Arrays.asList(types));
        sTables = null;
    }

    static synchronized Table table(Class<?> type) {
        if (sTables == null) {
            Map<Class<?>, Table> tables = new LinkedHashMap<>();
            for (Class<?> registered : sRegistered) {
                tables.put(registered, new Table(registered, sRegistered));
            }
            for (Table owner : tables.values()) {
                for (Class<?> child : owner.children.values()) {
                    tables.get(child).linkColumns.add(Table.linkColumn(owner.type));
                }
            }
            sTables = tables;
        }
        Table table = sTables.get(type);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " is not registered");
        }
        return table;
    }

    private static synchronized Iterable<Class<?>> registered() {
        return new LinkedHashSet<>(sRegistered);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are made in onOpen, which also runs after onCreate.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        for (Class<?> type : registered()) {
            db.execSQL(table(type).createSql());
        }
    }

    public <T> Query<T> query(Class<T> type) {
        return new Query<>(getWritableDatabase(), table(type));
    }

    /**
     * Stores the model and the registered models in its lists, replacing stored rows with the
     * same unique values.
     */
    public void save(Object model) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            table(model.getClass()).save(db, model, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows of the model's table that match (values as parameters) and their linked
     * child rows.
     */
    public void delete(Class<?> type, String where, String... args) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            table(type).delete(db, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties every registered table; the tables stay.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        for (Class<?> type : registered()) {
            db.delete(table(type).name, null, null);
        }
    }
}
