/*
 * Maps a REP row for ORMLite, with Lombok accessors and equality based only on code.
 * findMigrations lists the ADD_COLUMN steps for the rep table. Each entry's column name must match
 * the persisted name of its field, as last_nsr_sync does for lastNsrSync.
 */
package com.tallezo.connect.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.tallezo.abstractions.entity.BaseEntity;
import com.tallezo.connect.model.dto.DatabaseColumnType;
import com.tallezo.connect.model.dto.MigrationTableDTO;
import com.tallezo.connect.model.dto.MigrationTableType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class REP extends BaseEntity {


    /**
     * The table name comes from the lowercased simple class name, REP giving rep, so renaming the
     * class changes the target table. Arrays.asList returns a fixed-size list, so callers cannot
     * add or remove entries.
     */
    public static List<MigrationTableDTO> findMigrations() {
        return Arrays.asList(
                MigrationTableDTO.builder().table(REP.class.getSimpleName().toLowerCase()).type(MigrationTableType.ADD_COLUMN).column("last_nsr_sync").columnType(DatabaseColumnType.INTEGER).build(),
                MigrationTableDTO.builder().table(REP.class.getSimpleName().toLowerCase()).type(MigrationTableType.ADD_COLUMN).column("tokenFirebase").columnType(DatabaseColumnType.TEXT).build(),
                MigrationTableDTO.builder().table(REP.class.getSimpleName().toLowerCase()).type(MigrationTableType.ADD_COLUMN).column("countBiometrias").columnType(DatabaseColumnType.INTEGER).build(),
                MigrationTableDTO.builder().table(REP.class.getSimpleName().toLowerCase()).type(MigrationTableType.ADD_COLUMN).column("sincronizado").columnType(DatabaseColumnType.BOOLEAN).build(),
                MigrationTableDTO.builder().table(REP.class.getSimpleName().toLowerCase()).type(MigrationTableType.ADD_COLUMN).column("countFuncionarios").columnType(DatabaseColumnType.INTEGER).build()
        );
    }

    @EqualsAndHashCode.Include
    @DatabaseField(id = true)
    private Long code; //numero de identificacao do REP

    @DatabaseField
    private String ip; //ip do equipamento

    @DatabaseField
    private String location; //localidade do REP

    @DatabaseField
    private String serialNumber; //numero de serie do REP

    @DatabaseField
    private long employerCode; //codigo do empregador

    @DatabaseField
    private Date dataHoraAFDRemoto;

    @DatabaseField
    private Date dataHoraAFDLocal;

    @DatabaseField
    private Date dataHoraUltimaComunicacao; //data e hora da ultima comunicacao

    @DatabaseField
    private Date dataHoraUltimaSincronizacao; //data e hora da ultima sincronizacao

    @DatabaseField
    private boolean status; //true ativo e false nao ativo

    @DatabaseField
    private String login;

    @DatabaseField
    private String password;

    @DatabaseField
    private String mac;

    @DatabaseField
    private Long versionFW;

    @DatabaseField
    private Long versionMRP;

    @DatabaseField
    private String tokenFirebase;

    /**
     * columnName overrides the default so the persisted column matches the last_nsr_sync migration
     * entry. The other migrated fields keep their field names, as their entries expect.
     */
    @DatabaseField(columnName = "last_nsr_sync")
    private Integer lastNsrSync;

    @DatabaseField
    private Integer countBiometrias;

    @DatabaseField
    private Integer countFuncionarios;

    /**
     * New instances start unsynchronized. The Integer counters above stay null until set, while
     * this primitive always holds a value.
     */
    @DatabaseField
    private boolean sincronizado = false;
}
