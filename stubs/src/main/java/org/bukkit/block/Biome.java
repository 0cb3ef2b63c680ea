// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.block;

import org.bukkit.Keyed;

import standin.item.StandInBiome;

/**
 * A vanilla biome (an interface of constants since Paper 1.21.3). Look one up by key with
 * {@code Registry.BIOME}.
 */
public interface Biome extends Keyed {

    Biome PLAINS = StandInBiome.of("plains");
    Biome SUNFLOWER_PLAINS = StandInBiome.of("sunflower_plains");
    Biome SNOWY_PLAINS = StandInBiome.of("snowy_plains");
    Biome ICE_SPIKES = StandInBiome.of("ice_spikes");
    Biome DESERT = StandInBiome.of("desert");
    Biome SWAMP = StandInBiome.of("swamp");
    Biome MANGROVE_SWAMP = StandInBiome.of("mangrove_swamp");
    Biome FOREST = StandInBiome.of("forest");
    Biome FLOWER_FOREST = StandInBiome.of("flower_forest");
    Biome BIRCH_FOREST = StandInBiome.of("birch_forest");
    Biome DARK_FOREST = StandInBiome.of("dark_forest");
    Biome PALE_GARDEN = StandInBiome.of("pale_garden");
    Biome OLD_GROWTH_BIRCH_FOREST = StandInBiome.of("old_growth_birch_forest");
    Biome OLD_GROWTH_PINE_TAIGA = StandInBiome.of("old_growth_pine_taiga");
    Biome OLD_GROWTH_SPRUCE_TAIGA = StandInBiome.of("old_growth_spruce_taiga");
    Biome TAIGA = StandInBiome.of("taiga");
    Biome SNOWY_TAIGA = StandInBiome.of("snowy_taiga");
    Biome SAVANNA = StandInBiome.of("savanna");
    Biome SAVANNA_PLATEAU = StandInBiome.of("savanna_plateau");
    Biome WINDSWEPT_HILLS = StandInBiome.of("windswept_hills");
    Biome WINDSWEPT_GRAVELLY_HILLS = StandInBiome.of("windswept_gravelly_hills");
    Biome WINDSWEPT_FOREST = StandInBiome.of("windswept_forest");
    Biome WINDSWEPT_SAVANNA = StandInBiome.of("windswept_savanna");
    Biome JUNGLE = StandInBiome.of("jungle");
    Biome SPARSE_JUNGLE = StandInBiome.of("sparse_jungle");
    Biome BAMBOO_JUNGLE = StandInBiome.of("bamboo_jungle");
    Biome BADLANDS = StandInBiome.of("badlands");
    Biome ERODED_BADLANDS = StandInBiome.of("eroded_badlands");
    Biome WOODED_BADLANDS = StandInBiome.of("wooded_badlands");
    Biome MEADOW = StandInBiome.of("meadow");
    Biome CHERRY_GROVE = StandInBiome.of("cherry_grove");
    Biome GROVE = StandInBiome.of("grove");
    Biome SNOWY_SLOPES = StandInBiome.of("snowy_slopes");
    Biome FROZEN_PEAKS = StandInBiome.of("frozen_peaks");
    Biome JAGGED_PEAKS = StandInBiome.of("jagged_peaks");
    Biome STONY_PEAKS = StandInBiome.of("stony_peaks");
    Biome RIVER = StandInBiome.of("river");
    Biome FROZEN_RIVER = StandInBiome.of("frozen_river");
    Biome BEACH = StandInBiome.of("beach");
    Biome SNOWY_BEACH = StandInBiome.of("snowy_beach");
    Biome STONY_SHORE = StandInBiome.of("stony_shore");
    Biome WARM_OCEAN = StandInBiome.of("warm_ocean");
    Biome LUKEWARM_OCEAN = StandInBiome.of("lukewarm_ocean");
    Biome DEEP_LUKEWARM_OCEAN = StandInBiome.of("deep_lukewarm_ocean");
    Biome OCEAN = StandInBiome.of("ocean");
    Biome DEEP_OCEAN = StandInBiome.of("deep_ocean");
    Biome COLD_OCEAN = StandInBiome.of("cold_ocean");
    Biome DEEP_COLD_OCEAN = StandInBiome.of("deep_cold_ocean");
    Biome FROZEN_OCEAN = StandInBiome.of("frozen_ocean");
    Biome DEEP_FROZEN_OCEAN = StandInBiome.of("deep_frozen_ocean");
    Biome MUSHROOM_FIELDS = StandInBiome.of("mushroom_fields");
    Biome DRIPSTONE_CAVES = StandInBiome.of("dripstone_caves");
    Biome LUSH_CAVES = StandInBiome.of("lush_caves");
    Biome DEEP_DARK = StandInBiome.of("deep_dark");
    Biome NETHER_WASTES = StandInBiome.of("nether_wastes");
    Biome WARPED_FOREST = StandInBiome.of("warped_forest");
    Biome CRIMSON_FOREST = StandInBiome.of("crimson_forest");
    Biome SOUL_SAND_VALLEY = StandInBiome.of("soul_sand_valley");
    Biome BASALT_DELTAS = StandInBiome.of("basalt_deltas");
    Biome THE_END = StandInBiome.of("the_end");
    Biome END_HIGHLANDS = StandInBiome.of("end_highlands");
    Biome END_MIDLANDS = StandInBiome.of("end_midlands");
    Biome SMALL_END_ISLANDS = StandInBiome.of("small_end_islands");
    Biome END_BARRENS = StandInBiome.of("end_barrens");
    Biome THE_VOID = StandInBiome.of("the_void");
}
