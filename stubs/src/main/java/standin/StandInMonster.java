// Part of the stand-in server (not Paper's API): a hostile mob.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Monster;
import org.bukkit.entity.EntityType;

/** A living entity that is a {@link Monster}. */
public class StandInMonster extends StandInLivingEntity implements Monster {

    public StandInMonster(StandInServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}
