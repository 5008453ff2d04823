// The player walking on the field
public final class Player extends MapActor {

	// 0 up, 1 right, 2 down, 3 left
	int facing;
	// The scene the player walks in
	public int sceneId;
	// The scene and the position storeState recorded for a save; a load restores them
	public static int savedScene;
	public static int savedX;
	public static int savedY;
	public static int savedFacing;

	public int getFacing() {
		return this.facing;
	}

	/** Records the scene and the position that a save writes. */
	public void storeState() {
		savedScene = this.sceneId;
		savedX = this.x;
		savedY = this.y;
		savedFacing = this.facing;
	}

	/**
	 * The level of the enemies met in the area areaId, as the battle just fought there shows: the
	 * highest among BattleScreen.units. A hero above it gets a smaller share of the battle's exp
	 * (Actor.addExp).
	 */
	public int levelFor(int areaId) {
		int level = 1;
		for (int i = 0; i < BattleScreen.units.length; ++i) {
			level = Math.max(level, BattleScreen.units[i].level);
		}
		return level;
	}
}
