package net.lorletix.quests.integration;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Detección y entrega de claves de crates. La llave sale por el comando de
 * consola de la instalación detectada o por la plantilla de config.yml, que
 * gana siempre que no esté vacía: <player>, <crate> y <amount> se remplazan y
 * el comando se manda por el planificador global.
 */
public final class CrateBridge {

  private final QuestsCore core;
  private String detected = "absent";
  private boolean warned;

  public CrateBridge(QuestsCore core) {
    this.core = core;
  }

  /** Detecta la instalación presente. */
  public void detect() {
    // The order is the priority: the first enabled plugin in this list wins.
    if (installed("ShadowCrazyChest")) {
      detected = "ShadowCrazyChest";
    } else if (installed("CrazyCrates")) {
      detected = "CrazyCrates";
    } else if (installed("ExcellentCrates")) {
      detected = "ExcellentCrates";
    } else if (installed("SpecializedCrates")) {
      detected = "SpecializedCrates";
    } else {
      detected = "absent";
    }
  }

  private boolean installed(String name) {
    Plugin p = Bukkit.getPluginManager().getPlugin(name);
    // An installed but disabled plugin counts as absent.
    return p != null && p.isEnabled();
  }

  /**
   * Disponible si hay instalación detectada o si la config trae la plantilla
   * propia.
   */
  public boolean available() {
    return !detected.equals("absent")
        || (core.settings().crateGiveCommand() != null
        && !core.settings().crateGiveCommand().isBlank());
  }

  public String status() {
    return detected;
  }

  /** Da amount claves de crate y devuelve si se entregaron. */
  public boolean giveKey(Player player, String crate, int amount) {
    if (player == null || crate == null || amount <= 0) {
      return false;
    }
    // A non-blank config template always wins over the default for the detected plugin.
    String template = core.settings().crateGiveCommand();
    if (template == null || template.isBlank()) {
      template = defaultTemplate();
    }
    if (template == null) {
      if (!warned) {
        warned = true;
        core.logger().warning("[crate] no crate plugin found and "
            + "integrations.crates.give-command is empty, so "
            + amount + " keys of '" + crate + "' were not delivered. "
            + "Write your plugin's command in config.yml.");
      }
      return false;
    }
    String text = template
        .replace("<player>", Ids.commandArgument(player.getName()))
        .replace("<crate>", crate)
        .replace("<amount>", String.valueOf(amount));
    // The result is true as soon as the command is queued. A failing command is only reported
    // later, not returned.
    core.scheduler().global(() -> {
      try {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text);
      } catch (Exception e) {
        core.errors().report(e, "crate command: " + text);
      }
    });
    return true;
  }

  // Plantillas por defecto según la familia detectada.

  private String defaultTemplate() {
    switch (detected) {
      case "ShadowCrazyChest":
        return "key give <player> <crate> <amount>";
      case "CrazyCrates":
        // CrazyCrates takes the player name last, unlike the other templates.
        return "crazycrates give physical <crate> <amount> <player>";
      case "ExcellentCrates":
      case "SpecializedCrates":
        return "crates key give <player> <crate> <amount>";
      default:
        return null;
    }
  }
}
