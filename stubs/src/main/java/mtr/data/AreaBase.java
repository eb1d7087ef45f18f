// Stand-in for MTR's AreaBase: a data object covering the rectangle between two (x, z) corners.
package mtr.data;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public abstract class AreaBase extends NameColorDataBase {
	public Tuple<Integer, Integer> corner1;
	public Tuple<Integer, Integer> corner2;

	protected AreaBase(long id, TransportMode transportMode) {
		super(id, transportMode);
	}

	public static boolean nonNullCorners(AreaBase area) {
		return area != null && area.corner1 != null && area.corner2 != null;
	}

	public boolean inArea(int x, int z) {
		return nonNullCorners(this)
				&& x >= Math.min(corner1.m_14418_(), corner2.m_14418_()) && x <= Math.max(corner1.m_14418_(), corner2.m_14418_())
				&& z >= Math.min(corner1.m_14419_(), corner2.m_14419_()) && z <= Math.max(corner1.m_14419_(), corner2.m_14419_());
	}

	public BlockPos getCenter() {
		return nonNullCorners(this) ? new BlockPos((corner1.m_14418_() + corner2.m_14418_()) / 2, 0, (corner1.m_14419_() + corner2.m_14419_()) / 2) : null;
	}
}
