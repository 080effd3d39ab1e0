/*
 * Queries an employee's stored templates by the codeFuncionario column. It can list all of them,
 * or tell whether one exact template string is already stored.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.BiometriasFuncionario;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiometriasFuncionarioDAO extends BaseDAO<BiometriasFuncionario> {

    private static final Logger log = LoggerFactory.getLogger(BiometriasFuncionarioDAO.class);

    public List<BiometriasFuncionario> findAllTemplatesByFuncionario(Long codeFuncionario) {
        // On an SQLException both queries log the error and answer as if nothing matched, so an
        // empty list or false can also mean a database error.
        try {
            return queryBuilder().where().eq("codeFuncionario", codeFuncionario).query();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public boolean checkIfTemplateExist(Long codeFuncionario, String template) {
        try {
            return queryBuilder().where().eq("codeFuncionario", codeFuncionario).and().eq("template", template).countOf() > 0;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
}
