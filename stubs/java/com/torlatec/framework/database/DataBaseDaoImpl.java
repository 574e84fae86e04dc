package com.torlatec.framework.database;

import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Stand-in for the maker's framework piece database.DataBaseDaoImpl: the base of a table's DAO
 * (class XDao extends DataBaseDaoImpl&lt;XTable&gt;). It gives subclasses the database and the
 * table class, and saves and deletes rows; a failure is logged, not thrown.
 */
public class DataBaseDaoImpl<T> {

    private static final String TAG = "DataBaseDaoImpl";

    protected DbUtils db;
    protected Class<T> clazz;

    @SuppressWarnings("unchecked")
    public DataBaseDaoImpl(DbUtils db) {
        this.db = db;
        this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /** Inserts a new row or updates the row with the same id. */
    public void save(T entity) {
        try {
            db.saveOrUpdate(entity);
        } catch (DbException e) {
            Log.e(TAG, "save " + clazz.getSimpleName(), e);
        }
    }

    public void deleteById(Object id) {
        try {
            db.deleteById(clazz, id);
        } catch (DbException e) {
            Log.e(TAG, "deleteById " + clazz.getSimpleName(), e);
        }
    }

    public void deleteRecords(List<T> records) {
        try {
            db.deleteAll(records);
        } catch (DbException e) {
            Log.e(TAG, "deleteRecords " + clazz.getSimpleName(), e);
        }
    }
}
