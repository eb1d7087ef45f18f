// Stand-in for MTR's Rail: a straight rail of one type between two positions.
package mtr.data;

import net.minecraft.core.BlockPos;

public class Rail {
	public final RailType railType;
	public final BlockPos start;
	public final BlockPos end;

	public Rail(BlockPos start, BlockPos end, RailType railType) {
		this.start = start;
		this.end = end;
		this.railType = railType;
	}

	public double getLength() {
		final double dx = end.m_123341_() - start.m_123341_();
		final double dy = end.m_123342_() - start.m_123342_();
		final double dz = end.m_123343_() - start.m_123343_();
		return Math.max(1, Math.sqrt(dx * dx + dy * dy + dz * dz));
	}
}
