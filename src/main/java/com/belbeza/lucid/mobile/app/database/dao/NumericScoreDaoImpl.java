/*
 * Answers the score query with one query that filters on both "feature_id" and "entity_id" and
 * sorts by "_id" ascending.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NumericScoreDaoImpl extends BaseDaoImpl<NumericScore, Integer> implements NumericScoreDao {

    public NumericScoreDaoImpl(ConnectionSource connectionSource, Class<NumericScore> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<NumericScore> getScores(int featureId, int entityId) throws SQLException {
        // An empty list means the entity has no stored score for that feature.
        return queryBuilder().orderBy("_id", true).where()
                .eq("feature_id", featureId).and().eq("entity_id", entityId).query();
    }
}
