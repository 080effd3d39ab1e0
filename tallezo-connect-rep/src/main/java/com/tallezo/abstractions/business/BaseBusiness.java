/*
 * Generic service layer over one entity type, passing each call straight to the BaseDAO returned
 * by the subclass's getDAO, so results and failures come from that DAO.
 */
package com.tallezo.abstractions.business;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.entity.BaseEntity;

import java.util.List;

public abstract class BaseBusiness<T extends BaseEntity> {

    protected abstract BaseDAO<T> getDAO();

    public List<T> findAll() {
        return getDAO().findAll();
    }

    public T findByPK(Long id) {
        return getDAO().findByPK(id);
    }

    /**
     * The DAO's success flag is dropped, so callers always get back the same entity.
     */
    public T createOrUpdate(T entity) {
        getDAO().saveOrUpdate(entity);
        return entity;
    }

    public boolean delete(T entity) {
        return getDAO().delete(entity);
    }

    public boolean deleteList(List<T> list) {
        return getDAO().deleteList(list);
    }

}
