/**
 * BattleScreen's name for BattleState: the statics it reads through Game are BattleState's. Never
 * created.
 */
public final class Game extends BattleState {

	private Game() {
	}
}
