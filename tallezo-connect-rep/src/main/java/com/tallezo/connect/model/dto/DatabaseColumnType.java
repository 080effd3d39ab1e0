/*
 * The three column types a MigrationTableDTO can name for a column.
 */
package com.tallezo.connect.model.dto;

public enum DatabaseColumnType {
    INTEGER, TEXT, BOOLEAN
}
