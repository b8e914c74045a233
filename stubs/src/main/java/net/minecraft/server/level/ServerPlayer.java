// Stand-in for the game's server-side player (net.minecraft): an entity with a position in the server's level.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

public class ServerPlayer extends Entity {
    public ServerPlayer(ServerLevel level) {
        super(EntityTypes.PLAYER, level);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }
}
