/*
 * Maps one stored template string to an employee code in an ORMLite table; equality and hash code
 * rest on the generated id alone.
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
public class BiometriasFuncionario extends BaseEntity {

    /**
     * Only id counts, so two unsaved rows, both with a null id, compare equal.
     */
    @EqualsAndHashCode.Include
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private Long codeFuncionario;

    @DatabaseField
    private String template;
}
