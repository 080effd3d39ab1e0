/*
 * Marker interface with no methods, implemented by BaseEntity.
 */
package com.tallezo.abstractions.entity;

public interface IEntity {

}
