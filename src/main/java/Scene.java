// A field scene: the player, the actors drawn on the map and the map's event table
public final class Scene {

	public Player player;
	// Sorted by y, then x, as GameMap draws them between the ground tiles
	public MapActor[] actors;
	public short[][] eventTable;
}
