/*
 * ORMLite DAO contract for Integer-keyed Report rows, plus an unchecked read of every row.
 */
package com.belbeza.lucid.mobile.app.reports.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.app.reports.model.Report;

import java.util.List;

public interface ReportDao extends Dao<Report, Integer> {

	public List<Report> getReports();
	
}
