/*
 * Data access for SincronizacaoTallezo rows, with only what BaseDAO provides.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.SincronizacaoTallezo;

public class SincronizacaoTallezoDAO extends BaseDAO<SincronizacaoTallezo> {
}
