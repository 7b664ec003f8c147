/*
 * Implements the state lookups with queryForId for each single-state question, each with its own
 * answer for an unknown id, and one "feature_id" query ordered by "_id" that also feeds
 * getStateIdsForFeature.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.State;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StateDaoImpl extends BaseDaoImpl<State, Integer> implements StateDao {

    public StateDaoImpl(ConnectionSource connectionSource, Class<State> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public State getState(int stateId) throws SQLException {
        return queryForId(stateId);
    }

    @Override
    public String getStateName(int stateId) throws SQLException {
        State state = queryForId(stateId);
        // An unknown id gives a null name.
        return state != null ? state.getName() : null;
    }

    @Override
    public int getFeatureId(int stateId) throws SQLException {
        State state = queryForId(stateId);
        return state != null ? state.getFeatureId() : -1;
    }

    @Override
    public boolean hasFactSheet(int stateId) throws SQLException {
        State state = queryForId(stateId);
        // An unknown state counts as having no fact sheet.
        return state != null && state.getHasFactSheet();
    }

    @Override
    public List<State> getStatesForFeature(int featureId) throws SQLException {
        return queryBuilder().orderBy("_id", true).where().eq("feature_id", featureId).query();
    }

    @Override
    public List<Integer> getStateIdsForFeature(int featureId) throws SQLException {
        // Ids are copied out in the same ascending order getStatesForFeature returns the states; a
        // feature with no states gives an empty list.
        List<Integer> ids = new ArrayList<Integer>();
        for (State state : getStatesForFeature(featureId)) {
            ids.add(state.getId());
        }
        return ids;
    }
}
