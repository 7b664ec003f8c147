/*
 * Adds to OrmLite's generic Dao the lookup of one entity's normal scores within a single feature.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface NormalScoreDao extends Dao<NormalScore, Integer> {

    /**
     * The entity's scores for the states of one feature, in state order.
     */
    List<NormalScore> getByFeatureIdEntityId(int featureId, int entityId) throws SQLException;
}
