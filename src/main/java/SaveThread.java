// Worker thread started from GameMenu; clears the menu's worker reference when done
final class SaveThread extends Thread {

	private final GameMenu menu;

	SaveThread(GameMenu menu) {
		this.menu = menu;
	}

	public final void run() {
		// The position is recorded first so that the save writes it. Everything is saved before
		// slotLabels is refreshed and mode 99 is set, so the slot shows the saved state.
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
		BattleState.slotLabels[menu.selectedIndex][0] = BattleState.progressInfo();
		BattleState.slotLabels[menu.selectedIndex][1] = BattleState.formatInfo(BattleState.playTime);
		GameMenu.setMode((byte) 99);
		// Cleared last so the menu sees the worker busy until the save finishes.
		menu.worker = null;
	}
}
