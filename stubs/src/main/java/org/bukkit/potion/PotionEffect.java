// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit.potion;

import java.util.Objects;

/** An immutable status effect: type, duration in ticks and amplifier (0 = level I). */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // Bukkit's three-argument constructor also sets ambient and particles to true; this stub
        // keeps only type, duration and amplifier, so equals and hashCode compare only those
        // three.
        if (type == null) {
            throw new IllegalArgumentException("effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect that && type.equals(that.type) && duration == that.duration
                && amplifier == that.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + (amplifier > 0 ? "x" + (amplifier + 1) : "") + ":" + duration + "t";
    }
}
