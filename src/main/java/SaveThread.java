// Worker thread started from GameMenu; clears the menu's worker reference when done
final class SaveThread extends Thread {

	private final GameMenu outer;

	SaveThread(GameMenu menu) {
		outer = menu;
	}

	public final void run() {
		// The position is recorded first so that the save writes it. Everything is saved before
		// slotInfo is refreshed and mode 99 is set, so the slot shows the saved state.
		BattleState.scene.player.storeState();
		SaveData.saveHeader();
		SaveData.saveHeroStats();
		SaveData.saveMoneyAndDifficulty();
		SaveData.saveInventory();
		SaveData.saveEquipment();
		SaveData.saveHeroes();
		SaveData.saveSkills();
		SaveData.saveQuests();
		SaveData.saveStoryFlags();
		SaveData.savePositionAndWrite();
		BattleState.slotInfo[outer.selectedIndex][0] = BattleState.progressInfo();
		BattleState.slotInfo[outer.selectedIndex][1] = BattleState.formatInfo(BattleState.playTime);
		GameMenu.setMode((byte) 99);
		// Cleared last so the menu sees the worker busy until the save finishes.
		outer.worker = null;
	}
}
