/*
 * Runs a SQL query on a database route through DB.queryDataSet and hands back the data set
 * unchanged.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据库查询
 */
public class DBUtils {

	/**
	 * Runs the SQL on the route and returns its rows; the caller closes the data set.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
		return DB.queryDataSet(algoKey, route, sqlBuilder);
	}
}
