import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The five save slots. Slot n is the record store "rms_save" + n holding one record (id 1): what
 * the save methods from saveHeader to savePositionAndWrite write, in that order, for the slot
 * BattleState.selectedSaveSlot. The record starts with the play time and the slot's two labels;
 * loadSlot reads it back.
 */
public final class SaveData {

	private static ByteArrayOutputStream bytes;
	private static DataOutputStream out;
	private static DataInputStream in;
	// When the play time was last brought up to date
	private static long playStamp = System.currentTimeMillis();

	private SaveData() {
	}

	private static void put(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
		}
	}

	private static void put(String text) {
		try {
			out.writeUTF(text);
		} catch (IOException e) {
		}
	}

	private static void putRows(short[][] rows) {
		put(rows.length);
		for (int i = 0; i < rows.length; ++i) {
			put(rows[i][0]);
			put(rows[i][1]);
		}
	}

	private static void putAll(short[] values) {
		put(values.length);
		for (int i = 0; i < values.length; ++i) {
			put(values[i]);
		}
	}

	/** A new record: the play time, then the labels of the slot. */
	public static void saveHeader() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		long now = System.currentTimeMillis();
		BattleState.playTime += (int) ((now - playStamp) / 1000);
		playStamp = now - (now - playStamp) % 1000;
		put(BattleState.playTime);
		put(BattleState.progressInfo());
		put(BattleState.formatInfo(BattleState.playTime));
	}

	/** The hero table, with the stat bonuses in it. */
	public static void saveHeroStats() {
		for (int r = 0; r < GameData.heroStats.length; ++r) {
			putAll(GameData.heroStats[r]);
		}
	}

	/** The money and the difficulty. */
	public static void saveMoneyAndDifficulty() {
		put(GameData.money);
		put(GameData.difficulty);
	}

	/** The inventory lists. */
	public static void saveInventory() {
		short[][][] lists = GameData.getInstance().lists();
		for (int i = 0; i < lists.length; ++i) {
			putRows(lists[i]);
		}
	}

	/** The equipment. */
	public static void saveEquipment() {
		putAll(GameData.getInstance().equipped);
	}

	/** The heroes. */
	public static void saveHeroes() {
		put(BattleState.party.length);
		for (int i = 0; i < BattleState.party.length; ++i) {
			Actor hero = BattleState.party[i];
			put(hero.typeId);
			put(hero.level);
			put(hero.exp);
			put(hero.hp);
			put(hero.maxHp);
			put(hero.mp);
			put(hero.energy);
			put(hero.bonusPoints);
		}
	}

	/** The heroes' skills and spells. */
	public static void saveSkills() {
		for (int i = 0; i < BattleState.party.length; ++i) {
			putRows(BattleState.party[i].skills);
			putRows(BattleState.party[i].spells);
		}
	}

	/** The step of each quest line. */
	public static void saveQuests() {
		putAll(BattleState.canvas.questProgress);
	}

	/** The story flags. */
	public static void saveStoryFlags() {
		int[] flags = BattleState.canvas.storyFlags;
		put(flags.length);
		for (int i = 0; i < flags.length; ++i) {
			put(flags[i]);
		}
	}

	/**
	 * The scene and position Player.storeState recorded; then the record is written, and the
	 * store's record of the slot's encounter item (rms_tool_used).
	 */
	public static void savePositionAndWrite() {
		put(Player.savedScene);
		put(Player.savedX);
		put(Player.savedY);
		put(Player.savedFacing);
		ShopScreen.saveRecord("rms_save" + BattleState.selectedSaveSlot, bytes.toByteArray());
		BattleState.canvas.store.saveToolUsed();
	}

	/** The record of a slot, or null when the slot is empty. */
	public static byte[] readSlot(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("rms_save" + slot, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** The labels of the five slots; "空" and "" for an empty one. */
	static String[][] readLabels() {
		String[][] labels = new String[5][];
		for (int slot = 0; slot < labels.length; ++slot) {
			labels[slot] = new String[] {"空", ""};
			byte[] data = readSlot(slot);
			if (data != null) {
				in = new DataInputStream(new ByteArrayInputStream(data));
				try {
					in.readInt();
					labels[slot][0] = in.readUTF();
					labels[slot][1] = in.readUTF();
				} catch (IOException e) {
				}
			}
		}
		return labels;
	}

	private static int get() throws IOException {
		return in.readInt();
	}

	private static void getAll(short[] values) throws IOException {
		int n = get();
		for (int i = 0; i < n; ++i) {
			short value = (short) get();
			if (i < values.length) {
				values[i] = value;
			}
		}
	}

	private static void getRows(short[][] rows) throws IOException {
		int n = get();
		GameData.clear(rows);
		for (int i = 0; i < n; ++i) {
			short row = (short) get();
			short count = (short) get();
			if (i < rows.length) {
				rows[i][0] = row;
				rows[i][1] = count;
			}
		}
	}

	private static short[][] readRows() throws IOException {
		short[][] rows = new short[get()][2];
		for (int i = 0; i < rows.length; ++i) {
			rows[i][0] = (short) get();
			rows[i][1] = (short) get();
		}
		return rows;
	}

	/** Restores everything a slot holds; false when the slot is empty or unreadable. */
	public static boolean loadSlot(int slot) {
		byte[] data = readSlot(slot);
		if (data == null) {
			return false;
		}
		in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			BattleState.playTime = get();
			playStamp = System.currentTimeMillis();
			in.readUTF();
			in.readUTF();
			for (int r = 0; r < GameData.heroStats.length; ++r) {
				getAll(GameData.heroStats[r]);
			}
			GameData.money = get();
			GameData.difficulty = get();
			GameData gameData = GameData.getInstance();
			short[][][] lists = gameData.lists();
			for (int i = 0; i < lists.length; ++i) {
				getRows(lists[i]);
			}
			getAll(gameData.equipped);
			Actor[] party = new Actor[get()];
			for (int i = 0; i < party.length; ++i) {
				Actor hero = party[i] = new Actor(get(), get());
				hero.exp = get();
				hero.hp = (short) get();
				hero.maxHp = (short) get();
				hero.mp = (short) get();
				hero.energy = (short) get();
				hero.bonusPoints = (short) get();
			}
			for (int i = 0; i < party.length; ++i) {
				party[i].setSkills(readRows());
				party[i].setSpells(readRows());
			}
			BattleState.setParty(party);
			getAll(BattleState.canvas.questProgress);
			int[] flags = BattleState.canvas.storyFlags;
			int n = get();
			for (int i = 0; i < n; ++i) {
				int value = get();
				if (i < flags.length) {
					flags[i] = value;
				}
			}
			Player.savedScene = get();
			Player.savedX = get();
			Player.savedY = get();
			Player.savedFacing = get();
			BattleState.canvas.store.loadToolUsed();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
