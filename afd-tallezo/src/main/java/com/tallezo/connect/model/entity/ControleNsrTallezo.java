/*
 * ORMLite row that stores an NSR under an explicit id; equality and hash code compare only the id,
 * so the NSR value is ignored.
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
public class ControleNsrTallezo extends BaseEntity {

    @EqualsAndHashCode.Include
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private Long nsr;
}
