package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.List;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Conector con ShadowCommand por la fachada ShadowCommandAPI: condiciones
 * "scmd:" de los requisitos y recompensas de tipo guion. Sin la fachada las
 * condiciones se dan por cumplidas y los guiones se omiten con aviso,
 * repartiendo el resto.
 */
public final class CommandBridge {

  private static final String API = "net.lorletix.command.api.ShadowCommandAPI";

  private final QuestsCore core;
  private Object api;
  private Method mTest;
  private Method mRun;
  private Method mResolve;
  private boolean warnedTest, warnedRun;
  private String status = "absent";

  public CommandBridge(QuestsCore core) {
    this.core = core;
  }

  /** Enlaza la fachada desde el ServicesManager. */
  public void detect() {
    // All three methods are required. If any one is missing, the catch leaves the bridge absent.
    api = null;
    try {
      Class<?> cls = Class.forName(API);
      RegisteredServiceProvider<?> reg =
          Bukkit.getServicesManager().getRegistration(cls);
      if (reg == null || reg.getProvider() == null) {
        status = "absent";
        return;
      }
      api = reg.getProvider();
      Class<?> c = api.getClass();
      mTest = c.getMethod("test", CommandSender.class, String.class);
      mRun = c.getMethod("run", CommandSender.class, List.class);
      mResolve = c.getMethod("resolve", CommandSender.class, String.class);
      status = "ShadowCommand";
    } catch (Throwable absent) {
      api = null;
      status = "absent";
    }
  }

  public boolean available() {
    return api != null;
  }

  public String status() {
    return status;
  }

  /** Evalúa la expresión, o null si no hay motor (las quests las dan por ciertas). */
  public Boolean test(CommandSender who, String expression) {
    if (!available() || mTest == null) {
      // Logged once per instance.
      if (!warnedTest) {
        warnedTest = true;
        core.logger().info("[scmd] ShadowCommand is not installed: the "
            + "'scmd:' conditions of the quests count as met.");
      }
      return null;
    }
    try {
      Object r = mTest.invoke(api, who, expression);
      return r instanceof Boolean ? (Boolean) r : null;
    } catch (Throwable t) {
      core.errors().report(
          t instanceof Exception ? (Exception) t : new RuntimeException(t),
          "scmd condition: " + expression);
      return null;
    }
  }

  /** Ejecuta el guion; devuelve false si se omite o falla. */
  public boolean run(CommandSender who, List<String> lines) {
    // An empty script returns false before the engine check, so it never triggers the
    // missing-engine warning.
    if (lines == null || lines.isEmpty()) {
      return false;
    }
    if (!available() || mRun == null) {
      if (!warnedRun) {
        warnedRun = true;
        core.logger().warning("[scmd] ShadowCommand is not installed: rewards "
            + "of type SCRIPT are skipped. The rest of the quest is "
            + "delivered normally.");
      }
      return false;
    }
    try {
      Object r = mRun.invoke(api, who, lines);
      // Only an explicit Boolean false is a failure. A null or any other result counts as success.
      return !(r instanceof Boolean) || (Boolean) r;
    } catch (Throwable t) {
      core.errors().report(
          t instanceof Exception ? (Exception) t : new RuntimeException(t),
          "script reward");
      return false;
    }
  }

  /** Resuelve placeholders, o el texto intacto sin motor. */
  public String resolve(CommandSender who, String text) {
    if (!available() || mResolve == null || text == null) {
      return text;
    }
    try {
      Object r = mResolve.invoke(api, who, text);
      // A null result falls back to the untouched text.
      return r == null ? text : String.valueOf(r);
    } catch (Throwable t) {
      return text;
    }
  }
}
