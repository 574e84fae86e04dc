package com.torlatec.framework.manager;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * Stand-in for the maker's framework piece manager.DBManager: holds the app's one xUtils
 * database, opened by initialization() when the application starts.
 */
public class DBManager {

    private static final DBManager instance = new DBManager();

    private DbUtils db;

    private DBManager() {
    }

    public static DBManager getInstance() {
        return instance;
    }

    /**
     * Opens the database. The tables are listed by the caller; the xUtils stand-in creates each
     * table from its annotations on first use.
     */
    public void initialization(Context context, String dbName, int dbVersion, Class<?>[] tables,
                               DbUtils.DbUpgradeListener listener) {
        db = DbUtils.create(context, dbName, dbVersion, listener);
    }

    public DbUtils getDbInstance() {
        return db;
    }
}
