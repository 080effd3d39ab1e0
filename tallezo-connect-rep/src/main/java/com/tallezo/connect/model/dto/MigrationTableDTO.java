/*
 * Describes one table change: the table, its MigrationTableType, and a column with its
 * DatabaseColumnType. Lombok generates the builder and accessors.
 */
package com.tallezo.connect.model.dto;

import com.tallezo.abstractions.dto.BaseDTO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigrationTableDTO extends BaseDTO {

    private String table;
    private MigrationTableType type;
    private String column;
    private DatabaseColumnType columnType;
}
