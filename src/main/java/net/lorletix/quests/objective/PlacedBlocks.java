package net.lorletix.quests.objective;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;

/**
 * Bounded memory of marked block positions. Once the limit is exceeded the
 * oldest entry is dropped.
 */
public final class PlacedBlocks {

    private final Set<Position> placed;
    private final int limit;

    public PlacedBlocks(int aLimit) {
        // Never below 256.
        this.limit = Math.max(256, aLimit);
        // Insertion order, so eviction drops the earliest-marked position. Marking or checking a
        // position already held does not refresh it.
        this.placed = Collections.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<Position, Boolean>(
                this.limit + 64, 0.75F, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Position, Boolean> aEldest) {
                // Checked after every insert, so the size never stays above limit.
                return size() > PlacedBlocks.this.limit;
            }
        }));
    }

    /**
     * World plus packed coordinates: 26 bits each for X and Z, 12 bits for Y.
     */
    private record Position(UUID world, long packed) {
    }

    private static Position key(Block aBlock) {
        // X goes in bits 38-63, Y in 26-37 and Z in 0-25. Masking wraps negative values, so Y -64
        // is stored as 4032, and positions 2^26 apart in X or Z share a key.
        long aX = aBlock.getX() & 0x3FFFFFFL;
        long aY = aBlock.getY() & 0xFFFL;
        long aZ = aBlock.getZ() & 0x3FFFFFFL;
        UUID aWorld = aBlock.getWorld() == null ? null : aBlock.getWorld().getUID();
        return new Position(aWorld, (aX << 38) | (aY << 26) | aZ);
    }

    /** Remembers the block's position. */
    public void mark(Block aBlock) {
        if (aBlock != null) {
            this.placed.add(key(aBlock));
        }
    }

    /** True if the block's position is remembered. */
    public boolean isPlaced(Block aBlock) {
        return aBlock != null && this.placed.contains(key(aBlock));
    }

    /** Drops the block's position. */
    public void forget(Block aBlock) {
        if (aBlock != null) {
            this.placed.remove(key(aBlock));
        }
    }

    /** Number of positions held. */
    public int size() {
        return this.placed.size();
    }

    /** Drops every position. */
    public void clear() {
        this.placed.clear();
    }
}
