package net.lorletix.quests.core.storage;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The database schema: players, quests, progress per objective, delivered
 * items, active quests, history and the sync events.
 */
public final class Schema
{
  private Schema() {}

  static List<String> statements(Database db)
  {
    // Recovers the prefix by stripping "meta" from tMeta: "sq_meta" gives "sq_".
    return statements(db.tMeta.substring(0, db.tMeta.length() - "meta".length()));
  }

  /** The table statements with the table prefix. */
  public static List<String> statements(String prefix)
  {
    String tMeta = prefix + "meta";
    String tPlayers = prefix + "players";
    String tQuests = prefix + "quests";
    String tProgress = prefix + "progress";
    String tActive = prefix + "active";
    String tDelivered = prefix + "delivered";
    String tHistory = prefix + "history";
    String tSync = prefix + "sync";
    List<String> sql = new ArrayList<>();

    // Key/value table; the schema version is stored under the key "schema-version".
    sql.add("CREATE TABLE IF NOT EXISTS " + tMeta
        + " (k VARCHAR(64) NOT NULL PRIMARY KEY,v VARCHAR(255) NULL)");

    // CHAR(36) fits the canonical hyphenated UUID text.
    sql.add("CREATE TABLE IF NOT EXISTS " + tPlayers
        + " (uuid CHAR(36) NOT NULL PRIMARY KEY,name VARCHAR(16) NULL,"
        + "first_seen BIGINT NOT NULL DEFAULT 0,last_seen BIGINT NOT NULL DEFAULT 0,locale VARCHAR(8) NULL)");

    sql.add("CREATE TABLE IF NOT EXISTS " + tQuests
        + " (uuid CHAR(36) NOT NULL,quest VARCHAR(96) NOT NULL,cycle VARCHAR(24) NOT NULL,"
        + "state TINYINT NOT NULL DEFAULT 0,assigned_at BIGINT NOT NULL DEFAULT 0,"
        + "done_at BIGINT NOT NULL DEFAULT 0,claimed_at BIGINT NOT NULL DEFAULT 0,"
        + "completions INT NOT NULL DEFAULT 0,PRIMARY KEY (uuid, quest, cycle))");

    sql.add("CREATE TABLE IF NOT EXISTS " + tProgress
        + " (uuid CHAR(36) NOT NULL,quest VARCHAR(96) NOT NULL,cycle VARCHAR(24) NOT NULL,"
        + "obj SMALLINT NOT NULL,amount BIGINT NOT NULL DEFAULT 0,"
        + "PRIMARY KEY (uuid, quest, cycle, obj))");

    // item_hash is part of the key, so each distinct hash gets its own running amount.
    sql.add("CREATE TABLE IF NOT EXISTS " + tDelivered
        + " (uuid CHAR(36) NOT NULL,quest VARCHAR(96) NOT NULL,cycle VARCHAR(24) NOT NULL,"
        + "item_hash CHAR(64) NOT NULL,item TEXT NOT NULL,amount BIGINT NOT NULL DEFAULT 0,"
        + "PRIMARY KEY (uuid, quest, cycle, item_hash))");

    sql.add("CREATE TABLE IF NOT EXISTS " + tActive
        + " (uuid CHAR(36) NOT NULL,pool VARCHAR(64) NOT NULL,cycle VARCHAR(24) NOT NULL,"
        + "quests TEXT NULL,rolled_at BIGINT NOT NULL DEFAULT 0,PRIMARY KEY (uuid, pool, cycle))");

    // This id is what Database.insert returns as the generated key.
    sql.add("CREATE TABLE IF NOT EXISTS " + tHistory
        + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,uuid CHAR(36) NOT NULL,ts BIGINT NOT NULL,"
        + "type VARCHAR(24) NOT NULL,quest VARCHAR(96) NULL,detail VARCHAR(255) NULL,amount BIGINT NOT NULL DEFAULT 0)");

    sql.add("CREATE TABLE IF NOT EXISTS " + tSync
        + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,server VARCHAR(48) NOT NULL,type VARCHAR(32) NOT NULL,"
        + "payload VARCHAR(512) NULL,created_at BIGINT NOT NULL)");

    return sql;
  }

  /** The indexes for this database's table prefix. */
  private static List<String> indexes(Database db)
  {
    return indexes(db.tMeta.substring(0, db.tMeta.length() - "meta".length()));
  }

  /** The indexes with the table prefix, like {@linkplain #statements(String)}. */
  public static List<String> indexes(String prefix)
  {
    List<String> sql = new ArrayList<>();
    sql.add("CREATE INDEX idx_sq_quests_state ON " + prefix + "quests (uuid, cycle, state)");
    sql.add("CREATE INDEX idx_sq_quests_done ON " + prefix + "quests (quest, state)");
    sql.add("CREATE INDEX idx_sq_quests_purge ON " + prefix + "quests (state, done_at)");
    sql.add("CREATE INDEX idx_sq_progress_quest ON " + prefix + "progress (uuid, cycle)");
    sql.add("CREATE INDEX idx_sq_delivered_quest ON " + prefix + "delivered (uuid, quest, cycle)");
    sql.add("CREATE INDEX idx_sq_history_player ON " + prefix + "history (uuid, ts)");
    sql.add("CREATE INDEX idx_sq_sync_read ON " + prefix + "sync (id, created_at)");
    sql.add("CREATE INDEX idx_sq_players_name ON " + prefix + "players (name)");
    return sql;
  }

  /**
   * Whether the engine understands {@code CREATE INDEX IF NOT EXISTS}:
   * decided on the actual engine's product name, true only for H2.
   */
  private static boolean indexIfNotExists(Statement st)
  {
    try
    {
      String product = st.getConnection().getMetaData().getDatabaseProductName();
      // Only an engine whose product name starts with "H2" gets IF NOT EXISTS; the others rely on
      // alreadyThere.
      return product != null && product.startsWith("H2");
    }
    catch (SQLException ex)
    {
      // If the engine cannot be identified, plain CREATE INDEX is used and a duplicate is filtered
      // by alreadyThere.
      return false;
    }
  }

  /** Makes an index creation idempotent where the engine allows it. */
  static String createIndex(String sql, boolean supportsIfNotExists)
  {
    return supportsIfNotExists
        ? sql.replaceFirst("^CREATE INDEX ", "CREATE INDEX IF NOT EXISTS ")
        : sql;
  }

  /** Whether the error only means the index is already there, by error code 1061 or 42111 or by message. */
  static boolean alreadyThere(SQLException ex)
  {
    // 1061 is MySQL/MariaDB's duplicate key name code and 42111 is H2's index-already-exists code;
    // the message check covers drivers that report other codes.
    if (ex.getErrorCode() == 1061 || ex.getErrorCode() == 42111) return true;
    String message = ex.getMessage();
    if (message == null) return false;
    String lower = message.toLowerCase(Locale.ROOT);
    return lower.contains("already exists") || lower.contains("duplicate key name");
  }
  /** Creates the missing indexes; anything else that goes wrong returns as text to register. */
  static List<String> createIndexes(Database db, Statement st)
  {
    boolean ifNotExists = indexIfNotExists(st);
    List<String> failures = new ArrayList<>();
    for (String sql : indexes(db))
    {
      try
      {
        st.executeUpdate(createIndex(sql, ifNotExists));
      }
      catch (SQLException ex)
      {
        // An index that already exists is not a failure, so a restart on an existing database logs
        // nothing.
        if (alreadyThere(ex)) continue;
        failures.add(sql + " -> " + ex.getMessage());
      }
    }
    return failures;
  }

  /**
   * Brings an existing database up to the current schema version.
   *
   * The version is read and written in the meta table; when it already
   * matches, nothing is written.
   */
  static void migrate(Database db, Statement st)
  {
    // No table changes happen here: any other version, higher or lower, is simply overwritten with
    // VERSION.
    int current = readVersion(db);
    if (current == VERSION) return;
    writeVersion(db);
  }

  /** The version recorded on the database, or 0 if none. */
  private static int readVersion(Database db)
  {
    Long found = db.first("SELECT v FROM " + db.tMeta + " WHERE k = ?",
        rs ->
        {
          // A null or non-numeric value makes parseLong throw NumberFormatException, so it counts
          // as version 0 and is rewritten.
          try { return Long.parseLong(rs.getString(1)); }
          catch (NumberFormatException ignored) { return 0L; }
        }, "schema-version");
    // null here means the row is missing or the query failed; both are treated as version 0.
    return found == null ? 0 : found.intValue();
  }

  /** The writes are plain upserts and tolerant: a failure here does not stop the boot. */
  private static void writeVersion(Database db)
  {
    // Update first, insert if nothing changed: 0 means no row yet, -1 a failure; either way the
    // insert is tried, and its failure is only logged.
    int updated = db.update("UPDATE " + db.tMeta + " SET v = ? WHERE k = ?", String.valueOf(VERSION), "schema-version");
    if (updated <= 0)
      db.update("INSERT INTO " + db.tMeta + " (k, v) VALUES (?,?)", "schema-version", String.valueOf(VERSION));
  }

  /** Latest schema version. */
  public static final int VERSION = 2;

  /** Upsert for adding progress atomically. */
  public static String increment(Database db)
  {
    return increment(db.tProgress);
  }

  /** Upsert of one delivered-item count; the table comes with {@code storage.table-prefix}. */
  public static String addDelivered(String deliveredTable)
  {
    return "INSERT INTO " + deliveredTable
        + " (uuid, quest, cycle, item_hash, item, amount) VALUES (?, ?, ?, ?, ?, ?)"
        + " ON DUPLICATE KEY UPDATE amount = amount + VALUES(amount)";
  }

  /** Upsert for adding progress atomically; the table comes with {@code storage.table-prefix}. */
  public static String increment(String progressTable)
  {
    return "INSERT INTO " + progressTable
        + " (uuid, quest, cycle, obj, amount) VALUES (?,?,?,?,?)"
        + " ON DUPLICATE KEY UPDATE amount = amount + VALUES(amount)";
  }

  /** Raises progress, never decreases it. */
  public static String raise(Database db)
  {
    return raise(db.tProgress);
  }

  /** Raises progress, never decreases it, using the two-argument {@code GREATEST}. */
  public static String raise(String progressTable)
  {
    return "INSERT INTO " + progressTable
        + " (uuid, quest, cycle, obj, amount) VALUES (?,?,?,?,?)"
        + " ON DUPLICATE KEY UPDATE amount = GREATEST(amount, VALUES(amount))";
  }
}
