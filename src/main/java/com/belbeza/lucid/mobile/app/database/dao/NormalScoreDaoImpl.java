/*
 * Answers the score query with one query that filters on both "feature_id" and "entity_id" and
 * sorts by "state_id" ascending.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NormalScoreDaoImpl extends BaseDaoImpl<NormalScore, Integer> implements NormalScoreDao {

    public NormalScoreDaoImpl(ConnectionSource connectionSource, Class<NormalScore> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<NormalScore> getByFeatureIdEntityId(int featureId, int entityId) throws SQLException {
        // Both conditions must hold; a state the entity has no score for simply has no row in the
        // result.
        return queryBuilder().orderBy("state_id", true).where()
                .eq("feature_id", featureId).and().eq("entity_id", entityId).query();
    }
}
