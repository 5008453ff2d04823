// A field scene: the player, the actors drawn on the map and the map's event table
public final class Scene {

	public Player player;
	// Sorted by y from the bottom up: GameMap takes them from the last index down, between the
	// ground tiles. The player is one of them.
	public MapActor[] actors;
	/**
	 * One row per event, 12 columns: 0 and 1 the event's cell (row, column); 2 and 3 the cell
	 * GameMap marks it at on the minimap (row, column) and 4 the row of its arrow on the map;
	 * 5 unused; 6 its label text (BattleState.getEventText); for an exit 7 the scene it leads to,
	 * 8 and 9 the cell the player arrives at there (row, column), 10 the facing there; 11 the
	 * style: -1 a label in a bubble, 0 to 3 an exit south, west, north, east, taken by stepping
	 * onto its cell, 4 a shop keeper standing on its cell, whose column 7 picks the shop (0 to 3:
	 * GameMenu.shopTableA to D).
	 */
	public short[][] eventTable;
}
