// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

/** Firework rocket meta: flight power and explosion effects. */
public class StandInFireworkMeta extends StandInItemMeta implements FireworkMeta {

    private int power;
    private final List<FireworkEffect> effects = new ArrayList<>();

    public StandInFireworkMeta() {
        this(null);
    }

    StandInFireworkMeta(StandInItemMeta from) {
        super(from);
        if (from instanceof StandInFireworkMeta firework) {
            power = firework.power;
            effects.addAll(firework.effects);
        }
    }

    @Override
    public StandInFireworkMeta copy() {
        return new StandInFireworkMeta(this);
    }

    @Override
    int kind() {
        return KIND_FIREWORK;
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        if (effect == null) {
            throw new IllegalArgumentException("Effect cannot be null");
        }
        effects.add(effect);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    @Override
    public int getPower() {
        return power;
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power must be between 0 and 255, got " + power);
        }
        this.power = power;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && power == 0 && effects.isEmpty();
    }

    @Override
    void writeExtra(DataOutputStream out) throws IOException {
        out.writeInt(power);
        out.writeInt(effects.size());
        // Only the type, flicker, trail and main colors of each effect are written, so any fade
        // colors are lost when the meta is read back, whereas items serialized by Paper keep them.
        for (FireworkEffect effect : effects) {
            out.writeUTF(effect.getType().name());
            out.writeBoolean(effect.hasFlicker());
            out.writeBoolean(effect.hasTrail());
            out.writeInt(effect.getColors().size());
            for (Color color : effect.getColors()) {
                out.writeInt(color.asRGB());
            }
        }
    }

    @Override
    void readExtra(DataInputStream in) throws IOException {
        power = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            FireworkEffect.Builder builder = FireworkEffect.builder();
            try {
                builder.with(FireworkEffect.Type.valueOf(in.readUTF()));
            } catch (IllegalArgumentException unknown) {
                throw new IOException("Unknown firework type", unknown);
            }
            builder.flicker(in.readBoolean()).trail(in.readBoolean());
            int colors = in.readInt();
            for (int c = 0; c < colors; c++) {
                builder.withColor(Color.fromRGB(in.readInt()));
            }
            effects.add(builder.build());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        StandInFireworkMeta that = (StandInFireworkMeta) other;
        return power == that.power && effects.equals(that.effects);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + power) + effects.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + (power == 0 && effects.isEmpty() ? "" : "+power=" + power + ", effects=" + effects);
    }
}
