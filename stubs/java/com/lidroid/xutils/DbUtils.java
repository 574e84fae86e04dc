/*
 * Maps entity classes to SQLite tables by reflection and keeps one DbUtils per database name. Each
 * table is created with CREATE TABLE IF NOT EXISTS the first time a call touches its class. It
 * stores fewer field types than xUtils and differs from it on the points noted below.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xUtils 2's DbUtils: stores annotated entity classes in an SQLite database. A
 * class's table is created on first use from its @Table/@Column/@Transient annotations; the field
 * whose column is "_id" or "id" is the INTEGER PRIMARY KEY AUTOINCREMENT. Values are always bound
 * as parameters.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    /** One instance a database name, as the DAOs keep the one they were built with. */
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private SQLiteDatabase database;
    private final Map<Class<?>, Mapping> mappings = new HashMap<Class<?>, Mapping>();

    /** Opens (again, for a new application context) the named database. */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
                                 DbUpgradeListener listener) {
        DbUtils db = INSTANCES.get(dbName);
        if (db == null) {
            db = new DbUtils();
            INSTANCES.put(dbName, db);
        }
        synchronized (db) {
            db.database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            db.mappings.clear();
        }
        int oldVersion = db.database.getVersion();
        // When the version changes and no listener is given, nothing is dropped here, whereas
        // xUtils drops the database's tables in that case. With a listener, both call onUpgrade,
        // and neither calls it on a new database (version 0).
        if (oldVersion != dbVersion) {
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(db, oldVersion, dbVersion);
            }
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // The table is created here if it is missing, so a class that was never saved gives an
        // empty list. xUtils returns null from findAll when the table does not exist.
        Mapping m = mapping(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM \"" + m.table + "\"" + selector.getClauses(),
                    args(selector.getArgs()));
            while (cursor.moveToNext()) {
                result.add((T) m.read(cursor));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> all = findAll(selector.limit(1));
        return all.isEmpty() ? null : all.get(0);
    }

    public long count(Selector selector) throws DbException {
        Mapping m = mapping(selector.getEntityType());
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + m.table + "\"" + selector.getClauses(),
                    args(selector.getArgs()));
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Inserts the entity and writes the new key into its id field. */
    public void save(Object entity) throws DbException {
        Mapping m = mapping(entity.getClass());
        try {
            ContentValues values = m.values(entity, false);
            long id = database.insertOrThrow("\"" + m.table + "\"", null, values);
            // The new key is written back into the entity. xUtils does that only in saveBindingId;
            // its plain save leaves the id field as it was.
            m.setId(entity, id);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Inserts an entity whose id is 0 or null, else writes it over the row with its id. */
    public void saveOrUpdate(Object entity) throws DbException {
        Mapping m = mapping(entity.getClass());
        if (m.isNew(entity)) {
            save(entity);
            return;
        }
        try {
            database.insertWithOnConflict("\"" + m.table + "\"", null, m.values(entity, true),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        Mapping m = mapping(entity.getClass());
        try {
            database.update("\"" + m.table + "\"", m.values(entity, false), "\"" + m.idColumn + "\" = ?",
                    new String[]{arg(m.getId(entity))});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteById(Class<?> entityType, Object id) throws DbException {
        Mapping m = mapping(entityType);
        try {
            database.delete("\"" + m.table + "\"", "\"" + m.idColumn + "\" = ?", new String[]{arg(id)});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        deleteById(entity.getClass(), mapping(entity.getClass()).getId(entity));
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        Mapping m = mapping(entityType);
        try {
            database.delete("\"" + m.table + "\"", null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                delete(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private synchronized Mapping mapping(Class<?> entityType) throws DbException {
        Mapping m = mappings.get(entityType);
        if (m == null) {
            m = new Mapping(entityType);
            try {
                database.execSQL(m.createSql());
            } catch (SQLException e) {
                throw new DbException(e);
            }
            mappings.put(entityType, m);
        }
        return m;
    }

    private static String[] args(List<Object> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arg(values.get(i));
        }
        return args;
    }

    private static String arg(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    /** How one entity class maps to its table. */
    private static class Mapping {
        final Class<?> type;
        final String table;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> columns = new ArrayList<String>();
        Field idField;
        String idColumn;

        Mapping(Class<?> type) throws DbException {
            this.type = type;
            Table t = type.getAnnotation(Table.class);
            table = t != null ? t.name() : type.getName().replace('.', '_');
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
                            || f.isAnnotationPresent(Transient.class) || sqlType(f.getType()) == null) {
                        continue;
                    }
                    Column col = f.getAnnotation(Column.class);
                    String name = col != null ? col.column() : f.getName();
                    f.setAccessible(true);
                    if (idField == null && ("_id".equals(name) || "id".equals(name))) {
                        idField = f;
                        idColumn = name;
                    } else {
                        fields.add(f);
                        columns.add(name);
                    }
                }
            }
            if (idField == null) {
                throw new DbException("no id field in " + type.getName());
            }
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                    .append("\" (\"").append(idColumn).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (int i = 0; i < fields.size(); i++) {
                sql.append(", \"").append(columns.get(i)).append("\" ").append(sqlType(fields.get(i).getType()));
            }
            return sql.append(')').toString();
        }

        ContentValues values(Object entity, boolean withId) throws DbException {
            ContentValues values = new ContentValues();
            if (withId) {
                put(values, idColumn, getId(entity));
            }
            for (int i = 0; i < fields.size(); i++) {
                put(values, columns.get(i), get(fields.get(i), entity));
            }
            return values;
        }

        Object read(Cursor cursor) throws DbException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object entity = constructor.newInstance();
                set(idField, entity, cursor, cursor.getColumnIndex(idColumn));
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), entity, cursor, cursor.getColumnIndex(columns.get(i)));
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }

        Object getId(Object entity) throws DbException {
            return get(idField, entity);
        }

        boolean isNew(Object entity) throws DbException {
            Object id = getId(entity);
            return id == null || ((Number) id).longValue() == 0;
        }

        void setId(Object entity, long id) throws DbException {
            try {
                Class<?> t = idField.getType();
                idField.set(entity, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        private static Object get(Field field, Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        private static void put(ContentValues values, String column, Object value) {
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(column, ((Date) value).getTime());
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }

        private static void set(Field field, Object entity, Cursor cursor, int index)
                throws IllegalAccessException {
            Class<?> t = field.getType();
            if (index < 0 || cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
            } else if (t == String.class) {
                field.set(entity, cursor.getString(index));
            } else if (t == int.class || t == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(entity, cursor.getInt(index) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(entity, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(entity, cursor.getFloat(index));
            } else {
                field.set(entity, new Date(cursor.getLong(index)));
            }
        }

        /**
         * Fields whose type gets no SQL type here (short, byte, char, byte[] and others) are
         * silently not stored, although xUtils stores these through its column converters.
         */
        private static String sqlType(Class<?> t) {
            if (t == String.class) {
                return "TEXT";
            }
            if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
                return "REAL";
            }
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == boolean.class || t == Boolean.class || t == Date.class) {
                return "INTEGER";
            }
            return null;
        }
    }
}
