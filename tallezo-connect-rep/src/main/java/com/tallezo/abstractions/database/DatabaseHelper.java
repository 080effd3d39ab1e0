package com.tallezo.abstractions.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tallezo.abstractions.entity.IEntity;
import com.tallezo.abstractions.util.Constantes;
import com.tallezo.connect.model.dto.MigrationTableDTO;
import com.tallezo.connect.model.dto.MigrationTableType;
import com.tallezo.connect.model.entity.Alerta;
import com.tallezo.connect.model.entity.BiometriasFuncionario;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.model.entity.SincronizacaoTallezo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * The database constant is joined directly to the file name, so it has to end with a path
     * separator.
     */
    private static final String PATH_DATABASE = "jdbc:sqlite:" + Constantes.TALLEZO_CONNECTION_DATABASE + "db.sqlite";
    private static final List<String> FOLDERS = Arrays.asList(
            Constantes.TALLEZO_CONNECTION_HOME,
            Constantes.TALLEZO_CONNECTION_DATABASE,
            Constantes.TALLEZO_CONNECTION_AFDS,
            Constantes.TALLEZO_CONNECTION_BACKUPS
            );
    private static DatabaseHelper instance;
    /**
     * Keyed by entity class; filled lazily by getDAO and never cleared.
     */
    private Map<Class<?>, Dao<IEntity, Object>> daos = new HashMap<>();
    private ConnectionSource connectionSource;

    private DatabaseHelper() {
    }

    /**
     * instance is assigned only after init returns, so a failed init throws, leaves it null, and
     * the next call tries again.
     */
    public static DatabaseHelper getInstance() throws SQLException {
        if (instance == null) {
            DatabaseHelper helper = new DatabaseHelper();
            helper.init();
            instance = helper;
        }
        return instance;
    }

    public void init() throws SQLException {
        // create our data-source for the database
        connectionSource = new JdbcConnectionSource(getDirectoryDatasource());

        //Cria as Tabelas
        TableUtils.createTableIfNotExists(connectionSource, Alerta.class);
        TableUtils.createTableIfNotExists(connectionSource, REP.class);
        TableUtils.createTableIfNotExists(connectionSource, Funcionario.class);
        TableUtils.createTableIfNotExists(connectionSource, Empregador.class);
        TableUtils.createTableIfNotExists(connectionSource, SincronizacaoTallezo.class);
        TableUtils.createTableIfNotExists(connectionSource, BiometriasFuncionario.class);

        // Only ADD_COLUMN entries are acted on; entries of any other type are skipped.
        List<MigrationTableDTO> migrations = REP.findMigrations();
        if (isNotEmpty(migrations)) {
            try (Connection connection = DriverManager.getConnection(getDirectoryDatasource())) {
                connection.setAutoCommit(true);
                for (MigrationTableDTO migration : migrations) {
                    if (MigrationTableType.ADD_COLUMN.equals(migration.getType())) {
                        if (!existsColumn(connection, migration)) {
                            executeAlterTable(connection, migration);
                        }
                    }
                }
            }

        }
    }

    private void executeAlterTable(Connection connection, MigrationTableDTO migration) {
        try {
            if (MigrationTableType.ADD_COLUMN.equals(migration.getType())) {
                // Table, column and type name come straight from the migration into the SQL: table
                // T, column c and a type named X give "ALTER TABLE T ADD COLUMN c X;". A failure
                // is logged and the remaining migrations still run.
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", migration.getTable(), migration.getColumn(), migration.getColumnType().name());
                log.info("Execute Migration: " + sql);
                connection.prepareStatement(sql).execute();
            }
        } catch (SQLException e) {
            log.error("Fail on Execute Migration: " + e.getMessage(), e);
        }
    }

    private boolean existsColumn(Connection connection, MigrationTableDTO migration) {
        String query = String.format("SELECT COUNT(*) AS count_records FROM pragma_table_info('%s') WHERE name='%s' ", migration.getTable(), migration.getColumn());
        try {
            ResultSet resultSet = connection.prepareStatement(query)
                    .executeQuery();
            if (!resultSet.next()) {
                return false;//Nao existe a coluna, então prosseguir para execute (alter table)
            }
            return resultSet.getInt("count_records") > 0;
        } catch (SQLException e) {
            log.error("Fail on Check Exists Column: " + e.getMessage(), e);
            return true;//Fail on check Exists Column, retorna e continua
        }
    }

    private boolean isNotEmpty(List<MigrationTableDTO> migrations) {
        return migrations != null && !migrations.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <T extends IEntity> Dao<T, Object> getDAO(Class<T> entidadeClass) throws SQLException {
        Dao<IEntity, Object> dao = this.daos.get(entidadeClass);
        if (dao == null) {
            try {
                dao = (Dao<IEntity, Object>) (Dao) DaoManager.createDao(this.connectionSource, entidadeClass);
                this.daos.put(entidadeClass, dao);
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
                throw e;
            }
        }
        return (Dao<T, Object>) dao;
    }

    /**
     * Creates each missing folder in FOLDERS before returning the JDBC URL, on every call, which
     * is once or twice per init. A folder that mkdirs cannot create is not logged.
     */
    private String getDirectoryDatasource() {
        log.info("Caminho Tallezo Connection: " + Constantes.TALLEZO_CONNECTION_DATABASE);
        //Cria o diretório se ele não existir
        FOLDERS.forEach(folderPath -> {
            File folder = new File(folderPath);
            if (!folder.exists() && folder.mkdirs()) {
                log.info(folderPath + " Created!");
            }
        });
        return PATH_DATABASE;
    }
}
