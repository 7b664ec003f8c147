/*
 * Feature lookups by id on top of OrmLite's generic Dao: the whole row, its name or its type code.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.Feature;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface FeatureDao extends Dao<Feature, Integer> {

    /**
     * Null when no feature has this id.
     */
    Feature getFeature(int featureId) throws SQLException;

    /**
     * Null when there is no such feature.
     */
    String getFeatureName(int featureId) throws SQLException;

    /**
     * 1 normal, 2 numeric, 3 grouping; 0 when there is no such feature.
     */
    byte getFeatureType(int featureId) throws SQLException;
}
