/*
 * Ties alert entities to their injected DAO, so the inherited base business operations act on
 * alerts.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.connect.model.dao.AlertaDAO;
import com.tallezo.connect.model.entity.Alerta;

public class AlertaBusiness extends BaseBusiness<Alerta> {

	@Inject
	private AlertaDAO alertaDAO;

	@Override
	protected BaseDAO<Alerta> getDAO() {
		return alertaDAO;
	}

}
