/*
 * Singleton data access for t_feedback rows, built on DataBaseDaoImpl, which supplies the db
 * handle and clazz used in the selectors. Both queries filter on userid and sort by _id
 * descending. One returns every match; the other returns one page of FEEDBACKTABLE_LIMIT rows. On
 * a DbException each logs the error and returns null, not an empty list.
 */
package com.torlatec.ironking.db.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.database.DataBaseDaoImpl;
import com.torlatec.framework.manager.DBManager;
import com.torlatec.ironking.db.FeedBackTable;

import java.util.List;

public class FeedBackDao extends DataBaseDaoImpl<FeedBackTable> {

	public static final int FEEDBACKTABLE_LIMIT = 10;

	public FeedBackDao() {
		super(DBManager.getInstance().getDbInstance());
	}

	/**
	 * Built when the class is first loaded, so DBManager's database handle is fetched at that
	 * moment and kept for the singleton's lifetime.
	 */
	private static FeedBackDao instance = new FeedBackDao();

	public static FeedBackDao getInstance() {
		return instance;
	}

	public List<FeedBackTable> getFeedList(String name) {
		List<FeedBackTable> datas = null;
		try {
			Selector selector = Selector.from(clazz)
					.where("userid", "=", name).orderBy("_id", true);
			datas = db.findAll(selector);
		} catch (DbException e) {
			LogUtils.e("数据库操作异常:" + getClass().getSimpleName() + "—>findAll—>"
					+ e.getMessage());
		}
		return datas;
	}

	/**
	 * page is zero-based. For example, page 2 gives offset 2 * 10 = 20 and limit 10, which is the
	 * 21st to 30th newest rows.
	 */
	public List<FeedBackTable> getFeedListLimit(String username, int page) {
		List<FeedBackTable> datas = null;
		try {
			Selector selector = Selector.from(clazz)
					.where("userid", "=", username).orderBy("_id", true)
					.offset(page * FEEDBACKTABLE_LIMIT).limit(FEEDBACKTABLE_LIMIT);
			datas = db.findAll(selector);
		} catch (DbException e) {
			LogUtils.e("数据库操作异常:" + getClass().getSimpleName() + "—>findAll—>"
					+ e.getMessage());
		}
		return datas;
	}

}
