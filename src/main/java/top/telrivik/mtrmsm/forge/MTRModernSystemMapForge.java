/*
 * Forge entry for mod id "mtrmsm": the constructor registers this instance on the mod event bus so
 * that common setup runs the shared initialization.
 */
package top.telrivik.mtrmsm.forge;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import top.telrivik.mtrmsm.MTRModernSystemMap;

@Mod("mtrmsm")
public final class MTRModernSystemMapForge {

    public MTRModernSystemMapForge() {
        FMLJavaModLoadingContext.get().getModEventBus().register(this);
    }

    @SubscribeEvent
    public void onCommonSetup(final FMLCommonSetupEvent event) {
        MTRModernSystemMap.init();
    }
}
