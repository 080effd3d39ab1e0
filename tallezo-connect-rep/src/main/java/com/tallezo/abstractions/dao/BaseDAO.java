/*
 * Generic ORMLite data access for one entity type. The type comes from the subclass's type
 * argument, and each call fetches its DAO from the DatabaseHelper cache. Every method catches
 * SQLException, logs it and returns a fallback, null, an empty list or false, instead of throwing.
 * Callers therefore see failure only through those values.
 */
package com.tallezo.abstractions.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.tallezo.abstractions.database.DatabaseHelper;
import com.tallezo.abstractions.entity.BaseEntity;

import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDAO<T extends BaseEntity> {

    private static final Logger log = LoggerFactory.getLogger(BaseDAO.class);

    /**
     * Returns null if the helper or DAO cannot be obtained, so callers must check before chaining.
     */
    public QueryBuilder<T, Object> queryBuilder() {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).queryBuilder();
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    public List<T> findAll() {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).queryForAll();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<T>();
        }
    }

    /**
     * Needs the entity to have a column named "code"; returns the first match, or null when
     * nothing matches.
     */
    public T findByCode(Long value) {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).queryBuilder().where().eq("code", value).queryForFirst();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public T findByPK(Object id) {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).queryForId(id);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * True only when ORMLite reports at least one changed row for the create or update.
     */
    public boolean saveOrUpdate(T obj) {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).createOrUpdate(obj).getNumLinesChanged() > 0;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean delete(T obj) {
        try {
            if (obj == null) {
                return false;
            }
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).delete(obj) > 0;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean deleteAll() {
        try {
            return DatabaseHelper.getInstance().getDAO(getEntityClass()).deleteBuilder().delete() > 0;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * &= does not short-circuit, so every element is tried even after a failure; a null or empty
     * list returns true.
     */
    public boolean deleteList(List<T> list) {
        boolean sucesso = true;
        if (list != null) {
            for (T t : list) {
                sucesso &= delete(t);
            }
        }
        return sucesso;
    }

    /**
     * Works only when the concrete class extends BaseDAO directly with a concrete argument, as in
     * extends BaseDAO<REP>. An intermediate generic subclass makes the cast fail.
     */
    private Class<T> getEntityClass() {
        ParameterizedType t = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class<T>) t.getActualTypeArguments()[0];
    }
}
