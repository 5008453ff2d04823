import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and loop: one instance, everything else static.
 *
 * Key indices: 0-9 the number keys, 10 left, 11 up, 12 right, 13 down, 14 fire, 17 left soft key
 * (OK), 18 right soft key (back).
 */
public class BattleState extends Canvas implements Runnable {

	// Top-level states in sceneState
	static final byte STATE_TITLE = 0;

	public static BattleState canvas;
	public static MIDlet midlet;
	public static short screenWidth;
	public static short screenHeight;
	public static int fontHeight;
	public static int fontWidth;
	public static int lineHeight;
	public static int frameCount;
	public static int uploadStatus;
	public static int sceneState;

	// Field and map: GameMap, SpriteAnimator and the scene
	static final byte STATE_FIELD = 1;
	static final byte STATE_MINIMAP = 2;
	// The field scenes, each /sceneN.map with its event table /sceneN.evt: scene id, night mode,
	// area (a row of AREAS, -1 for none: the town) and the steps from one battle to the next
	static final short[][] SCENES = {{0, 0, -1, 0}, {1, 0, 0, 30}, {3, 1, 1, 25}, {5, 0, 2, 25}, {9, 1, 3, 20},
			{14, 0, 4, 20}};
	static final Area[] AREAS = {new Area(new short[] {3, 4, 5}, 1, 2, 1), new Area(new short[] {5, 6, 7}, 1, 3, 1),
			new Area(new short[] {7, 8, 9}, 1, 3, 2), new Area(new short[] {10, 11, 12}, 1, 3, 2),
			new Area(new short[] {13, 14, 15, 16}, 1, 3, 3)};
	// The row of SCENES the player walks in
	static short[] sceneInfo;
	// The keys of the directions 0 up, 1 right, 2 down, 3 left: the arrows and 2, 6, 8, 4
	private static final int[] DIRECTION_KEYS = {11, 2, 12, 6, 13, 8, 10, 4};
	public static Scene scene;
	public static Player player;
	// The encounters of the current field scene; areaIndex -1 where there are none
	public static Area area;
	public static int areaIndex = -1;
	public static int areaId;
	public static int stepCounter;
	// Clouds drift over the map: GameMap.setMapType sets it for map type 1
	public static boolean cloudsVisible;
	// Holds every SpriteAnimator on its frame
	public static boolean gamePaused;
	// The night strip, drawn 8 times down the screen
	public static Image nightStrip;
	// Minimap labels: the bubble of a place and the pointer of an exit (pointing down)
	public static Image bubbleImage;
	public static Image exitPointer;
	// Minimap label texts by id (event table column 6)
	static String[] eventTexts = {"出口", "村子", "树林", "山洞", "云海", "古城", "城堡"};
	// The 19 battle animation sets that SpriteAnimator.setAnimType binds (loadAnimations); among
	// them hits 0, the charge 1, labels 2, the timing gauge 3, the cast 4, the press cursor 5 and
	// the level-up marks 18
	public static FrameSet anim0Frames;
	public static Image[] anim0Images;
	public static FrameSet anim1Frames;
	public static Image[] anim1Images;
	public static FrameSet anim2Frames;
	public static Image[] anim2Images;
	public static FrameSet anim3Frames;
	public static Image[] anim3Images;
	public static FrameSet anim4Frames;
	public static Image[] anim4Images;
	public static FrameSet anim5Frames;
	public static Image[] anim5Images;
	public static FrameSet anim6Frames;
	public static Image[] anim6Images;
	public static FrameSet anim7Frames;
	public static Image[] anim7Images;
	public static FrameSet anim8Frames;
	public static Image[] anim8Images;
	public static FrameSet anim9Frames;
	public static Image[] anim9Images;
	public static FrameSet anim10Frames;
	public static Image[] anim10Images;
	public static FrameSet anim11Frames;
	public static Image[] anim11Images;
	public static FrameSet anim12Frames;
	public static Image[] anim12Images;
	public static FrameSet anim13Frames;
	public static Image[] anim13Images;
	public static FrameSet anim14Frames;
	public static Image[] anim14Images;
	public static FrameSet anim15Frames;
	public static Image[] anim15Images;
	public static FrameSet anim16Frames;
	public static Image[] anim16Images;
	public static FrameSet anim17Frames;
	public static Image[] anim17Images;
	public static FrameSet anim18Frames;
	public static Image[] anim18Images;


	// Party, game data and saves
	static final byte STATE_LOAD = 9;
	// The 超级商城 store's list (ShopScreen), opened from the title
	static final byte STATE_STORE = 5;
	// The style of an event row (column 11) where a shop keeper stands
	static final short STYLE_SHOP = 4;
	// The party, up to three heroes (setParty)
	public static Actor[] party = new Actor[0];
	// Save slot labels: [slot][0] progress ("空" for an empty slot), [slot][1] play time
	public static String[][] slotLabels = SaveData.readLabels();
	public static byte selectedSaveSlot;
	// Play time in seconds, brought up to date by each save
	public static int playTime;
	public static boolean menuActive;
	public static boolean shopActive;
	// The battle's item purchase page is open
	public static boolean purchaseOpen;
	// Above 0 in battle
	public static int battleCount;
	// 1 asks state 9 to load selectedSaveSlot
	public int loadRequest;
	// The step of each quest line
	public short[] questProgress = new short[5];
	// Story flags; [7] holds a bit for each gate opened
	public int[] storyFlags = new int[8];
	// Set to 0 by the store when it closes; nothing reads it
	public int storeFlag;

	// Battle
	static final byte STATE_BATTLE = 3;
	// Where the enemies stand (x, y of the feet), up to four, and the heroes, who face them from
	// the right: on the ground above the bottom bar (y 175), right of the turn column and the
	// command ring (x 110), with room above for their panels
	static final short[][] UNIT_SPOTS = {{155, 110}, {125, 140}, {155, 170}, {185, 140}};
	static final short[][] HERO_SPOTS = {{235, 110}, {265, 140}, {235, 170}};
	// Set while the store offers the revive (its entry 15) to the fallen party
	static boolean reviveOffered;
	// The battle's phase: 5 fighting, 8 the reward pages, 9 the experience tally, 10 the learned
	// skills, 11 the stat panels, 99 leave the battle
	public static int battlePhase;
	// What the last end-of-action check found: 6 all enemies down with the party standing, else 7
	public static int outcome;
	// The party in display and target order, as indices into party (setParty)
	public static short[] partyOrder = new short[0];
	// The cursor into partyOrder while a hero is chosen as a target
	public static byte targetCursor;
	// How the result panels name the party: 0 the fixed pair of name rows 3 and 0, else each hero
	// by role
	public static int partyMode = 1;
	// Battle images: the backdrop and floor of the scene, the tiles behind a cast, the strip over
	// the bottom bar, the reward panel's next arrow and the frame of a hero on the bottom bar
	public static Image backdropImage;
	public static Image floorImage;
	public static Image tileImage;
	public static Image bottomImage;
	public static Image nextArrow;
	public static Image portraitFrame;
	// What ShopScreen hands SceneManager when it is created
	public static int returnScene;
	// The store (超级商城; it also holds the exp and money multipliers of a battle's rewards) and
	// the pause menu, which also draws the battle's item purchase
	public ShopScreen store;
	public GameMenu menu;


	// Pages and upload
	static final byte STATE_PAGES = 10;
	static final String[] PAGE_LINKS = {"More-Games-Link-1", "More-Games-Link-2", "More-Games-Link-3",
			"More-Games-Link-4"};
	static StoryReader storyReader;
	static String uploadText;


	private static int keysDown;
	private static int keysPressed;
	private static int keysLatched;
	private volatile boolean running;
	private int titleIndex;
	static final String[] TITLE_ITEMS = {"新游戏", "超级商城", "更多游戏", "上传记录", "退出"};

	public BattleState() {
		this.setFullScreenMode(true);
	}

	/** Starts the loop thread. */
	public final void start() {
		canvas = this;
		Font font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		fontWidth = font.charWidth('\u4e2d');
		lineHeight = fontHeight + 2;
		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		// The one pause menu and town shop, and the store
		this.menu = new GameMenu(screenWidth, screenHeight, fontWidth, lineHeight);
		this.menu.loadImages();
		// What the menu draws and does not load: the heroes' faces by role and the digit strip.
		GameMenu.avatarSheet = ImageLoader.load("/ui.pkg", "avatar_1.mpng");
		BattleScreen.numberImage = ImageLoader.load("/ui.pkg", "number_1.mpng");
		Hud.mapIcon = GameMenu.mapIcon;
		this.store = new ShopScreen(this);
		this.running = true;
		new Thread(this).start();
	}

	public final void stop() {
		this.running = false;
	}

	public final void run() {
		while (this.running) {
			long begin = System.currentTimeMillis();
			screenWidth = (short) this.getWidth();
			screenHeight = (short) this.getHeight();
			synchronized (BattleState.class) {
				keysLatched = keysPressed;
				keysPressed = 0;
			}
			try {
				// paint is synchronized too: a paint the host asks for waits for the update
				synchronized (this) {
					this.update();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.repaint();
			this.serviceRepaints();
			++frameCount;
			long rest = 60 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void update() {
		if (menuActive) {
			this.menu.updateInput();
			return;
		}
		// The town shop, the battle's item purchase and a page of the store read the keys themselves
		if (shopActive) {
			this.menu.updateShop();
			return;
		}
		if (purchaseOpen) {
			this.store.handleInput();
			return;
		}
		if (this.store.isSelecting()) {
			return;
		}
		switch (sceneState) {
		case STATE_TITLE:
			this.updateTitle();
			break;
		case STATE_FIELD:
			this.updateField();
			break;
		case STATE_MINIMAP:
			this.updateMinimap();
			break;
		case STATE_BATTLE:
			this.updateBattle();
			break;
		case STATE_PAGES:
			this.updatePages();
			break;
		case STATE_STORE:
			if (!this.store.isActive()) {
				closeScreen();
			}
			break;
		}
	}

	protected synchronized void paint(Graphics g) {
		if (menuActive) {
			this.menu.paint(g);
			return;
		}
		if (purchaseOpen) {
			this.menu.paintShopMenu(g);
			return;
		}
		// The host may paint once before start creates the store
		if (this.store != null && this.store.isSelecting()) {
			this.store.tick(g);
			return;
		}
		switch (sceneState) {
		case STATE_TITLE:
			this.paintTitle(g);
			break;
		case STATE_FIELD:
			GameMap.getInstance().paintScene(g);
			break;
		case STATE_MINIMAP:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			GameMap.getInstance().paintMinimap(g);
			break;
		case STATE_BATTLE:
			this.paintBattle(g);
			break;
		case STATE_PAGES:
			this.paintPages(g);
			break;
		case STATE_STORE:
			this.store.drawItemList(g);
			break;
		}
		if (shopActive) {
			this.menu.paintShop(g);
		}
	}

	private void updateTitle() {
		if (isKeyPressed(11) || isKeyPressed(2)) {
			this.titleIndex = (this.titleIndex + TITLE_ITEMS.length - 1) % TITLE_ITEMS.length;
		} else if (isKeyPressed(13) || isKeyPressed(8)) {
			this.titleIndex = (this.titleIndex + 1) % TITLE_ITEMS.length;
		} else if (isFirePressed() || isKeyPressed(17)) {
			clearKeys();
			switch (this.titleIndex) {
			case 0:
				GameData.getInstance().newGame();
				// The main quest line at its first step (下山打酒), the others not started
				this.questProgress = new short[] {1, 0, 0, 0, 0};
				// The encounter item: held again if it was bought, and off
				this.store.loadToolUsed();
				this.store.resetToolFlag();
				// The town, cell (6, 8), facing down
				startField(0, 8 * 24 + 12, 6 * 24 + 12, 2);
				break;
			case 1:
				// The store acts on the game in memory: before any, a new one
				if (party.length == 0) {
					GameData.getInstance().newGame();
				}
				this.store.setActive(true);
				sceneState = STATE_STORE;
				break;
			case 2:
				storyReader = new StoryReader();
				sceneState = STATE_PAGES;
				break;
			case 3:
				this.startRecordUpload(SaveData.readSlot(selectedSaveSlot));
				break;
			case 4:
				this.stop();
				midlet.notifyDestroyed();
				break;
			}
		}
	}

	private void paintTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int top = (screenHeight - TITLE_ITEMS.length * (fontHeight + 8)) / 2;
		for (int i = 0; i < TITLE_ITEMS.length; ++i) {
			int y = top + i * (fontHeight + 8);
			if (i == this.titleIndex) {
				g.setColor(0x805020);
				g.fillRect(screenWidth / 2 - 50, y - 2, 100, fontHeight + 4);
			}
			g.setColor(i == this.titleIndex ? 0xffff00 : 0xffffff);
			g.drawString(TITLE_ITEMS[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		String line = uploadLine();
		if (line != null) {
			g.setColor(0xffffff);
			g.drawString(line, screenWidth / 2, top + TITLE_ITEMS.length * (fontHeight + 8) + 8,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	final int getTitleIndex() {
		return this.titleIndex;
	}

	/** Sends a save record to the game-point server; null means there is no saved record. */
	final void startRecordUpload(byte[] record) {
		uploadStatus = 0;
		if (record == null) {
			uploadText = "没有保存的记录";
			return;
		}
		uploadText = "上传中...";
		new UploadTask(record).startUpload();
	}

	/** The line under the title list: the outcome of the last upload. */
	static String uploadLine() {
		if (uploadStatus == 1) {
			return "上传成功: " + UploadTask.responseId;
		}
		return uploadStatus == 2 ? "上传失败" : uploadText;
	}

	/** The "more games" pages: up/down scroll, left/right turn the page, OK opens its link. */
	private void updatePages() {
		StoryReader reader = storyReader;
		if (isKeyPressed(11) || isKeyPressed(2)) {
			reader.textY = Math.min(55, reader.textY + lineHeight);
		} else if (isKeyPressed(13) || isKeyPressed(8)) {
			reader.textY = Math.max(55 - reader.maxScrollY, reader.textY - lineHeight);
		} else if ((isKeyPressed(10) || isKeyPressed(4)) && reader.currentPage > 0) {
			--reader.currentPage;
			reader.startLoad(reader.currentPage);
		} else if ((isKeyPressed(12) || isKeyPressed(6)) && reader.currentPage < reader.pages.length - 1) {
			++reader.currentPage;
			reader.startLoad(reader.currentPage);
		} else if (isFirePressed() || isKeyPressed(17)) {
			StoryReader.launchAppLink(PAGE_LINKS[reader.currentPage]);
		} else if (isKeyPressed(18)) {
			clearKeys();
			sceneState = STATE_TITLE;
		}
	}

	private void paintPages(Graphics g) {
		StoryReader reader = storyReader;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (reader.pageImage != null) {
			g.drawImage(reader.pageImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0xffffff);
		g.setFont(reader.font);
		g.setClip(0, 55, screenWidth, reader.viewHeight);
		reader.drawPage(g, reader.currentPage);
		g.setClip(0, 0, screenWidth, screenHeight);
		int bottom = 55 + reader.viewHeight + 4;
		if (reader.textY < 55) {
			StoryReader.drawArrow(g, screenWidth / 2 - 5, 48, 0);
		}
		if (reader.textY > 55 - reader.maxScrollY) {
			StoryReader.drawArrow(g, screenWidth / 2 - 5, bottom, 1);
		}
		if (reader.currentPage > 0) {
			StoryReader.drawArrow(g, 10, bottom - 3, 2);
		}
		if (reader.currentPage < reader.pages.length - 1) {
			StoryReader.drawArrow(g, screenWidth - 16, bottom - 3, 3);
		}
	}

	/** Makes members the party, in the order given. */
	public static void setParty(Actor[] members) {
		party = members;
		partyOrder = new short[members.length];
		for (short i = 0; i < members.length; ++i) {
			partyOrder[i] = i;
		}
	}

	/**
	 * Top-level state. State 9 with canvas.loadRequest 1 loads the slot selectedSaveSlot and goes on
	 * in the field where the slot was saved.
	 */
	public static void changeState(byte state) {
		sceneState = state;
		if (state == STATE_LOAD && canvas.loadRequest == 1) {
			canvas.loadRequest = 0;
			if (SaveData.loadSlot(selectedSaveSlot)) {
				startField(Player.savedScene, Player.savedX, Player.savedY, Player.savedFacing);
			}
		}
	}

	/** The first label of a save slot: the leader's level and the money. */
	public static String progressInfo() {
		return "等级" + (party.length > 0 ? party[0].level : 0) + "  金钱" + GameData.money;
	}

	/** The second label of a save slot: seconds as h:mm:ss. */
	public static String formatInfo(int seconds) {
		int minutes = seconds / 60 % 60;
		return seconds / 3600 + (minutes < 10 ? ":0" : ":") + minutes + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	/** The text of a minimap label. */
	public static String getEventText(short id) {
		return eventTexts[id];
	}

	/** Loads the minimap label images and the night strip GameMap draws. */
	public static void loadFieldImages() {
		bubbleImage = ImageLoader.loadImage("/bubble_1.mpng");
		exitPointer = ImageLoader.loadImage("/pointer_1.mpng");
		nightStrip = ImageLoader.loadImage("/night_1.mpng");
	}

	/** Loads the battle animation sets: set N is /animN.ct with the sheet animN_0_1.mpng of /anim.pkg. */
	public static void loadAnimations() {
		FrameSet[] sets = new FrameSet[19];
		Image[][] images = new Image[19][];
		for (int i = 0; i < sets.length; ++i) {
			sets[i] = FrameSet.load("/anim" + i + ".ct");
			images[i] = FrameSet.loadSprites(sets[i], "/anim.pkg", "anim" + i);
		}
		anim0Frames = sets[0];
		anim0Images = images[0];
		anim1Frames = sets[1];
		anim1Images = images[1];
		anim2Frames = sets[2];
		anim2Images = images[2];
		anim3Frames = sets[3];
		anim3Images = images[3];
		anim4Frames = sets[4];
		anim4Images = images[4];
		anim5Frames = sets[5];
		anim5Images = images[5];
		anim6Frames = sets[6];
		anim6Images = images[6];
		anim7Frames = sets[7];
		anim7Images = images[7];
		anim8Frames = sets[8];
		anim8Images = images[8];
		anim9Frames = sets[9];
		anim9Images = images[9];
		anim10Frames = sets[10];
		anim10Images = images[10];
		anim11Frames = sets[11];
		anim11Images = images[11];
		anim12Frames = sets[12];
		anim12Images = images[12];
		anim13Frames = sets[13];
		anim13Images = images[13];
		anim14Frames = sets[14];
		anim14Images = images[14];
		anim15Frames = sets[15];
		anim15Images = images[15];
		anim16Frames = sets[16];
		anim16Images = images[16];
		anim17Frames = sets[17];
		anim17Images = images[17];
		anim18Frames = sets[18];
		anim18Images = images[18];
	}

	/** Leaves the store screen: back to the state that opened it, the title. */
	public static void closeScreen() {
		sceneState = STATE_TITLE;
	}

	/** Starts the field: loads the images it draws over the map, then enters the scene. */
	static void startField(int id, int x, int y, int facing) {
		loadFieldImages();
		player = new Player();
		sceneState = STATE_FIELD;
		enterScene(id, x, y, facing);
	}

	/** Puts the player at (x, y) of scene id, running GameMap's loaders in the order they need. */
	static void enterScene(int id, int x, int y, int facing) {
		GameMap map = GameMap.getInstance();
		scene = new Scene();
		scene.player = player;
		scene.actors = new MapActor[] {player};
		player.sceneId = id;
		player.x = x;
		player.y = y;
		player.facing = facing;
		for (int i = 0; i < SCENES.length; ++i) {
			if (SCENES[i][0] == id) {
				sceneInfo = SCENES[i];
			}
		}
		map.nightMode = (byte) sceneInfo[1];
		areaIndex = sceneInfo[2];
		if (areaIndex >= 0) {
			area = AREAS[areaIndex];
			areaId = areaIndex;
		}
		stepCounter = 0;
		map.setMapType(id);
		// The fog drifts only on the map types that load it
		GameMap.animEnabled = map.mapType == 1 || map.mapType == 3;
		map.loadMap("/scene" + id + ".map");
		map.loadFloorTiles();
		map.loadMapData();
		map.buildGroundTiles();
		map.buildOverlayTiles();
		GameMap.loadEventTable("/scene" + id + ".evt");
		addKeepers();
		map.initCloudShadows();
		map.initAnimations();
		map.updateLight();
		map.loadWuImage();
		map.loadOverlayImages();
		GameMap.invalidateBuffer();
		map.centerCamera(x, y);
	}

	/** The direction an arrow key (or 2, 6, 8, 4) is held or pressed in, or -1. */
	private static int arrowDirection() {
		for (int i = 0; i < DIRECTION_KEYS.length; ++i) {
			if (isKeyHeld(DIRECTION_KEYS[i]) || isKeyPressed(DIRECTION_KEYS[i])) {
				return i >> 1;
			}
		}
		return -1;
	}

	/** The field: the arrows walk, 0 opens the minimap around the player, 17 the pause menu. */
	private void updateField() {
		GameMap map = GameMap.getInstance();
		int direction = arrowDirection();
		if (direction >= 0) {
			if (player.walk(direction)) {
				stepped();
			}
		} else if (isKeyPressed(0)) {
			map.offsetX = player.x >> 1;
			map.offsetY = player.y >> 1;
			map.updateViewport();
			sceneState = STATE_MINIMAP;
		} else if (isKeyPressed(17)) {
			openMenu();
			clearKeys();
		} else if (isFirePressed()) {
			this.openShop();
		}
		sortActors();
		map.centerCamera(player.x, player.y);
	}

	/** The player came into another cell: an exit there leads on, else the step counts. */
	private static void stepped() {
		for (int i = 0; i < scene.eventTable.length; ++i) {
			short[] row = scene.eventTable[i];
			if (row[11] >= 0 && row[11] <= 3 && row[0] == player.y / 24 && row[1] == player.x / 24) {
				enterScene(row[7], row[9] * 24 + 12, row[8] * 24 + 12, row[10]);
				return;
			}
		}
		// No encounters while the encounter item is on
		if (areaIndex >= 0 && !canvas.store.isToolUsed() && ++stepCounter >= sceneInfo[3]) {
			startBattle();
		}
	}

	/**
	 * The area's enemies meet the party after its count of steps: the battle starts here. The
	 * enemies are the kinds reinitBattle rolls from the area's pool, at their table level; the
	 * turn list holds the party (ids 0 to 2) and the enemies, each waiting 100 less its speed.
	 */
	static void startBattle() {
		loadBattleImages();
		BattleScreen.getInstance().reinitBattle();
		byte[] kinds = area.enemyIds;
		BattleScreen.units = new Actor[kinds.length];
		Actor[] turns = new Actor[party.length + kinds.length];
		for (int i = 0; i < turns.length; ++i) {
			Actor actor;
			short[] spot;
			if (i < party.length) {
				actor = party[i];
				actor.resetStatus();
				actor.setPose((byte) (actor.hp > 0 ? 4 : 13));
				spot = HERO_SPOTS[i];
			} else {
				actor = BattleScreen.units[i - party.length] = new Actor(kinds[i - party.length], 1);
				BattleScreen.loadHeadImage(kinds[i - party.length]);
				spot = UNIT_SPOTS[i - party.length];
			}
			turns[i] = actor;
			actor.id = i;
			actor.x = spot[0];
			actor.y = spot[1];
			actor.turnDelay = (short) (actor.hp > 0 ? 100 - actor.getSpeed() : 999);
		}
		BattleScreen.turnOrder = turns;
		BattleScreen.sortByPriority(turns);
		reviveOffered = false;
		outcome = 0;
		// Above 0 in battle, as the store's revive sets it
		battleCount = 5;
		battlePhase = 5;
		BattleScreen.setMenuState((byte) 1);
		clearKeys();
		sceneState = STATE_BATTLE;
	}

	/** The minimap: the arrows scroll it a cell at a time, back returns to the field. */
	private void updateMinimap() {
		int direction = arrowDirection();
		if (direction >= 0) {
			GameMap.getInstance().scrollBy(direction == 1 ? 12 : direction == 3 ? -12 : 0,
					direction == 2 ? 12 : direction == 0 ? -12 : 0);
		} else if (isKeyPressed(18)) {
			sceneState = STATE_FIELD;
		}
	}

	/** Puts a placeholder keeper on the cell of each shop keeper row of the scene's event table. */
	private static void addKeepers() {
		for (int i = 0; i < scene.eventTable.length; ++i) {
			if (scene.eventTable[i][11] == STYLE_SHOP) {
				MapActor keeper = new MapActor();
				keeper.x = scene.eventTable[i][1] * 24 + 12;
				keeper.y = scene.eventTable[i][0] * 24 + 12;
				MapActor[] actors = new MapActor[scene.actors.length + 1];
				System.arraycopy(scene.actors, 0, actors, 1, scene.actors.length);
				actors[0] = keeper;
				scene.actors = actors;
			}
		}
	}

	/** Keeps scene.actors in the order GameMap draws them from the last: the lowest y last. */
	private static void sortActors() {
		MapActor[] actors = scene.actors;
		for (int i = 1; i < actors.length; ++i) {
			for (int j = i; j > 0 && actors[j].y > actors[j - 1].y; --j) {
				MapActor higher = actors[j - 1];
				actors[j - 1] = actors[j];
				actors[j] = higher;
			}
		}
	}

	/**
	 * Fire on the field: a shop keeper on the player's cell or on the cell it faces opens the town
	 * shop (GameMenu modes 30 to 36) with the keeper's table.
	 */
	private void openShop() {
		int facing = player.getFacing();
		int row = player.y / 24;
		int col = player.x / 24;
		int aheadRow = row + (facing == 2 ? 1 : facing == 0 ? -1 : 0);
		int aheadCol = col + (facing == 1 ? 1 : facing == 3 ? -1 : 0);
		for (int i = 0; i < scene.eventTable.length; ++i) {
			short[] event = scene.eventTable[i];
			if (event[11] == STYLE_SHOP
					&& (event[0] == row && event[1] == col || event[0] == aheadRow && event[1] == aheadCol)) {
				GameMenu.categoryItems = new short[][][] {GameMenu.shopTableA, GameMenu.shopTableB,
						GameMenu.shopTableC, GameMenu.shopTableD}[event[7]];
				this.menu.topTab = 0;
				GameMenu.setMode((byte) 30);
				BattleScreen.getInstance().resetOpening();
				shopActive = true;
				clearKeys();
				return;
			}
		}
	}

	/** Loads the animation sets and the images of the battle scene, before the first battle. */
	static void loadBattleImages() {
		if (backdropImage != null) {
			return;
		}
		loadAnimations();
		BattleScreen.loadImages();
		backdropImage = ImageLoader.loadImage("/fire/backdrop_1.mpng");
		floorImage = ImageLoader.loadImage("/fire/floor_1.mpng");
		tileImage = ImageLoader.loadImage("/fire/tile_1.mpng");
		bottomImage = ImageLoader.loadImage("/fire/bottom_1.mpng");
		nextArrow = ImageLoader.loadImage("/fire/next_1.mpng");
		portraitFrame = ImageLoader.loadImage("/fire/portrait_1.mpng");
	}

	/**
	 * A frame of the battle: BattleScreen's driver, which also ends a won battle's tally and a
	 * run away with battlePhase 99, back on the field. Once the party has fallen, the store offers
	 * the revive (its entry 15); while the store is open the loop drives it alone, and when it closes with
	 * the revive not bought the game is over.
	 */
	private void updateBattle() {
		BattleScreen screen = BattleScreen.getInstance();
		if (battlePhase == 99 || reviveOffered && BattleScreen.getMenuState() == 13) {
			battleCount = 0;
			clearKeys();
			GameMap.invalidateBuffer();
			sceneState = battlePhase == 99 ? STATE_FIELD : STATE_TITLE;
			return;
		}
		screen.updateBattle();
		reviveOffered = this.store.isSelecting() && BattleScreen.getMenuState() == 13;
		if (battlePhase == 5 && BattleScreen.getMenuState() == 13 && outcome == 6) {
			// Every enemy is down: the rewards, then the tally of state 58
			for (int i = 0; i < party.length; ++i) {
				party[i].status = -1;
			}
			screen.resultsOffset = -300;
			screen.calcExp();
			screen.rollLoot();
			screen.applyLoot();
			screen.saveUnitStats();
			screen.saveUnitStatsWithBonus();
			battlePhase = 8;
			BattleScreen.setMenuState((byte) 58);
		}
	}

	/** The battle scene, with the reward pages and learned skills over it. */
	private void paintBattle(Graphics g) {
		BattleScreen screen = BattleScreen.getInstance();
		screen.paint(g);
		if (battlePhase == 8) {
			screen.drawRewards(g);
		} else if (battlePhase == 10) {
			screen.drawSkillPhase(g);
		}
	}

	/** Opens the pause menu on its first tab; the loop drives it until it closes. */
	static void openMenu() {
		canvas.menu.topTab = 0;
		GameMenu.setMode((byte) 99);
		menuActive = true;
	}

	// Keys

	private int keyIndex(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == -6) {
			return 17;
		}
		if (keyCode == -7) {
			return 18;
		}
		switch (this.getGameAction(keyCode)) {
		case LEFT:
			return 10;
		case UP:
			return 11;
		case RIGHT:
			return 12;
		case DOWN:
			return 13;
		case FIRE:
			return 14;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		int index = this.keyIndex(keyCode);
		if (index >= 0) {
			synchronized (BattleState.class) {
				keysPressed |= 1 << index;
				keysDown |= 1 << index;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		int index = this.keyIndex(keyCode);
		if (index >= 0) {
			synchronized (BattleState.class) {
				keysDown &= ~(1 << index);
			}
		}
	}

	/** True in the frame after the key was pressed. */
	public static boolean isKeyPressed(int index) {
		return (keysLatched & 1 << index) != 0;
	}

	/** True while the key is held down. */
	public static boolean isKeyHeld(int index) {
		return (keysDown & 1 << index) != 0;
	}

	public static boolean isFirePressed() {
		return isKeyPressed(14) || isKeyPressed(5);
	}

	public static boolean isAnyKeyPressed() {
		return keysLatched != 0;
	}

	/** Drops the presses not yet handled, after a change of state. */
	public static synchronized void clearKeys() {
		keysLatched = 0;
		keysPressed = 0;
	}
}
