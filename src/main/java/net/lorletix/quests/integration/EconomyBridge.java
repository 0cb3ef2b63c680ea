package net.lorletix.quests.integration;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.quests.QuestsCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Conector de dinero con detección de tres niveles: la API de ShadowEconomy
 * si responde, cualquier economía Vault en su defecto (vía ServicesManager,
 * sin depender de la librería), o nada, en cuyo caso las quests con recompensa
 * en dinero se entregan sin dinero y con un aviso, nunca rompen.
 *
 * Además expone la parte de ShadowEconomy que no existe en Vault, tokens y
 * patrimonio, por reflexión igual que el resto de conectores.
 */
public final class EconomyBridge {

  private static final String SHADOW_API =
      "net.lorletix.economy.api.ShadowEconomyAPI";

  private final QuestsCore core;

  // ShadowEconomy
  private Object shadow;
  private Method mBalance, mHas, mWithdraw, mDeposit, mFormat,
      mDefaultCurrency, mNetWorth, mTokens, mTokenBalance, mMintTokens;

  // Vault, cualquier economía que inscriba su proveedor
  private Object vault;
  private Method vBalance, vHas, vWithdraw, vDeposit, vFormat;

  private boolean warned;
  private String status = "absent";

  public EconomyBridge(QuestsCore core) {
    this.core = core;
  }

  /** Detecta el backend disponible. */
  public void detect() {
    // ShadowEconomy is preferred. Vault is tried only if ShadowEconomy cannot be attached.
    shadow = null;
    vault = null;
    if (attachShadow()) {
      status = "ShadowEconomy";
      return;
    }
    if (attachVault()) {
      status = "Vault";
      return;
    }
    status = "absent";
  }

  private boolean attachShadow() {
    try {
      Class<?> cls = Class.forName(SHADOW_API);
      RegisteredServiceProvider<?> reg =
          Bukkit.getServicesManager().getRegistration(cls);
      if (reg == null) {
        return false;
      }
      shadow = reg.getProvider();
      if (shadow == null) {
        return false;
      }
      Class<?> c = shadow.getClass();
      // These methods are required. A missing one jumps to the catch, which clears shadow so a
      // half-bound provider is never used.
      mBalance = c.getMethod("balance", UUID.class, String.class);
      mHas = c.getMethod("has", UUID.class, double.class, String.class);
      mWithdraw = c.getMethod("withdraw", UUID.class, double.class,
          String.class, String.class);
      mDeposit = c.getMethod("deposit", UUID.class, double.class,
          String.class, String.class);
      mFormat = c.getMethod("format", double.class, String.class);
      mDefaultCurrency = c.getMethod("defaultCurrency");
      // Estas son opcionales: su ausencia no tumba el conector, solo quita
      // la operación concreta.
      mNetWorth = opt(c, "netWorth", UUID.class);
      mTokens = opt(c, "tokens");
      mTokenBalance = opt(c, "tokenBalance", UUID.class, String.class);
      mMintTokens = opt(c, "mintTokens", UUID.class, String.class, double.class);
      return true;
    } catch (Throwable absent) {
      shadow = null;
      return false;
    }
  }

  private boolean attachVault() {
    try {
      // Looked up by name so the Vault library is not needed to compile or run.
      Class<?> cls = Class.forName("net.milkbowl.vault.economy.Economy");
      RegisteredServiceProvider<?> reg =
          Bukkit.getServicesManager().getRegistration(cls);
      if (reg == null) {
        return false;
      }
      vault = reg.getProvider();
      if (vault == null) {
        return false;
      }
      Class<?> c = vault.getClass();
      vBalance = c.getMethod("getBalance", OfflinePlayer.class);
      vHas = c.getMethod("has", OfflinePlayer.class, double.class);
      vWithdraw = c.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
      vDeposit = c.getMethod("depositPlayer", OfflinePlayer.class, double.class);
      vFormat = opt(c, "format", double.class);
      return true;
    } catch (Throwable absent) {
      vault = null;
      return false;
    }
  }

  private static Method opt(Class<?> c, String name, Class<?>... params) {
    try {
      return c.getMethod(name, params);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /** ¿Hay algún backend capaz de entregar dinero? */
  public boolean available() {
    return shadow != null || vault != null;
  }

  /** Nombre del backend detectado. */
  public String status() {
    return status;
  }

  // Sin backend las consultas responden 0, false o vacío sin avisar; solo
  // deposit avisa una vez.

  /** ¿El motor expone la operación sobre tokens? */
  public boolean hasTokens() {
    return shadow != null && mTokenBalance != null;
  }

  /** ¿El motor expone el patrimonio? */
  public boolean hasMarket() {
    return shadow != null && mNetWorth != null;
  }

  /** Saldo por defecto del jugador, o 0 sin economía. */
  public double balance(UUID uuid) {
    if (uuid == null) {
      return 0d;
    }
    if (shadow != null) {
      // Null is passed as the currency argument.
      Object r = call(mBalance, shadow, uuid, null);
      return toDouble(r);
    }
    if (vault != null) {
      Object r = call(vBalance, vault, Bukkit.getOfflinePlayer(uuid));
      return toDouble(r);
    }
    return 0d;
  }

  /** Abona amount y devuelve si se hizo. Sin backend avisa una vez. */
  public boolean deposit(UUID uuid, double amount, String currency, String source) {
    if (uuid == null || amount <= 0d) {
      return false;
    }
    if (shadow != null) {
      Object r = call(mDeposit, shadow, uuid, amount, currency, source);
      // Only an explicit Boolean false means the deposit was refused.
      return !(r instanceof Boolean) || (Boolean) r;
    }
    if (vault != null) {
      call(vDeposit, vault, Bukkit.getOfflinePlayer(uuid), amount);
      return true;
    }
    // With no backend the warning is logged only once. Later calls return false silently.
    if (!warned) {
      warned = true;
      core.logger().warning("[economy] no economy installed: money rewards "
          + "are not delivered. Install ShadowEconomy or a Vault economy "
          + "plugin.");
    }
    return false;
  }

  /** Quita amount y devuelve si se hizo. */
  public boolean withdraw(UUID uuid, double amount, String currency, String source) {
    if (uuid == null || amount <= 0d) {
      return false;
    }
    if (shadow != null) {
      Object r = call(mWithdraw, shadow, uuid, amount, currency, source);
      return !(r instanceof Boolean) || (Boolean) r;
    }
    if (vault != null) {
      call(vWithdraw, vault, Bukkit.getOfflinePlayer(uuid), amount);
      return true;
    }
    return false;
  }

  /** ¿Tiene al menos amount en la moneda por defecto? */
  public boolean has(UUID uuid, double amount) {
    if (uuid == null) {
      return false;
    }
    if (shadow != null) {
      Object r = call(mHas, shadow, uuid, amount, null);
      // Requires an explicit true. A failed call or any other result reads as not enough money.
      return r instanceof Boolean && (Boolean) r;
    }
    if (vault != null) {
      Object r = call(vHas, vault, Bukkit.getOfflinePlayer(uuid), amount);
      return r instanceof Boolean && (Boolean) r;
    }
    return false;
  }

  /** El importe con formato bonito, o el entero a secas sin economía. */
  public String format(double amount) {
    if (shadow != null && mFormat != null) {
      Object s = call(mFormat, shadow, amount, null);
      if (s != null) {
        return String.valueOf(s);
      }
    }
    if (vault != null && vFormat != null) {
      Object s = call(vFormat, vault, amount);
      if (s != null) {
        return String.valueOf(s);
      }
    }
    // The cast truncates toward zero: 12.9 gives "12" and -3.7 gives "-3".
    return String.valueOf((long) amount);
  }

  /** Moneda por defecto de ShadowEconomy, o la cadena vacía si no la hay. */
  public String defaultCurrency() {
    if (shadow != null && mDefaultCurrency != null) {
      Object r = call(mDefaultCurrency, shadow);
      if (r != null) {
        return String.valueOf(r);
      }
    }
    return "";
  }

  /**
   * Reparte amount tokens recién acuñados. Vault no conoce los tokens, así que
   * sin ShadowEconomy no hace nada y devuelve false.
   */
  public boolean mintTokens(UUID uuid, String tokenId, double amount) {
    if (shadow == null || mMintTokens == null || uuid == null || amount <= 0d) {
      return false;
    }
    call(mMintTokens, shadow, uuid, tokenId, amount);
    return true;
  }

  /** Saldo en tokens, o 0 sin ShadowEconomy. */
  public long tokenBalance(UUID uuid, String tokenId) {
    if (shadow == null || mTokenBalance == null || uuid == null) {
      return 0L;
    }
    // Fractional token balances are truncated, so 4.8 gives 4.
    return (long) toDouble(call(mTokenBalance, shadow, uuid, tokenId));
  }

  /** Tokens definidos en el motor. Sin motor, ninguno. */
  @SuppressWarnings("unchecked")
  public List<String> tokenIds() {
    if (shadow == null || mTokens == null) {
      return List.of();
    }
    Object r = call(mTokens, shadow);
    if (!(r instanceof List)) {
      return List.of();
    }
    // Elements are turned into text with String.valueOf, so a null element becomes "null".
    List<String> out = new ArrayList<>(((List<Object>) r).size());
    for (Object o : (List<Object>) r) {
      out.add(String.valueOf(o));
    }
    return out;
  }

  /** Patrimonio en la moneda por defecto, o 0 si el motor no lo expone. */
  public long netWorth(UUID uuid) {
    if (shadow == null || mNetWorth == null || uuid == null) {
      return 0L;
    }
    return (long) toDouble(call(mNetWorth, shadow, uuid));
  }

  /** Invocación por reflexión que reporta el error y devuelve null. */
  private Object call(Method m, Object target, Object... args) {
    // A missing method or target yields null, which the callers turn into 0, false or an empty
    // result.
    if (m == null || target == null) {
      return null;
    }
    try {
      return m.invoke(target, args);
    } catch (Throwable t) {
      // A failure inside the provider arrives wrapped in InvocationTargetException. Non-Exception
      // throwables are wrapped so the error reporter accepts them.
      core.errors().report(t instanceof Exception
          ? (Exception) t : new RuntimeException(t), "economy: " + m.getName());
      return null;
    }
  }

  private static double toDouble(Object o) {
    // Non-numeric values, including null, become 0.
    if (o instanceof BigDecimal) {
      return ((BigDecimal) o).doubleValue();
    }
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    return 0d;
  }
}
