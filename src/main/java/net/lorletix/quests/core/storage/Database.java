package net.lorletix.quests.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorletix.quests.core.config.ConfigFile;
import net.lorletix.quests.core.util.Ids;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;

import org.bukkit.plugin.Plugin;

/**
 * The storage.
 * By default a local H2 file (MySQL compatible) with the same MySQL/MariaDB dialect:
 * to use a real MySQL, set storage.mysql.enabled: true.
 * If MySQL is unreachable, the plugin degrades to H2 only when
 * storage.fallback-to-local is true, otherwise startup fails: with the fallback
 * off and MySQL unreachable the plugin cannot start.
 * One pool (HikariCP) for all.
 */
public final class Database
{
  private final Plugin plugin;
  private final HikariDataSource dataSource;
  private final boolean usingLocalFile;
  private final String description;
  private final boolean logSql;

  public final String tPlayers;
  public final String tQuests;
  public final String tProgress;
  public final String tActive;
  public final String tDelivered;
  public final String tHistory;
  public final String tMeta;
  public final String tSync;

  public Database(Plugin plugin, ConfigFile config)
  {
    this.plugin = plugin;
    // With no config, Ids.tablePrefix receives null; the table names below are always that prefix
    // plus a fixed suffix, which Schema relies on to recover the prefix from tMeta.
    String prefix = Ids.tablePrefix(config == null ? null : config.getString("storage.table-prefix", "sq_"));
    this.logSql = config != null && config.getBool("debug.log-sql", false);
    this.tPlayers = prefix + "players";
    this.tQuests = prefix + "quests";
    this.tProgress = prefix + "progress";
    this.tDelivered = prefix + "delivered";
    this.tActive = prefix + "active";
    this.tHistory = prefix + "history";
    this.tMeta = prefix + "meta";
    this.tSync = prefix + "sync";

    HikariDataSource ds = null;
    boolean local = false;
    String describe = "";
    boolean mysqlWanted = config != null && config.getBool("storage.mysql.enabled", false);
    // The fallback defaults to true, so only an explicit false makes an unreachable MySQL stop the
    // startup.
    boolean allowFallback = config == null || config.getBool("storage.fallback-to-local", true);

    if (mysqlWanted)
    {
      try
      {
        ds = openMySql(config);
        // The local describe is built only after the connection succeeds, so in the catch below it
        // is still empty; the warning uses the static describe(Exception) instead.
        describe = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1") + ":"
            + config.getInt("storage.mysql.port", 3306) + "/"
            + config.getString("storage.mysql.database", "shadowquests");
        plugin.getLogger().info("Storage: connected to " + describe + ".");
      }
      catch (Exception ex)
      {
        // With fallback enabled the server keeps running on the local database;
        // with it disabled the startup fails.
        if (!allowFallback)
        {
          throw new IllegalStateException(
              "MySQL is unreachable and storage.fallback-to-local is false: the plugin cannot start", ex);
        }
        plugin.getLogger().warning("Storage: MySQL unreachable (" + describe(ex) + "); falling back to the local database.");
      }
    }

    // Reached when MySQL was not wanted, or when it failed and the fallback is allowed.
    if (ds == null)
    {
      ds = openLocalOrRecover(config);
      local = true;
      describe = "local H2 file (data/quests.mv.db)";
      plugin.getLogger().info("Storage: local H2 database in plugins/" + plugin.getName()
          + "/data/ (MySQL compatible). Set storage.mysql.enabled: true in config.yml to use a real MySQL.");
    }

    this.dataSource = ds;
    this.usingLocalFile = local;
    this.description = describe;

    // Must run after dataSource and the table names are assigned: Schema reads them through this
    // instance.
    createSchema();
  }

  /** Reaches a MySQL/MariaDB and proves it with a live connection. */
  private HikariDataSource openMySql(ConfigFile config) throws SQLException
  {
    String host = config.getString("storage.mysql.host", "127.0.0.1");
    int port = config.getInt("storage.mysql.port", 3306);
    String db = config.getString("storage.mysql.database", "shadowquests");
    String params = config.getString("storage.mysql.parameters",
        "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

    HikariConfig hc = pool(config);
    hc.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + db + "?" + params);
    hc.setDriverClassName(Driver.class.getName());
    hc.setUsername(config.getString("storage.mysql.username", "root"));
    hc.setPassword(config.getString("storage.mysql.password", ""));
    HikariDataSource ds = new HikariDataSource(hc);
    // A pool that comes up without being able to serve a single connection is not
    // a reachable database: prove it before handing the pool back.
    try (Connection probe = ds.getConnection()) { probe.getMetaData(); }
    catch (SQLException ex)
    {
      ds.close();
      throw ex;
    }
    return ds;
  }

  /** Local H2 file; if it is unreadable, it is set aside and a new one is created, so the server always starts. */
  private HikariDataSource openLocalOrRecover(ConfigFile config)
  {
    try
    {
      return openLocal(config);
    }
    catch (Exception ex)
    {
      File file = new File(new File(plugin.getDataFolder(), "data"), "quests.mv.db");
      // Without an existing file, or with one that another process or instance holds open, the
      // failure is not a damaged database, so there is nothing to set aside and the error propagates.
      if (!file.isFile() || inUse(ex)) throw ex instanceof RuntimeException rt ? rt : new IllegalStateException(ex);
      File aside = new File(file.getParentFile(), "quests.illeggibile.mv.db");
      int n = 2;
      while (aside.exists()) aside = new File(file.getParentFile(), "quests.illeggibile-" + n++ + ".mv.db");
      if (!file.renameTo(aside))
        throw new IllegalStateException("The local database is unreadable (" + describe(ex)
            + ") and cannot be moved: " + file.getAbsolutePath(), ex);
      plugin.getLogger().warning("The local database was unreadable (" + describe(ex)
          + "). It has been set aside as " + aside.getName() + " and a new one was created: the server starts anyway.");
      // A second failure on the fresh file is not caught and stops the startup.
      return openLocal(config);
    }
  }

  private HikariDataSource openLocal(ConfigFile config)
  {
    File dataDir = new File(plugin.getDataFolder(), "data");
    if (!dataDir.exists() && !dataDir.mkdirs())
      throw new IllegalStateException("Could not create the folder " + dataDir.getAbsolutePath());
    // Forward slashes keep a Windows path valid inside the JDBC URL.
    String path = new File(dataDir, "quests").getAbsolutePath().replace('\\', '/');
    // MySQL mode for the shared SQL dialect; the DATABASE_TO_LOWER/CASE_INSENSITIVE
    // flags make the names lowercase like the MySQL ones. DB_CLOSE_ON_EXIT=FALSE
    // leaves closing the database to the pool.
    StringBuilder url = new StringBuilder("jdbc:h2:file:").append(path)
        .append(";MODE=MySQL").append(";DATABASE_TO_LOWER=TRUE").append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
        .append(";DB_CLOSE_ON_EXIT=FALSE");
    // AUTO_SERVER lets another process open the same file while the server holds it.
    if (config != null && config.getBool("storage.h2.auto-server", false)) url.append(";AUTO_SERVER=TRUE");
    HikariConfig hc = pool(config);
    hc.setJdbcUrl(url.toString());
    hc.setDriverClassName(org.h2.Driver.class.getName());
    hc.setUsername("sa");
    hc.setPassword("");
    return new HikariDataSource(hc);
  }

  private HikariConfig pool(ConfigFile config)
  {
    HikariConfig hc = new HikariConfig();
    hc.setPoolName("ShadowQuests-Pool");
    // Defaults: 10 connections, 2 idle, 10 s to borrow, idle for 10 min, at most 30 min of life.
    hc.setMaximumPoolSize(config == null ? 10 : config.getInt("storage.pool.maximum-pool-size", 10));
    hc.setMinimumIdle(config == null ? 2 : config.getInt("storage.pool.minimum-idle", 2));
    hc.setConnectionTimeout(config == null ? 10000 : config.getLong("storage.pool.connection-timeout-ms", 10000));
    hc.setIdleTimeout(config == null ? 600000 : config.getLong("storage.pool.idle-timeout-ms", 600000));
    hc.setMaxLifetime(config == null ? 1800000 : config.getLong("storage.pool.max-lifetime-ms", 1800000));
    // Failing after the connection timeout instead of pending forever: the startup
    // (and the fallback) decide on an error, not on a server that never answers.
    hc.setInitializationFailTimeout(hc.getConnectionTimeout());
    return hc;
  }

  /** Whether H2 refused the file because it is already open elsewhere. */
  private static boolean inUse(Throwable ex)
  {
    for (Throwable cause = ex; cause != null; cause = cause.getCause())
      if (cause instanceof SQLException sql && sql.getErrorCode() == org.h2.api.ErrorCode.DATABASE_ALREADY_OPEN_1) return true;
    return false;
  }

  private static String describe(Exception ex)
  {
    String message = ex.getMessage();
    // Some exceptions carry no message, so the class name keeps the log line informative.
    return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
  }

  /** Creates the tables and the indexes; index problems are only logged. */
  private void createSchema()
  {
    try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement())
    {
      // Tables first, because the indexes refer to them.
      for (String sql : Schema.statements(this)) st.executeUpdate(sql);
      for (String failure : Schema.createIndexes(this, st))
        plugin.getLogger().warning("[database] index not created: " + failure);
      // Records the current schema version.
      Schema.migrate(this, st);
    }
    catch (SQLException ex)
    {
      // The constructor fails here, so no instance is left to close the pool later.
      dataSource.close();
      throw new IllegalStateException("Could not create the database schema: " + ex.getMessage(), ex);
    }
  }

  /**
   * The caller owns the connection and must close it to return it to the pool.
   */
  public Connection connection() throws SQLException { return dataSource.getConnection(); }

  /** Executes an update with bind parameters. Never throws: logs and returns -1 on failure. */
  public int update(String sql, Object... params)
  {
    if (logSql) plugin.getLogger().info("[sql] " + sql);
    try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
    {
      bind(ps, params);
      // -1 means failure, distinct from 0 rows affected.
      return ps.executeUpdate();
    }
    catch (SQLException ex)
    {
      plugin.getLogger().warning("SQL update failed (" + ex.getMessage() + "): " + sql);
      return -1;
    }
  }

  /** INSERT that returns the generated key (for example the id of a history row). */
  public long insert(String sql, Object... params)
  {
    if (logSql) plugin.getLogger().info("[sql] " + sql);
    try (Connection conn = dataSource.getConnection();
         PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
    {
      bind(ps, params);
      ps.executeUpdate();
      try (ResultSet rs = ps.getGeneratedKeys())
      {
        // -1 covers both a failure and a statement that generated no key.
        return rs.next() ? rs.getLong(1) : -1;
      }
    }
    catch (SQLException ex)
    {
      plugin.getLogger().warning("SQL insert failed (" + ex.getMessage() + "): " + sql);
      return -1;
    }
  }

  /** Runs a query and maps each row with {@code mapper}. Never returns null: empty list on failure. */
  public <T> List<T> query(String sql, RowReader<T> mapper, Object... params)
  {
    if (logSql) plugin.getLogger().info("[sql] " + sql);
    List<T> out = new ArrayList<>();
    try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
    {
      bind(ps, params);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          T value = mapper.read(rs);
          // Rows the mapper maps to null are dropped, so first() returning null can mean no rows,
          // a failed query or a null mapping.
          if (value != null) out.add(value);
        }
      }
    }
    catch (SQLException ex)
    {
      plugin.getLogger().warning("SQL query failed (" + ex.getMessage() + "): " + sql);
    }
    return out;
  }

  /** First row of a query, or null. */
  public <T> T first(String sql, RowReader<T> mapper, Object... params)
  {
    List<T> rows = query(sql, mapper, params);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Count of a query: on failure 0. */
  public long count(String sql, Object... params)
  {
    Long value = first(sql, rs -> rs.getLong(1), params);
    // A failed query and an empty result both give 0.
    return value == null ? 0 : value;
  }

  /** Atomic transaction: commit on success, rollback on any failure. */
  public boolean transaction(Consumer<Connection> transaction)
  {
    try (Connection conn = dataSource.getConnection())
    {
      boolean previous = conn.getAutoCommit();
      conn.setAutoCommit(false);
      try
      {
        // Consumer cannot throw checked exceptions, so the callback must wrap SQLException in an
        // unchecked one to get a rollback.
        transaction.accept(conn);
        conn.commit();
        return true;
      }
      catch (Exception ex)
      {
        // If the rollback itself throws, the outer catch logs it and the method still returns
        // false.
        conn.rollback();
        plugin.getLogger().warning("Transaction rolled back: " + ex.getMessage());
        return false;
      }
      finally
      {
        // Restores the previous auto-commit mode before the connection goes back to the pool, so
        // later borrowers are not left in a manual transaction.
        conn.setAutoCommit(previous);
      }
    }
    catch (SQLException ex)
    {
      plugin.getLogger().warning("Could not open a transaction: " + ex.getMessage());
      return false;
    }
  }

  /** Batch insert/update with one prepared statement, in a single transaction. */
  public int batch(String sql, List<Object[]> rows)
  {
    // An empty or null list touches no connection.
    if (rows == null || rows.isEmpty()) return 0;
    if (logSql) plugin.getLogger().info("[sql x" + rows.size() + "] " + sql);
    try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
    {
      boolean previous = conn.getAutoCommit();
      conn.setAutoCommit(false);
      try
      {
        for (Object[] row : rows)
        {
          bind(ps, row);
          ps.addBatch();
        }
        int[] updates = ps.executeBatch();
        conn.commit();
        // This is the number of batched statements, not the number of rows changed.
        return updates.length;
      }
      catch (SQLException ex)
      {
        conn.rollback();
        // Rethrown after the rollback so the outer catch logs it and returns -1.
        throw ex;
      }
      finally
      {
        conn.setAutoCommit(previous);
      }
    }
    catch (SQLException ex)
    {
      plugin.getLogger().warning("SQL batch failed (" + ex.getMessage() + "): " + sql);
      return -1;
    }
  }

  public static void bind(PreparedStatement ps, Object... params) throws SQLException
  {
    if (params == null) return;
    // JDBC parameters are 1-based: params[0] binds to the first placeholder.
    for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
  }

  public boolean usingLocalFile() { return usingLocalFile; }
  public String description() { return description; }

  public void close()
  {
    // Safe to call repeatedly: an already closed pool is skipped.
    if (dataSource != null && !dataSource.isClosed()) dataSource.close();
  }

  @FunctionalInterface
  public interface RowReader<T>
  {
    T read(ResultSet rs) throws SQLException;
  }
}
