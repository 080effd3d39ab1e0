/*
 * Maps an employee row for ORMLite, with Lombok generating getters, setters and toString. Equality
 * and hash use only code, so two instances with the same code are equal even when other columns
 * differ.
 */
package com.tallezo.connect.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.tallezo.abstractions.entity.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Funcionario extends BaseEntity {

    /**
     * The id = true key is not generated, so the caller must set code before the row is saved.
     */
    @EqualsAndHashCode.Include
    @DatabaseField(id = true)
    private Long code; //codigo do funcionario

    @DatabaseField
    private boolean admin; //true administrador e false normal

    @DatabaseField
    private String bars;

    @DatabaseField
    private String name; //nome do funcionario

    @DatabaseField
    private String password; //senha do funcionario

    @DatabaseField
    private Long codeREP;

    @DatabaseField
    private String pis; //pis

    @DatabaseField
    private String rfid; //rfid

    @DatabaseField
    private boolean demitido;

    @DatabaseField
    private boolean syncTemplateTallezo;
}
