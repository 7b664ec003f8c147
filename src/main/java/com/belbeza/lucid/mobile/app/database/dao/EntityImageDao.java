/*
 * Adds to OrmLite's generic Dao a lookup of the images linked to one entity; EntityImageDaoImpl
 * implements it.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface EntityImageDao extends Dao<EntityImage, Integer> {

    /**
     * The entity's images in id order.
     */
    List<EntityImage> getImagesForEntity(int entityId) throws SQLException;
}
