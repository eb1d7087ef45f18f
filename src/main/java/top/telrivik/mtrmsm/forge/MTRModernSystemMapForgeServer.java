/*
 * Runs server initialization on dedicated-server setup; the annotation registers this class on the
 * mod bus only on a dedicated server.
 */
package top.telrivik.mtrmsm.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;

import top.telrivik.mtrmsm.server.MTRModernSystemMapServer;

@Mod.EventBusSubscriber(modid= "mtrmsm", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.DEDICATED_SERVER)
public class MTRModernSystemMapForgeServer {
    @SubscribeEvent
    public static void onServerSetup(final FMLDedicatedServerSetupEvent event) {
        MTRModernSystemMapServer.init();
    }
}
