/*
 * Names the kinds of table migration; adding a column is the only one.
 */
package com.tallezo.connect.model.dto;

public enum MigrationTableType {
    ADD_COLUMN
}
