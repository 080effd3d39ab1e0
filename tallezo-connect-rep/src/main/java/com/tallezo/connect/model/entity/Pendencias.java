/*
 * Stores a pending item for ORMLite, keyed by code, with a type label, a text payload and its last
 * pendency time.
 */
package com.tallezo.connect.model.entity;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

@SuppressWarnings("ALL")
public class Pendencias {

    @DatabaseField(id = true)
    private Long code;

    @DatabaseField
    private String tipo;

    @DatabaseField
    private String payload;

    @DatabaseField
    private Date dateLastPendency;
}
