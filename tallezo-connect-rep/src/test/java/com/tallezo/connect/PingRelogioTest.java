package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.abstractions.client.BasicResponse;
import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.TallezoConnectApi;

import io.netty.handler.codec.http.HttpStatusClass;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PingRelogioTest extends StandIns {

    @Test
    void pingMarksAnsweringClocksOnlineAndTheOthersOffline() {
        TallezoConnectApi.sincronizarTallezoAction();
        // Clock 102 still answers, but the local password no longer matches, so its login fails
        // and it must go offline.
        REP wrongPassword = new REPDAO().findByCode(102L);
        wrongPassword.setPassword("errada");
        new REPDAO().saveOrUpdate(wrongPassword);

        TallezoConnectApi.pingRelogioAction();

        REP online = new REPDAO().findByCode(101L);
        assertTrue(online.isStatus());
        assertEquals("00004003750012345", online.getSerialNumber());
        assertEquals("00:1A:2B:3C:4D:01", online.getMac());
        assertEquals(Long.valueOf(402), online.getVersionFW());
        assertEquals(Long.valueOf(110), online.getVersionMRP());
        assertNotNull(online.getDataHoraUltimaComunicacao());
        assertFalse(new REPDAO().findByCode(102L).isStatus());
        assertFalse(new REPDAO().findByCode(103L).isStatus());
        // watchField returns one value for each matching watch, so a singleton list shows there is
        // one entry and the value pushed to it.
        assertEquals(Collections.singletonList(true), watchField(101, "online"));
        assertEquals(Collections.singletonList("00:1A:2B:3C:4D:01"), watchField(101, "mac"));
        assertEquals(Collections.singletonList(false), watchField(102, "online"));
        assertEquals(Collections.singletonList(false), watchField(103, "online"));
        // a clock that does not answer is a failed request, not an empty success
        REP offline = new REPDAO().findByCode(103L);
        // This posts directly to clock 103's login endpoint over https on port 443.
        BasicResponse<String> login = new RequestBuilder().post("https://" + offline.getIp() + ":443/login.fcgi").asJson();
        // The check is on the status class only, so any non-2xx result, including a connection
        // failure mapped to a status, passes.
        assertNotEquals(HttpStatusClass.SUCCESS, login.getStatus().codeClass());
    }
}
