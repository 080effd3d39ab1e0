/*
 * Maps an ORMLite table whose only declared column is a generated Long id.
 */
package com.tallezo.connect.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.tallezo.abstractions.entity.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Alerta extends BaseEntity {

    @DatabaseField(generatedId = true)
    private Long id;
}
