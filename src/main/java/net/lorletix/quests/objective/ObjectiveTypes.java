/*
 * Builds a registry of quest objective types. It is filled with built-in types when constructed
 * and can be extended through register. Each type is stored under its normalised id in insertion
 * order, and each alias maps to the normalised id of the first type that claimed it. Lookups go
 * from get, which tries the id map first and then the alias map. Category and tracker queries walk
 * the id map in registration order, so their results follow the order in which types were added.
 */
package net.lorletix.quests.objective;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.quests.objective.ObjectiveType.Filter;
import org.bukkit.Material;

/**
 * Registry of every known objective type, looked up by id or alias.
 *
 * <p>Ids and aliases are normalised (trimmed, lower case, '-' and ' ' turned
 * into '_'). {@code register} never overwrites a type whose id is already taken,
 * and an alias already in use keeps pointing at its first owner.
 */
public final class ObjectiveTypes {
	/**
	 * Tracker names that ofTracker compares against with exact, case-sensitive equality; the
	 * built-in definitions below pass these constants, so their tracker values match these strings
	 * exactly.
	 */
	public static final String T_STATISTIC = "statistic";
	public static final String T_SUITE = "suite";
	public static final String T_PLAYER = "player";
	public static final String T_MOVEMENT = "movement";
	/**
	 * No built-in tracker.
	 */
	public static final String T_API = null;
	/**
	 * Unlike T_API, these trackers are non-null, so a type registered with one of them can be
	 * found by ofTracker.
	 */
	public static final String T_ENTITY = "entity";
	public static final String T_BLOCK = "block";
	public static final String T_ITEM = "item";

	/**
	 * Default instance type used by every helper below; the helpers differ only in which of the
	 * three boolean flags they set, and tracker may be null when T_API is passed.
	 */
	public record Simple(String id, Filter filter, String unit, String category, Material icon, List<String> aliases,
						 boolean amountBased, boolean absolute, boolean requiresTarget,
						 String tracker) implements ObjectiveType {
	}

	/**
	 * Category strings are private, and inCategory matches them exactly without normalising, so a
	 * caller must pass the same lower-case literal (for example "blocks") to get results.
	 */
	private static final String C_BLOCKS = "blocks";
	private static final String C_CREATURES = "creatures";
	private static final String C_ITEMS = "items";
	private static final String C_MOVING = "moving";
	private static final String C_PLAYER = "player";
	private static final String C_ECONOMY = "economy";
	private static final String C_SUITE = "suite";
	private static final String C_OTHER = "other";
	/**
	 * Keyed by the normalised id while the stored type keeps its own id, so ids() can differ in
	 * spelling from what ObjectiveType.id() reports for externally registered types.
	 */
	private final Map<String, ObjectiveType> byId = new LinkedHashMap<>();
	/**
	 * alias -> canonical id
	 */
	private final Map<String, String> byAlias = new LinkedHashMap<>();

	/**
	 * Defaults are installed before any caller can register, so every built-in id is taken first
	 * and a later register with the same normalised id returns false.
	 */
	public ObjectiveTypes() {
		installDefaults();
	}

	// ------------------------------------------------------------------
	// Extension surface
	// ------------------------------------------------------------------

	/**
	 * Registers a type. Returns false without modifying anything when the type has no id or the id is already
	 * taken. Aliases that are already in use stay with their first owner.
	 */
	public boolean register(ObjectiveType aType) {
		// A blank id is rejected here because normalise would turn it into an empty key.
		if (aType == null || aType.id() == null || aType.id().isBlank()) {
			return false;
		}
		String aId = normalise(aType.id());
		// Only ids are checked for clashes, so registering a type with id "cook" succeeds even
		// though "cook" is an alias of item_smelt, and from then on get("cook") returns the new
		// type.
		if (this.byId.containsKey(aId)) {
			return false;
		}
		this.byId.put(aId, aType);
		// This loop is reached only after the id was accepted, so a rejected type never claims
		// aliases; putIfAbsent keeps an earlier owner when two types list the same alias.
		for (String aAlias : aType.aliases()) {
			this.byAlias.putIfAbsent(normalise(aAlias), aId);
		}
		return true;
	}

	public ObjectiveType get(String aName) {
		if (aName == null) {
			return null;
		}
		// Example: " Mob-Spawner Break" normalises to "mob_spawner_break", which is not an id, so
		// the alias branch below maps it to spawner_break.
		String aId = normalise(aName);
		ObjectiveType aFound = this.byId.get(aId);
		// An id always wins over an alias with the same normalised name, even when the alias was
		// registered earlier, so a type always resolves to itself and not to a type listing it as
		// an alias.
		if (aFound != null) {
			return aFound;
		}
		String aCanonical = this.byAlias.get(aId);
		// The alias map stores the canonical id, not the type, so the second lookup goes back
		// through byId.
		return aCanonical == null ? null : this.byId.get(aCanonical);
	}

	/**
	 * True if the name resolves to a registered type, either by id or by alias.
	 */
	public boolean exists(String aName) {
		// Uses the same normalisation as get, so differences in case, hyphens or spaces alone do
		// not affect the answer.
		return get(aName) != null;
	}

	/**
	 * Live view of all registered types.
	 */
	public Collection<ObjectiveType> all() {
		// Registrations made after this call show up through the returned collection.
		return this.byId.values();
	}

	public List<String> ids() {
		// A copy of the normalised keys in registration order; changing it does not affect the
		// registry.
		return new ArrayList<>(this.byId.keySet());
	}

	public int size() {
		// Counts registered types only; aliases are not counted.
		return this.byId.size();
	}

	public List<ObjectiveType> inCategory(String aCategory) {
		List<ObjectiveType> aResult = new ArrayList<>();
		for (ObjectiveType aType : this.byId.values()) {
			// Exact comparison, with no normalisation on either side.
			if (aType.category().equals(aCategory)) {
				aResult.add(aType);
			}
		}
		return aResult;
	}

	public List<String> categories() {
		// A LinkedHashSet keeps first-seen order, so for the defaults the result runs blocks,
		// creatures, items, moving, player, economy, suite, other.
		Set<String> aSeen = new LinkedHashSet<>();
		for (ObjectiveType aType : this.byId.values()) {
			aSeen.add(aType.category());
		}
		return new ArrayList<>(aSeen);
	}

	/**
	 * Ids of every objective counted under the given tracker.
	 */
	public Set<String> ofTracker(String aTracker) {
		Set<String> aResult = new LinkedHashSet<>();
		for (ObjectiveType aType : this.byId.values()) {
			// The argument is the receiver of equals, so types whose tracker is null (T_API) never
			// match, whatever name is passed.
			if (aTracker.equals(aType.tracker())) {
				// Adds the id as the type reports it, not the normalised key.
				aResult.add(aType.id());
			}
		}
		return aResult;
	}

	// ------------------------------------------------------------------

	private static String normalise(String aName) {
		// Trims first, so leading and trailing spaces are removed rather than becoming
		// underscores; only '-' and ' ' are replaced, so other whitespace inside the name stays.
		// Example: " Block-Break " becomes "block_break".
		return aName.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
	}

	// ------------------------------------------------------------------
	// Definition helpers
	// ------------------------------------------------------------------

	private void add(String aId, Filter aFilter, String aUnit, String aCategory, Material aIcon, String aTracker,
					 String... aAliases) {
		// List.of makes the aliases list immutable and throws NullPointerException if any alias is
		// null; all three boolean flags are false here.
		register(new Simple(aId, aFilter, aUnit, aCategory, aIcon, List.of(aAliases), false, false, false, aTracker));
	}

	private void addAmount(String aId, Filter aFilter, String aUnit, String aCategory, Material aIcon, String aTracker,
						   String... aAliases) {
		// Sets only amountBased.
		register(new Simple(aId, aFilter, aUnit, aCategory, aIcon, List.of(aAliases), true, false, false, aTracker));
	}

	private void addLevel(String aId, Filter aFilter, String aUnit, String aCategory, Material aIcon, String aTracker,
						  String... aAliases) {
		// Sets both amountBased and absolute.
		register(new Simple(aId, aFilter, aUnit, aCategory, aIcon, List.of(aAliases), true, true, false, aTracker));
	}

	private void addTargeted(String aId, Filter aFilter, String aUnit, String aCategory, Material aIcon,
							 String aTracker, String... aAliases) {
		// Sets only requiresTarget.
		register(new Simple(aId, aFilter, aUnit, aCategory, aIcon, List.of(aAliases), false, false, true, aTracker));
	}

	/**
	 * The result of register is ignored here, so a clashing id in this list would be skipped
	 * silently; the order of calls also fixes the iteration order used by all(), ids(),
	 * categories() and the other queries.
	 */
	private void installDefaults() {

		// --- Blocks ------------------------------------------------------
		add("block_break", Filter.MATERIAL, "blocks", C_BLOCKS, Material.IRON_PICKAXE,
				T_BLOCK, "break");
		add("block_place", Filter.MATERIAL, "blocks", C_BLOCKS, Material.BRICKS, T_BLOCK,
				"place");
		add("ore_mine", Filter.MATERIAL, "ores", C_BLOCKS, Material.DIAMOND_ORE,
				T_BLOCK, "mine");
		add("crop_harvest", Filter.MATERIAL, "crops", C_BLOCKS, Material.WHEAT, T_BLOCK,
				"harvest");
		add("log_chop", Filter.MATERIAL, "logs", C_BLOCKS, Material.OAK_LOG, T_BLOCK,
				"chop");
		add("bucket_fill", Filter.MATERIAL, "buckets", C_BLOCKS, Material.WATER_BUCKET,
				T_BLOCK);
		add("bucket_empty", Filter.MATERIAL, "buckets", C_BLOCKS, Material.BUCKET,
				T_BLOCK);
		add("container_open", Filter.MATERIAL, "containers", C_BLOCKS, Material.CHEST,
				T_BLOCK);
		// Filter.NONE marks entries that take no material, entity or name filter, unlike the
		// MATERIAL entries above it.
		add("spawner_break", Filter.NONE, "spawners", C_BLOCKS, Material.SPAWNER, T_BLOCK, "mob_spawner_break");

		// --- Creatures ---------------------------------------------------
		add("mob_kill", Filter.ENTITY, "mobs", C_CREATURES, Material.IRON_SWORD, T_ENTITY, "kill");
		add("player_kill", Filter.NONE, "players", C_CREATURES, Material.DIAMOND_SWORD, T_ENTITY, "pvp_kill");
		add("boss_kill", Filter.ENTITY, "bosses", C_CREATURES, Material.DRAGON_HEAD, T_ENTITY);
		add("custom_mob_kill", Filter.NAME, "mobs", C_CREATURES, Material.ZOMBIE_HEAD, T_ENTITY, "mythic_kill");
		add("animal_breed", Filter.ENTITY, "animals", C_CREATURES, Material.WHEAT_SEEDS, T_ENTITY);
		add("animal_tame", Filter.ENTITY, "animals", C_CREATURES, Material.BONE, T_ENTITY);
		add("shear_sheep", Filter.NONE, "sheep", C_CREATURES, Material.SHEARS, T_ENTITY);
		add("villager_cure", Filter.NONE, "villagers", C_CREATURES, Material.GOLDEN_APPLE, T_ENTITY);
		add("raid_win", Filter.NONE, "raids", C_CREATURES, Material.OMINOUS_BOTTLE, T_ENTITY);
		addAmount("damage_deal", Filter.ENTITY, "damage", C_CREATURES, Material.NETHERITE_AXE, T_ENTITY);
		// Aliases need not be English; they are normalised and matched exactly like any other
		// alias.
		addAmount("damage_taken", Filter.NONE, "damage", C_CREATURES, Material.SHIELD, T_ENTITY, "subisci_danno");

		// --- Items -------------------------------------------------------
		add("item_craft", Filter.MATERIAL, "items", C_ITEMS, Material.CRAFTING_TABLE, T_ITEM,
				"craft");
		add("item_smelt", Filter.MATERIAL, "items", C_ITEMS, Material.FURNACE, T_ITEM, "smelt",
				"cook");
		add("item_enchant", Filter.MATERIAL, "items", C_ITEMS, Material.ENCHANTING_TABLE,
				T_ITEM, "enchant");
		add("item_consume", Filter.MATERIAL, "items", C_ITEMS, Material.COOKED_BEEF, T_ITEM);
		add("item_pickup", Filter.MATERIAL, "items", C_ITEMS, Material.HOPPER, T_ITEM);
		add("item_drop", Filter.MATERIAL, "items", C_ITEMS, Material.DROPPER, T_ITEM);
		add("item_brew", Filter.MATERIAL, "potions", C_ITEMS, Material.BREWING_STAND, T_ITEM);
		add("item_fish", Filter.MATERIAL, "catches", C_ITEMS, Material.FISHING_ROD, T_ITEM,
				"fish");
		add("item_repair", Filter.MATERIAL, "items", C_ITEMS, Material.ANVIL, T_ITEM);
		// Passes T_API, so this amount-based type has a null tracker and is never returned by
		// ofTracker.
		addAmount("item_deliver", Filter.MATERIAL, "items", C_ITEMS, Material.CHEST_MINECART,
				T_API);
		add("villager_trade", Filter.MATERIAL, "trades", C_ITEMS, Material.EMERALD, T_ITEM);
		add("anvil_use", Filter.NONE, "uses", C_ITEMS, Material.ANVIL, T_ITEM);
		add("grindstone_use", Filter.NONE, "uses", C_ITEMS, Material.GRINDSTONE, T_ITEM);
		add("smithing_use", Filter.NONE, "uses", C_ITEMS, Material.SMITHING_TABLE, T_ITEM);
		add("firework_launch", Filter.NONE, "fireworks", C_ITEMS, Material.FIREWORK_ROCKET, T_ITEM);

		// --- Moving ------------------------------------------------------
		addAmount("distance_walk", Filter.NONE, "blocks", C_MOVING, Material.LEATHER_BOOTS, T_MOVEMENT, "walk");
		addAmount("distance_sprint", Filter.NONE, "blocks", C_MOVING, Material.FEATHER, T_MOVEMENT, "sprint");
		addAmount("distance_swim", Filter.NONE, "blocks", C_MOVING, Material.HEART_OF_THE_SEA, T_MOVEMENT, "swim");
		addAmount("distance_fly", Filter.NONE, "blocks", C_MOVING, Material.ELYTRA, T_MOVEMENT, "fly");
		addAmount("distance_boat", Filter.NONE, "blocks", C_MOVING, Material.OAK_BOAT, T_MOVEMENT);
		addAmount("distance_minecart", Filter.NONE, "blocks", C_MOVING, Material.MINECART, T_MOVEMENT);
		addAmount("distance_horse", Filter.NONE, "blocks", C_MOVING, Material.SADDLE, T_MOVEMENT);
		add("visit_biome", Filter.NAME, "biomes", C_MOVING, Material.GRASS_BLOCK, T_MOVEMENT);
		add("visit_world", Filter.NAME, "worlds", C_MOVING, Material.END_PORTAL_FRAME, T_MOVEMENT);
		addTargeted("reach_location", Filter.NAME, "places", C_MOVING, Material.COMPASS, T_MOVEMENT, "location");
		// Category and tracker are independent: this type is listed under moving but is counted by
		// the suite tracker.
		add("region_enter", Filter.NAME, "regions", C_MOVING, Material.MAP, T_SUITE);

		// --- Player ------------------------------------------------------
		addAmount("playtime", Filter.NONE, "minutes", C_PLAYER, Material.CLOCK, T_STATISTIC);
		add("login", Filter.NONE, "days", C_PLAYER, Material.OAK_DOOR, T_PLAYER);
		add("death", Filter.NONE, "deaths", C_PLAYER, Material.SKELETON_SKULL, T_PLAYER);
		add("sleep", Filter.NONE, "nights", C_PLAYER, Material.RED_BED, T_PLAYER);
		add("chat_message", Filter.NAME, "messages", C_PLAYER, Material.WRITABLE_BOOK, T_PLAYER);
		add("command_run", Filter.NAME, "commands", C_PLAYER, Material.COMMAND_BLOCK, T_PLAYER);
		add("advancement", Filter.NAME, "advancements", C_PLAYER, Material.KNOWLEDGE_BOOK, T_PLAYER);
		add("portal_enter", Filter.NAME, "portals", C_PLAYER, Material.OBSIDIAN, T_PLAYER);
		addLevel("vanilla_level", Filter.NONE, "levels", C_PLAYER, Material.EXPERIENCE_BOTTLE, T_STATISTIC);
		add("jump", Filter.NONE, "jumps", C_PLAYER, Material.RABBIT_FOOT, T_STATISTIC);

		// --- Economy & integrations --------------------------------------
		add("vote", Filter.NAME, "votes", C_PLAYER, Material.PAPER, T_SUITE);
		addAmount("money_earn", Filter.NAME, "money", C_ECONOMY, Material.GOLD_INGOT, T_SUITE, "earn");
		addAmount("money_spend", Filter.NAME, "money", C_ECONOMY, Material.GOLD_NUGGET, T_SUITE, "spend");
		add("shop_buy", Filter.MATERIAL, "purchases", C_ECONOMY, Material.CHEST_MINECART, T_SUITE);
		add("shop_sell", Filter.MATERIAL, "sales", C_ECONOMY, Material.HOPPER_MINECART, T_SUITE);
		add("auction_sell", Filter.NONE, "sales", C_ECONOMY, Material.LECTERN, T_SUITE);
		addAmount("bank_deposit", Filter.NONE, "money", C_ECONOMY, Material.IRON_DOOR, T_SUITE);
		addAmount("token_earn", Filter.NAME, "tokens", C_ECONOMY, Material.SUNFLOWER, T_SUITE);
		addAmount("token_spend", Filter.NAME, "tokens", C_ECONOMY, Material.GOLD_NUGGET, T_SUITE);
		// addLevel sets absolute in addition to amountBased, unlike token_earn and token_spend
		// above, which use addAmount.
		addLevel("token_hold", Filter.NAME, "tokens", C_ECONOMY, Material.GOLD_BLOCK, T_SUITE);
		addAmount("crypto_buy", Filter.NAME, "money", C_ECONOMY, Material.AMETHYST_SHARD, T_SUITE);
		addAmount("crypto_sell", Filter.NAME, "money", C_ECONOMY, Material.AMETHYST_CLUSTER, T_SUITE);
		addAmount("crypto_profit", Filter.NAME, "money", C_ECONOMY, Material.EMERALD_BLOCK, T_SUITE);
		addLevel("portfolio_value", Filter.NONE, "money", C_ECONOMY, Material.BOOKSHELF, T_SUITE);
		add("crate_open", Filter.NAME, "crates", C_SUITE, Material.ENDER_CHEST, T_SUITE);
		add("game_win", Filter.NAME, "matches", C_SUITE, Material.GOLDEN_HELMET, T_SUITE);
		add("game_play", Filter.NAME, "matches", C_SUITE, Material.IRON_HELMET, T_SUITE);
		add("game_kill", Filter.NAME, "kills", C_SUITE, Material.NETHERITE_SWORD, T_SUITE);
		addLevel("island_level", Filter.NONE, "levels", C_SUITE, Material.GRASS_BLOCK, T_SUITE);
		add("island_mission", Filter.NAME, "missions", C_SUITE, Material.FILLED_MAP, T_SUITE);
		addLevel("pass_tier", Filter.NONE, "tiers", C_SUITE, Material.LADDER, T_SUITE);
		addTargeted("talk_npc", Filter.NAME, "npcs", C_SUITE, Material.VILLAGER_SPAWN_EGG, T_SUITE, "npc");

		// --- Other -------------------------------------------------------
		add("quest_complete", Filter.NAME, "quests", C_OTHER, Material.WRITTEN_BOOK, T_API);
		add("custom", Filter.NAME, "times", C_OTHER, Material.NETHER_STAR, T_API);
	}
}
