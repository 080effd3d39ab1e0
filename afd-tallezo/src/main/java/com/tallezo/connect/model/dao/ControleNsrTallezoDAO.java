/*
 * Data access object for ControleNsrTallezo entities, with all persistence behaviour inherited
 * from BaseDAO.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.ControleNsrTallezo;

public class ControleNsrTallezoDAO extends BaseDAO<ControleNsrTallezo> {
}
