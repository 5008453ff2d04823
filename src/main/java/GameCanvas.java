/**
 * GameMap's name for BattleState: the statics it reads through GameCanvas are BattleState's.
 * Never created.
 */
public final class GameCanvas extends BattleState {

	private GameCanvas() {
	}
}
