// Part of the stand-in server (not Paper's API): a passive animal.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;

/** A living entity that is one of the {@link Animals}. */
public class StandInAnimals extends StandInLivingEntity implements Animals {

    public StandInAnimals(StandInServer server, EntityType type, Location location) {
        super(server, type, location);
    }
}
