/*
 * Holds employer, REP and user sync timestamps as an ORMLite row. The key id defaults to 1 and is
 * the only field used for equality, so instances built without setting it all equal each other and
 * target the same row.
 */
package com.tallezo.connect.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.tallezo.abstractions.entity.BaseEntity;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SincronizacaoTallezo extends BaseEntity {

    @EqualsAndHashCode.Include
    @DatabaseField(id = true)
    private long id = 1;

    @DatabaseField
    private Date dataHoraSincronizacaoEmpregador;

    @DatabaseField
    private Date dataHoraSincronizacaoREP;

    @DatabaseField
    private Date dataHoraSincronizacaoUsuario;
}
