// Stand-in for the ShadowBattlePass API: net.lorletix.battlepass.api.ShadowBattlePassAPI, the service
// the "ShadowBattlePass" plug-in registers. Only the members ShadowQuests's BattlePassBridge reflects.
package net.lorletix.battlepass.api;

import java.util.UUID;

/** Pass points (XP) and tiers per player. */
public interface ShadowBattlePassAPI {

    void addXp(UUID player, long amount, String source);

    void addTiers(UUID player, int tiers, String source);

    int tier(UUID player);
}
