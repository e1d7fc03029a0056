// Stand-in server: a mannequin; not the real Paper server.
package standin.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.MainHand;

/** A player-shaped figure: profile, description line and main hand. */
public final class StandInMannequin extends StandInLiving implements Mannequin {
    private volatile ResolvableProfile profile;
    private volatile Component description;
    private volatile MainHand mainHand = MainHand.RIGHT;

    public StandInMannequin(final Location at) {
        super(EntityType.MANNEQUIN, at);
    }

    public ResolvableProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(final ResolvableProfile profile) {
        this.profile = profile;
    }

    public Component getDescription() {
        return description;
    }

    @Override
    public void setDescription(final Component description) {
        this.description = description;
    }

    public MainHand getMainHand() {
        return mainHand;
    }

    @Override
    public void setMainHand(final MainHand hand) {
        mainHand = hand;
    }
}
