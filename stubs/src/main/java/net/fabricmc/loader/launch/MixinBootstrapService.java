// Stand-in for Fabric Loader's Mixin service bootstrap: names the service below.
package net.fabricmc.loader.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinBootstrapService implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return "StandinLoader";
    }

    @Override
    public String getServiceClassName() {
        return MixinGlueService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
