/*
 * Data access for Empregador rows, with only what BaseDAO provides.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.Empregador;

public class EmpregadorDAO extends BaseDAO<Empregador> {
}
