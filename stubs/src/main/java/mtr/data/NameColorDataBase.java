// Stand-in for MTR's NameColorDataBase: the id, transport mode, name and colour shared by stations, routes and rails.
package mtr.data;

public abstract class NameColorDataBase {
	public final long id;
	public final TransportMode transportMode;
	public String name = "";
	public int color;

	protected NameColorDataBase(long id, TransportMode transportMode) {
		this.id = id;
		this.transportMode = transportMode;
	}
}
