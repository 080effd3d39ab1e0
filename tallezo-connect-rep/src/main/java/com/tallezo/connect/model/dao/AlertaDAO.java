/*
 * Data access for Alerta rows, with only what BaseDAO provides.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.Alerta;

public class AlertaDAO extends BaseDAO<Alerta> {
}
