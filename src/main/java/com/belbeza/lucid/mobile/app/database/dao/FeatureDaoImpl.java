/*
 * Answers every feature lookup with one queryForId call, turning a missing row into null or 0
 * instead of an exception.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.Feature;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FeatureDaoImpl extends BaseDaoImpl<Feature, Integer> implements FeatureDao {

    public FeatureDaoImpl(ConnectionSource connectionSource, Class<Feature> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public Feature getFeature(int featureId) throws SQLException {
        return queryForId(featureId);
    }

    @Override
    public String getFeatureName(int featureId) throws SQLException {
        // Name and type each fetch the whole row again, so asking for both costs two queries.
        Feature feature = queryForId(featureId);
        return feature != null ? feature.getName() : null;
    }

    @Override
    public byte getFeatureType(int featureId) throws SQLException {
        Feature feature = queryForId(featureId);
        // 0 lies outside the 1 to 3 type codes, so callers can test for it as a missing feature.
        return feature != null ? feature.getFeatureType() : 0;
    }
}
