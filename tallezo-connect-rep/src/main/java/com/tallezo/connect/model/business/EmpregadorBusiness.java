/*
 * Keeps the local employer record in step with the Tallezo server and exposes the server's
 * pending-work check. sincronizarEmpregador fetches the employer from the server and saves or
 * updates it locally. It returns false when nothing comes back or the save fails. getEmpregador
 * reads the stored employer and takes the first row when several exist.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dao.EmpregadorDAO;
import com.tallezo.connect.model.dao.SincronizacaoTallezoDAO;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Pendencias;
import com.tallezo.connect.rest.client.impl.TallezoRestClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmpregadorBusiness extends BaseBusiness<Empregador> {

	private static final Logger log = LoggerFactory.getLogger(EmpregadorBusiness.class);

	@Inject
	private TallezoRestClient tallezoRestClient;

	@Inject
	private EmpregadorDAO empregadorDAO;

	@Inject
	private SincronizacaoTallezoDAO sincronizacaoTallezoDAO;

	@Override
	protected BaseDAO<Empregador> getDAO() {
		return empregadorDAO;
	}

	/**
	 * A save error is caught and logged rather than thrown, so callers see only the boolean
	 * result.
	 */
	public boolean sincronizarEmpregador() {
		log.info("Iniciando sincronizacao de Empregador...");
		Empregador empregador = tallezoRestClient.findEmpregador();

		if(empregador == null) {
			log.info("Empregador esta nulo!");
			return false;
		}
		
		try {
			log.info("Inserindo ou alterando empregador:" + empregador.toString());
			empregadorDAO.saveOrUpdate(empregador);
			log.info("OK - Inserindo ou alterando empregador:" + empregador.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.info("Nao foi possivel inserir ou alterar empregador: " + e.getMessage());
			return false;
		}

		log.info("Finalizado sincronizacao de empregador!");
		return true;
	}
	
	/**
	 * Queries the server directly each time; nothing is stored locally.
	 */
	public Pendencias buscaPendenciaTallezo() {
		log.info("Procurado pendencias no Tallezo...");
		return tallezoRestClient.verifyPendency();
	}
	
	/**
	 * Returns null when no employer is stored.
	 */
	public Empregador getEmpregador() {
		List<Empregador> empregadores = empregadorDAO.findAll();
		if(SistemaUtil.isNotEmpty(empregadores)) {
			return empregadores.get(0);
		}
		return null;
	}
}
