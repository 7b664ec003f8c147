/*
 * Adds to OrmLite's generic Dao the lookup of one entity's numeric scores for a single feature.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface NumericScoreDao extends Dao<NumericScore, Integer> {

    /**
     * The entity's scores for one numeric feature.
     */
    List<NumericScore> getScores(int featureId, int entityId) throws SQLException;
}
