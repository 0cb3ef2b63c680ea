/*
 * Links quests to the battle pass plugin found at runtime in the Bukkit services registry,
 * reaching it only by reflection. detect() looks up the provider, resolves its addXp, addTiers and
 * tier methods, then calls listen(), which registers a single executor for the pass's
 * quest-complete event. Each such event becomes one unit of "quest_complete" objective progress
 * with the id "pass:" plus the quest id. Reward calls return false and warn once when the API or
 * method is missing, while tier reads fall back to 0.
 */
package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Conector con ShadowBattlePass: le da XP o niveles al pase y, por el evento
 * QuestCompleteEvent, trata las quests del pase como progreso de los
 * objetivos "quest_complete" con el prefijo "pass:".
 */
public final class BattlePassBridge implements Listener {

  /**
   * Class names are loaded by Class.forName, so this class loads even when the pass plugin is
   * absent.
   */
  private static final String API = "net.lorletix.battlepass.api.ShadowBattlePassAPI";
  private static final String QUEST_EVENT =
      "net.lorletix.battlepass.api.event.QuestCompleteEvent";

  private final QuestsCore core;
  /**
   * Null means no provider; every public call checks available() before touching the methods.
   */
  private Object api;
  private Method mAddXp;
  private Method mAddTiers;
  private Method mTier;
  /**
   * Set only after registration succeeds, so repeated detect() calls never register a second
   * executor.
   */
  private boolean listening;
  /**
   * Never reset by detect(), so the missing-pass warning is logged at most once per bridge
   * instance.
   */
  private boolean warned;
  private String status = "absent";

  public BattlePassBridge(QuestsCore core) {
    this.core = core;
  }

  public void detect() {
    api = null;
    mAddXp = null;
    mAddTiers = null;
    try {
      Class<?> cls = Class.forName(API);
      RegisteredServiceProvider<?> reg =
          Bukkit.getServicesManager().getRegistration(cls);
      if (reg == null || reg.getProvider() == null) {
        status = "absent";
      } else {
        api = reg.getProvider();
        Class<?> c = api.getClass();
        // Each missing method becomes null through opt, so a partial API still enables the
        // operations it does expose.
        mAddXp = opt(c, "addXp", UUID.class, long.class, String.class);
        mAddTiers = opt(c, "addTiers", UUID.class, int.class, String.class);
        mTier = opt(c, "tier", UUID.class);
        status = "ShadowBattlePass";
      }
    } catch (Throwable absent) {
      api = null;
      status = "absent";
    }
    // Runs on every detect, even when absent; listen() then returns at once.
    listen();
  }

  private static Method opt(Class<?> c, String name, Class<?>... params) {
    try {
      return c.getMethod(name, params);
    } catch (Throwable ignored) {
      return null;
    }
  }

  public boolean available() {
    return api != null;
  }

  public String status() {
    return status;
  }

  /** Suma amount puntos al pase; devuelve si se entregaron. */
  public boolean addXp(Player p, long amount, String source) {
    if (!available() || mAddXp == null) {
      warnMissing();
      return false;
    }
    try {
      mAddXp.invoke(api, p.getUniqueId(), amount, source);
      return true;
    } catch (Throwable t) {
      // report accepts only Exception, so an Error thrown by the call is wrapped in a
      // RuntimeException.
      core.errors().report(t instanceof Exception
          ? (Exception) t : new RuntimeException(t), "battlepass addXp");
      return false;
    }
  }

  public boolean addTiers(Player p, int tiers, String source) {
    if (!available() || mAddTiers == null) {
      warnMissing();
      return false;
    }
    try {
      mAddTiers.invoke(api, p.getUniqueId(), tiers, source);
      return true;
    } catch (Throwable t) {
      core.errors().report(t instanceof Exception
          ? (Exception) t : new RuntimeException(t), "battlepass addTiers");
      return false;
    }
  }

  public long tier(UUID uuid) {
    if (!available() || mTier == null || uuid == null) {
      return 0L;
    }
    try {
      Object v = mTier.invoke(api, uuid);
      // A null or non-numeric result counts as tier 0, the same as any failure.
      return v instanceof Number ? ((Number) v).longValue() : 0L;
    } catch (Throwable t) {
      return 0L;
    }
  }

  private void warnMissing() {
    if (warned) {
      return;
    }
    warned = true;
    core.logger().warning("[battlepass] ShadowBattlePass is not running (not "
        + "installed, or without a licence): rewards in pass points or tiers "
        + "are skipped. Everything else in the quest is delivered normally.");
  }

  private void listen() {
    if (listening || api == null) {
      return;
    }
    Class<? extends Event> evt = eventClass(QUEST_EVENT);
    if (evt == null) {
      return;
    }
    Method getPlayer = method(evt, "player");
    Method getQuestId = method(evt, "questId");
    if (getPlayer == null || getQuestId == null) {
      return;
    }
    // Returns early for any event that is not an instance of the resolved class before invoking
    // the reflected getters.
    EventExecutor executor = (listener, event) -> {
      if (!evt.isInstance(event)) {
        return;
      }
      try {
        Object pObj = getPlayer.invoke(event);
        Object qObj = getQuestId.invoke(event);
        Player p = pObj instanceof Player ? (Player) pObj : null;
        if (p == null || qObj == null) {
          return;
        }
        // Runs on the player's entity scheduler; for a quest id "daily_1" this adds 1 to
        // objectives named "pass:daily_1".
        core.scheduler().entity(p, () ->
            core.objectives().named(p, "quest_complete", 1L,
                "pass:" + qObj, p.getLocation()));
      } catch (Throwable t) {
        core.errors().report(t instanceof Exception
            ? (Exception) t : new RuntimeException(t), "battle pass event");
      }
    };
    // Uses MONITOR priority and ignoreCancelled true, so only events left uncancelled after every
    // other listener count.
    Bukkit.getPluginManager().registerEvent(evt, this, EventPriority.MONITOR,
        executor, core.plugin(), true);
    listening = true;
    core.logger().info("Battle pass: the pass quests feed the "
        + "'quest_complete' objectives with the 'pass:' prefix.");
  }

  @SuppressWarnings("unchecked")
  private Class<? extends Event> eventClass(String name) {
    try {
      Class<?> c = Class.forName(name);
      if (!Event.class.isAssignableFrom(c)) {
        return null;
      }
      return (Class<? extends Event>) c;
    } catch (Throwable absentEvent) {
      return null;
    }
  }

  private static Method method(Class<?> c, String name) {
    try {
      return c.getMethod(name);
    } catch (Throwable ignored) {
      return null;
    }
  }
}
