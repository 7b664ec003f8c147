/*
 * ORMLite-backed ReportDao whose added methods rethrow SQLException as the unchecked
 * DataAccessException, so callers need no checked exception handling.
 */
package com.belbeza.lucid.mobile.app.reports.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.reports.model.Report;

import java.sql.SQLException;
import java.util.List;

public class ReportDaoImpl extends BaseDaoImpl<Report, Integer> implements ReportDao {

	public ReportDaoImpl(ConnectionSource connectionSource, Class<Report> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public ReportDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Report> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	@Override
	public List<Report> getReports() {
		try {
			// Returns every Report row whether submitted or not, unlike the activity's filtered
			// query.
			return this.queryForAll();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}
	
	public boolean save(Report report) {
		// The initial true is always overwritten: the result is true only when create reports
		// exactly one inserted row, and the method throws otherwise.
		boolean result = true;
		
		try {
			result = (create(report) == 1);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		
		return result;
	}
}
