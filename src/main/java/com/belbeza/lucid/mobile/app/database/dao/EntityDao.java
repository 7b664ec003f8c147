/*
 * Entity queries on top of OrmLite's generic Dao, adding lookups by name and by a set of ids;
 * EntityDaoImpl implements them.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.belbeza.lucid.mobile.core.model.Entity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface EntityDao extends Dao<Entity, Integer> {

    /**
     * Every entity whose name equals the argument; empty when none does.
     */
    List<Entity> getByName(String name) throws SQLException;

    /**
     * Null when there is no such entity.
     */
    String getEntityName(int entityId) throws SQLException;

    /**
     * The entities with these ids, in id order.
     */
    List<Entity> getEntities(Set<Integer> entityIds) throws SQLException;
}
