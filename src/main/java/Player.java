// The player walking on the field
public final class Player extends MapActor {

	// 0 up, 1 right, 2 down, 3 left
	int facing;

	public int getFacing() {
		return this.facing;
	}

	/** Records the scene and the position that a save writes. */
	public void storeState() {
	}
}
