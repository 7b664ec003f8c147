/*
 * Implements the entity lookups with OrmLite's equality, id and IN queries on the "name" and "_id"
 * columns.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.Entity;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class EntityDaoImpl extends BaseDaoImpl<Entity, Integer> implements EntityDao {

    public EntityDaoImpl(ConnectionSource connectionSource, Class<Entity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<Entity> getByName(String name) throws SQLException {
        return queryForEq("name", name);
    }

    @Override
    public String getEntityName(int entityId) throws SQLException {
        Entity entity = queryForId(entityId);
        // queryForId yields null for an unknown id, and that null passes through as the name.
        return entity != null ? entity.getName() : null;
    }

    @Override
    public List<Entity> getEntities(Set<Integer> entityIds) throws SQLException {
        // Results come in ascending "_id" order, whatever order the set iterates in.
        return queryBuilder().orderBy("_id", true).where().in("_id", entityIds).query();
    }
}
