/*
 * Mixin-generated getters that read five fields of an MTR Train: its rail progress, the distances
 * list, both repeat indices and the UUIDs of riding entities.
 */
package top.telrivik.mtrmsm.mixin;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import mtr.data.Train;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Train.class, remap = false)
public interface TrainAccessor {
	@Accessor("railProgress")
	double mtrmsm$getRailProgress();

	@Accessor("distances")
	List<Double> mtrmsm$getDistances();

	@Accessor("repeatIndex1")
	int mtrmsm$getRepeatIndex1();

	@Accessor("repeatIndex2")
	int mtrmsm$getRepeatIndex2();

	@Accessor("ridingEntities")
	Set<UUID> mtrmsm$getRidingEntities();
}
