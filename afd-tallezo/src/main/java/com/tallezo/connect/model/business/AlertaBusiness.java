/*
 * Business layer for ControleNsrTallezo records that hands BaseBusiness the injected
 * ControleNsrTallezoDAO through getDAO as its data access object.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.connect.model.dao.ControleNsrTallezoDAO;
import com.tallezo.connect.model.entity.ControleNsrTallezo;

public class AlertaBusiness extends BaseBusiness<ControleNsrTallezo> {

    @Inject
    private ControleNsrTallezoDAO controleNsrTallezoDAO;

    @Override
    protected BaseDAO<ControleNsrTallezo> getDAO() {
        return controleNsrTallezoDAO;
    }
}
