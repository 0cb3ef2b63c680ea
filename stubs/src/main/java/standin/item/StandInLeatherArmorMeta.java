// Stand-in for the server's implementation of Paper's API.
package standin.item;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/** Leather armour meta: the dye colour. */
public class StandInLeatherArmorMeta extends StandInItemMeta implements LeatherArmorMeta {

    /** The colour undyed leather shows. */
    public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    /**
     * Keeps the dye colour as null until one is set, so getColor reports the default leather
     * colour while isEmpty, equals and the written form still see an unset colour.
     */
    private Color color;

    public StandInLeatherArmorMeta() {
        this(null);
    }

    StandInLeatherArmorMeta(StandInItemMeta from) {
        super(from);
        if (from instanceof StandInLeatherArmorMeta leather) {
            color = leather.color;
        }
    }

    @Override
    public StandInLeatherArmorMeta copy() {
        return new StandInLeatherArmorMeta(this);
    }

    @Override
    int kind() {
        return KIND_LEATHER;
    }

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER_COLOR : color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && color == null;
    }

    @Override
    void writeExtra(DataOutputStream out) throws IOException {
        writeNullableInt(out, color == null ? null : color.asRGB());
    }

    @Override
    void readExtra(DataInputStream in) throws IOException {
        Integer rgb = readNullableInt(in);
        color = rgb == null ? null : Color.fromRGB(rgb);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(color, ((StandInLeatherArmorMeta) other).color);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return super.toString() + (color == null ? "" : "+" + color);
    }
}
