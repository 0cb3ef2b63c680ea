// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An immutable firework explosion: shape, colours, flicker and trail. */
public final class FireworkEffect {

    /** Explosion shapes. */
    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST,
        CREEPER
    }

    private final Type type;
    /**
     * Bukkit's effect also carries a list of fade colours; this stub has none, so they take no
     * part in its equality or string form.
     */
    private final List<Color> colors;
    private final boolean flicker;
    private final boolean trail;

    FireworkEffect(Type type, List<Color> colors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FireworkEffect that && type == that.type && flicker == that.flicker
                && trail == that.trail && colors.equals(that.colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, colors, flicker, trail);
    }

    @Override
    public String toString() {
        return "FireworkEffect{type=" + type + ", colors=" + colors + ", flicker=" + flicker + ", trail=" + trail + "}";
    }

    /** Collects the effect's parts; at least one colour is required. */
    public static final class Builder {

        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = Objects.requireNonNull(type, "type");
            return this;
        }

        public Builder withColor(Color... added) {
            for (Color color : added) {
                if (color == null) {
                    throw new IllegalArgumentException("Color cannot be null");
                }
                colors.add(color);
            }
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            // An empty colour list is rejected here with IllegalStateException, whereas Bukkit's
            // effect constructor rejects it with IllegalArgumentException.
            if (colors.isEmpty()) {
                throw new IllegalStateException("Cannot make FireworkEffect without any color");
            }
            return new FireworkEffect(type, colors, flicker, trail);
        }
    }
}
