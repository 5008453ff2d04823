import javax.microedition.lcdui.Graphics;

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

	/**
	 * Takes a step of 4 px toward direction (0 up, 1 right, 2 down, 3 left) and faces it, where the
	 * map is open under both sides of the feet; true when the step comes into another cell.
	 */
	public boolean walk(int direction) {
		this.facing = direction;
		int nx = this.x + (direction == 1 ? 4 : direction == 3 ? -4 : 0);
		int ny = this.y + (direction == 2 ? 4 : direction == 0 ? -4 : 0);
		GameMap map = GameMap.getInstance();
		if (!map.isPixelWalkable(nx - 5, ny) || !map.isPixelWalkable(nx + 5, ny)) {
			return false;
		}
		boolean entered = nx / 24 != this.x / 24 || ny / 24 != this.y / 24;
		this.x = nx;
		this.y = ny;
		return entered;
	}

	/** A plain placeholder: a blue body, its feet at (x, y), with a white mark on the side it faces. */
	public void draw(Graphics g) {
		int sx = this.x - GameMap.cameraX;
		int sy = this.y - GameMap.cameraY;
		g.setColor(0x2040c0);
		g.fillRect(sx - 6, sy - 18, 12, 20);
		g.setColor(0xffffff);
		g.fillRect(sx - 2 + (this.facing == 1 ? 4 : this.facing == 3 ? -4 : 0),
				sy - 10 + (this.facing == 2 ? 6 : this.facing == 0 ? -6 : 0), 4, 4);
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
	 * (Actor.expShare).
	 */
	public int levelFor(int areaId) {
		int level = 1;
		for (int i = 0; i < BattleScreen.units.length; ++i) {
			level = Math.max(level, BattleScreen.units[i].level);
		}
		return level;
	}
}
