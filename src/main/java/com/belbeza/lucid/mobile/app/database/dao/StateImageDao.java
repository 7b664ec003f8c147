package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.StateImage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface StateImageDao extends Dao<StateImage, Integer> {

    /**
     * The state's images in id order.
     */
    List<StateImage> getImagesForState(int stateId) throws SQLException;
}
