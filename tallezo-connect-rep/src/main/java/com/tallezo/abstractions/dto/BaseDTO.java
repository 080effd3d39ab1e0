/*
 * Empty abstract base type with no members for subclasses to extend.
 */
package com.tallezo.abstractions.dto;

public abstract class BaseDTO {

}
