/*
 * Looks up REP rows, either all of them or only those whose status column is true.
 */
package com.tallezo.connect.model.dao;

import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.connect.model.entity.REP;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REPDAO extends BaseDAO<REP> {

    private static final Logger log = LoggerFactory.getLogger(REPDAO.class);

    // ControlIdRestClient e o unico cliente de relogio: todos os REPs sao Control iD
    public List<REP> findAllControlIDsREPs() {
        return findAll();
    }

    public List<REP> findAllControlIDsREPsAndOnline() {
        try {
            // Rows with status true are the ones treated as online. An SQLException is logged and
            // gives an empty list, which looks the same as no REP being online.
            return queryBuilder().where().eq("status", true).query();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }
}
