/*
 * Singleton data access for t_jpush alarm rows, on top of DataBaseDaoImpl. Every query here
 * filters by username, so each user sees only their own alarms. updateMessageAttras is the write
 * path JpushMessageReceiver uses: a repeat alarm from the same terminal is folded into the stored
 * row instead of being added as a new one. Errors are logged or printed and become null, 0 or a
 * skipped save.
 */
package com.torlatec.ironking.db.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.database.DataBaseDaoImpl;
import com.torlatec.framework.manager.DBManager;
import com.torlatec.ironking.db.JPushTable;

import java.util.List;

public class JPushDao extends DataBaseDaoImpl<JPushTable> {

	public JPushDao() {
		super(DBManager.getInstance().getDbInstance());
	}

	private static JPushDao instance = new JPushDao();

	public static JPushDao getInstance() {
		return instance;
	}

	/**
	 * Newest first, because _id is sorted descending.
	 */
	public List<JPushTable> getWarnData(String username) {
		List<JPushTable> datas = null;
		try {
			Selector selector = Selector.from(clazz)
					.where("username", "=", username).orderBy("_id", true);
			datas = db.findAll(selector);
		} catch (DbException e) {
			LogUtils.e("数据库操作异常:" + getClass().getSimpleName() + "—>findAll—>"
					+ e.getMessage());
		}
		return datas;
	}

	/**
	 * Counts this user's rows still at DEFAULT_READ_VALUE (0). A DbException leaves the result at
	 * 0.
	 */
	public long getNoReadCount(String username) {
		long count = 0;
		try {
			Selector selector = Selector.from(JPushTable.class).where("isRead",
					"=", JPushTable.DEFAULT_READ_VALUE).and("username", "=", username);
			count = db.count(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}

		return count;

	}

	public void updateMessageAttras(JPushTable jpushTable) {
		try {
			// Matches on terminalId within the same user's rows.
			Selector selector = Selector.from(JPushTable.class).where("terminalId", "=", jpushTable.getTerminalId())
					.and("username", "=", jpushTable.getUsername());
			// findFirst yields one row, so if several rows share this terminal and user, only that
			// one is merged into.
			JPushTable inDataBaseJPushTable = db.findFirst(selector);
			if (inDataBaseJPushTable != null) {
				// Joins the lists: "[1,2]" and "[3]" become "[1,2" + "," + "3]" = "[1,2,3]". An empty
				// side (an alarm without attrs) leaves the other list as it is.
				String attras = inDataBaseJPushTable.getAttrs().replace("]", "");
				String pushAttrs = jpushTable.getAttrs().replace("[", "");
				String newAttrs = attras.isEmpty() ? jpushTable.getAttrs() : pushAttrs.isEmpty()
						? inDataBaseJPushTable.getAttrs() : attras + "," + pushAttrs;
				inDataBaseJPushTable.setAttrs(newAttrs);
				// A merged alarm is marked unread again and takes the latest message, time and
				// terminal name. Its title, originalId, monitorId and energyFlag stay as first
				// stored.
				inDataBaseJPushTable.setIsRead(JPushTable.DEFAULT_READ_VALUE);
				inDataBaseJPushTable.setMsg(jpushTable.getMsg());
				inDataBaseJPushTable.setExpTime(jpushTable.getExpTime());
				inDataBaseJPushTable.setTerminalName(jpushTable.getTerminalName());
				save(inDataBaseJPushTable);
			} else {
				save(jpushTable);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
