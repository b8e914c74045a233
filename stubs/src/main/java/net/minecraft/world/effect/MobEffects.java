// Stand-in for the game's status effect constants (net.minecraft): plain, only what sysator calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("glowing"));
    public static final Holder<MobEffect> REGENERATION = Holder.direct(new MobEffect("regeneration"));

    private MobEffects() {
    }
}
