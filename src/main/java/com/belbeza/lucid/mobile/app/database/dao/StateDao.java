/*
 * State lookups on top of OrmLite's generic Dao: by id for the row, its name, its feature or its
 * fact sheet flag, and by feature for its states.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.State;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface StateDao extends Dao<State, Integer> {

    State getState(int stateId) throws SQLException;

    /**
     * Null when no state has this id.
     */
    String getStateName(int stateId) throws SQLException;

    /**
     * -1 when there is no such state.
     */
    int getFeatureId(int stateId) throws SQLException;

    boolean hasFactSheet(int stateId) throws SQLException;

    /**
     * The feature's states in id order.
     */
    List<State> getStatesForFeature(int featureId) throws SQLException;

    List<Integer> getStateIdsForFeature(int featureId) throws SQLException;
}
