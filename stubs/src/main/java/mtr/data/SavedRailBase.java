// Stand-in for MTR's SavedRailBase: a named stretch of rail between two positions (a platform or a siding).
package mtr.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public abstract class SavedRailBase extends NameColorDataBase {
	public BlockPos pos1;
	public BlockPos pos2;

	protected SavedRailBase(long id, TransportMode transportMode) {
		super(id, transportMode);
	}

	public BlockPos getMidPos() {
		return new BlockPos((pos1.m_123341_() + pos2.m_123341_()) / 2, (pos1.m_123342_() + pos2.m_123342_()) / 2, (pos1.m_123343_() + pos2.m_123343_()) / 2);
	}

	public Direction.Axis getAxis() {
		return Math.abs(pos2.m_123341_() - pos1.m_123341_()) >= Math.abs(pos2.m_123343_() - pos1.m_123343_()) ? Direction.Axis.X : Direction.Axis.Z;
	}
}
