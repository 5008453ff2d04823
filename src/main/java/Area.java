// A field area's encounters: the enemy types that can appear, how many and the money rate
public final class Area {

	// Enemy type indices (3 and up) that can appear here
	public short[] enemyPool;
	// The enemy types rolled for the next battle
	public byte[] enemyIds;
	public int minEnemies;
	public int maxEnemies;
	// Money of a battle here is multiplied by this
	private final int rewardRate;

	public Area(short[] enemyPool, int minEnemies, int maxEnemies, int rewardRate) {
		this.enemyPool = enemyPool;
		this.minEnemies = minEnemies;
		this.maxEnemies = maxEnemies;
		this.rewardRate = rewardRate;
	}

	/** The number of enemies of the next battle. */
	public int getEnemyCount() {
		return RandomUtil.range(this.minEnemies, this.maxEnemies);
	}

	public int getRewardRate() {
		return this.rewardRate;
	}
}
