// Stand-in for MTR's Station: an area with a fare zone and named exits.
package mtr.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Station extends AreaBase {
	public int zone;
	public final Map<String, List<String>> exits = new HashMap<>();

	public Station(long id) {
		super(id, TransportMode.TRAIN);
	}

	private Station() {
		this(0);
	}
}
