/*
 * Empty ORMLite table class implementing IEntity; it declares no fields or columns.
 */
package com.tallezo.abstractions.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BaseEntity implements IEntity {

}
