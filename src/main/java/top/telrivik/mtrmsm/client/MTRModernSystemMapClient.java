package top.telrivik.mtrmsm.client;

import java.nio.file.Paths;
import java.util.Collections;

import mtr.RegistryClient;
import mtr.servlet.Webserver;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import top.telrivik.mtrmsm.http.MSMWebServer;
import top.telrivik.mtrmsm.vehicles.VehicleInfoProviderRegistry;

/**
 * Client entry point that installs the vehicle provider, then starts request syncing.
 */
public class MTRModernSystemMapClient {
    public static void init() {
        VehicleInfoProviderRegistry.INSTANCE.setProvider(new ClientVehicleInfoProvider());
        ClientSync.init();
        // On a remote server this client's own web server serves the map, forwarding it through
        // ClientSync; singleplayer keeps the server MTR starts.
        RegistryClient.registerPlayerJoinEvent(player -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!minecraft.m_91091_()) {
                Webserver.callback = minecraft::execute;
                Webserver.getWorlds = () -> minecraft.f_91073_ == null ? Collections.emptyList() : Collections.<Level>singletonList(minecraft.f_91073_);
                MSMWebServer.instance().start(Paths.get("config", "mtr_webserver_port.txt"));
            }
        });
    }
}
