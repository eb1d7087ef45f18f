/*
 * Mixin-generated getter that reads the list of siding time segments held by an MTR TrainServer.
 */
package top.telrivik.mtrmsm.mixin;

import java.util.List;

import mtr.data.Siding;
import mtr.data.TrainServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = TrainServer.class, remap = false)
public interface TrainServerAccessor {
	@Accessor("timeSegments")
	List<Siding.TimeSegment> mtrmsm$getTimeSegments();
}
