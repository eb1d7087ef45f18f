/*
 * Mixin-generated getters that give this mod the path data list and the set of server trains held
 * in an MTR Siding.
 */
package top.telrivik.mtrmsm.mixin;

import java.util.List;
import java.util.Set;

import mtr.data.Siding;
import mtr.data.TrainServer;
import mtr.path.PathData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Siding.class, remap = false)
public interface SidingAccessor {
	@Accessor("path")
	List<PathData> mtrmsm$getPath();

	@Accessor("trains")
	Set<TrainServer> mtrmsm$getTrains();
}
