/*
 * Adds to OrmLite's generic Dao a lookup of the images linked to one feature; FeatureImageDaoImpl
 * implements it.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface FeatureImageDao extends Dao<FeatureImage, Integer> {

    /**
     * The feature's images in id order.
     */
    List<FeatureImage> getImagesForFeature(int featureId) throws SQLException;
}
