/*
 * Queries Funcionario rows by their pis column. One query keeps the rows whose pis is neither null
 * nor empty; the other reports whether a pis is held by a row not marked demitido.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.Funcionario;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuncionarioDAO extends BaseDAO<Funcionario> {

    private static final Logger log = LoggerFactory.getLogger(FuncionarioDAO.class);

    public List<Funcionario> findAllWithPis() {
        try {
            return queryBuilder().where().isNotNull("pis").and().ne("pis", "").query();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public boolean checkIfReadimitido(String pis) {
        try {
            // True when at least one row has this pis and demitido false. Like the query above, on
            // an SQLException it logs and answers false or an empty list.
            return queryBuilder().where().eq("pis", pis).and().eq("demitido", false).countOf() > 0;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
}
