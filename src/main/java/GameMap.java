/*
 * Loads a binary tile map into MapLayer objects and draws the world scene and a minimap of the
 * collision grid. setMapType turns a scene id into mapType, and the load methods build resource
 * paths from that value, so it must be set first. loadMap reads the layers and counts object
 * cells; buildGroundTiles and buildOverlayTiles then turn those layers into flat position lists
 * and drop the layers. Each frame, paintScene copies the shared OffscreenBuffer to the screen and
 * then draws event arrows, clouds, objects and actors sorted by depth, night effects and drifting
 * images. All of these read the static camera and reuse the scratch fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton holding the loaded map layers, the camera, and the world and minimap painters. World
 * cells are 24 px and the minimap draws the collision grid at 12 px per cell. Many int fields
 * below are scratch values that paintMinimap, paintScene and paintRegion overwrite on every call.
 */
public final class GameMap {
    /**
     * Created by the first getInstance call and never replaced after that.
     */
    private static GameMap instance = null;
    /**
     * Holds OffscreenBuffer.instance once paintScene first runs; until then invalidateBuffer has
     * nothing to mark.
     */
    private static OffscreenBuffer offscreenBuffer;
    private FrameSet mapFile = null;
    /**
     * Copied from BattleState in the constructor. centerCamera later resets it, and sets it to 240
     * when the map fits the screen; paintScene uses this value for its clip rectangles.
     */
    private static short screenWidth;
    private static short screenHeight;
    /**
     * Width of the offscreen buffer that paintScene creates; it equals the screen width read in
     * the constructor.
     */
    private static short bufferWidth;
    /**
     * World pixel at the top-left of the view, set by centerCamera. Every world-to-screen
     * conversion subtracts it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Layers in file order. Layer 0 sets the grid size that the painters and bounds checks use.
     * The build methods set the ground and overlay entries to null once those layers are
     * flattened.
     */
    public MapLayer[] layers = null;
    private Image wuImage = null;
    private Image yunyingImage = null;
    /**
     * Tile images indexed by column 0 of groundTiles and overlayTiles.
     */
    private Image[] mapImages = null;
    /**
     * World positions and speeds of drifting images. mapType 0 draws yunyingImage with them and
     * the animEnabled loop draws wuImage with them; see initCloudShadows and initAnimations.
     */
    private short[] spriteX = null;
    private short[] spriteY = null;
    private short[] spriteSpeed = null;
    /**
     * Scratch value: cell value minus one. A negative value marks an empty cell.
     */
    private short tileId = 0;
    /**
     * Layer indices that loadMap finds. The build methods treat 0 as absent, so a ground or
     * overlay layer stored at index 0 would be ignored.
     */
    private byte groundLayer = 0;
    private byte overlayLayer = 0;
    private byte collisionLayer = 0;
    /**
     * During loadMap this counts the non-empty cells of the ground layer. buildGroundTiles uses it
     * to size the array and then reuses it as the write cursor.
     */
    private short groundTileCount = 0;
    /**
     * One row per object: {frame, left x, bottom y, rotation} in world pixels. Rows are built in
     * row-major order, so y never decreases, which the merge in paintSortedObjects depends on.
     */
    private short[][] groundTiles = null;
    /**
     * Indexed by mapType, so mapType must be 0 to 5. Each inner array lists the floor image
     * numbers that loadFloorTiles puts into the image paths.
     */
    private short[][] floorIndices = {
            new short[]{0, 1, 2},
            new short[]{0, 1, 2, 3, 4},
            new short[]{0, 1},
            new short[]{0},
            new short[]{0, 1, 2, 3, 4, 5},
            new short[]{0, 1, 2, 3}
    };
    /**
     * Stays -1 until setMapType assigns a type; most loaders index or build paths from it.
     */
    public short mapType = -1;
    /**
     * Passed to FrameSet.loadTiles. The value 4 hides clouds, night shading and the wuImage drift,
     * and picks its own background color in paintRegion.
     */
    public static short mapMode = 0;
    private short overlayTileCount = 0;
    private short[][] overlayTiles = null;
    /**
     * 0 means day. Any other value turns on the night painting in paintScene, and 1 also changes
     * the background color in paintRegion.
     */
    public byte nightMode = 0;
    /**
     * Cloud positions in screen pixels, not world pixels: paintScene draws them without
     * subtracting the camera and adds the camera only to find the cells they cover.
     */
    private short[] cloudX = null;
    private short[] cloudY = null;
    private byte[] cloudType = null;
    public static Image[] lightImages;
    private static Image floorTileImage;
    private static Image markerImage;
    /**
     * Minimap focus point in minimap pixels (12 per cell). scrollBy keeps it at least half a view
     * from each edge.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Top-left of the visible minimap window in minimap pixels; updateViewport derives it from
     * offsetX and offsetY.
     */
    private int scrollPixelX;
    private int scrollPixelY;
    /**
     * Minimap window size in pixels; updateViewport recomputes both values from the collision
     * grid.
     */
    private int viewWidth = 192;
    private int viewHeight = 240;
    private Image cornerImage;
    /**
     * Created on first use in paintScene, one per arrow kind, so each arrow direction keeps its
     * own animation state.
     */
    private static SpriteAnimator downSprite = null;
    private static SpriteAnimator upSprite = null;
    private static SpriteAnimator rightSprite = null;
    private static SpriteAnimator leftSprite = null;
    /**
     * Loaded by the first paintScene call and kept for later frames.
     */
    private FrameSet arrowSet;
    private Image[] arrowFrames;
    /**
     * Turns on the wuImage drift in paintScene, which reads spriteX and wuImage without null
     * checks.
     */
    public static boolean animEnabled = false;
    /**
     * These scratch fields are overwritten by paintMinimap, paintScene, paintRegion and
     * paintEntry; none of them holds a value between calls.
     */
    private int colIndex = 0;
    private int rowIndex = 0;
    private int startCol = 0;
    private int endCol = 0;
    private int startRow = 0;
    private int endRow = 0;
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private short frameIndex = 0;
    /**
     * Three cloud images indexed by cloudType. They are loaded only for mapType 1.
     */
    private static Image[] cloudImages;
    /**
     * Horizontal shift that centers a map narrower than the screen; centerMap computes it.
     */
    private static int centerOffsetX = 0;

    /**
     * The instance is created on the first call. The constructor copies the BattleState screen
     * sizes, so those must be set before then.
     */
    public static GameMap getInstance() {
        if(instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    /**
     * Takes the screen size from BattleState and puts the camera at the world origin. Exceptions
     * are printed and not rethrown.
     */
    private GameMap() {
        try {
            screenWidth = BattleState.screenWidth;
            screenHeight = BattleState.screenHeight;
            cameraX = 0;
            cameraY = 0;
            bufferWidth = BattleState.screenWidth;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used only for mapType 0. Places three drifting images just past the right edge of the view,
     * stacked 90 px apart, so i = 0, 1, 2 get y = cameraY + 10, +100, +190. Each gets a speed from
     * RandomUtil.range(1, 2). paintScene reads these arrays for mapType 0 without checking them,
     * so this must run, after the camera is placed, before the first frame.
     */
    public final void initCloudShadows() {
        if(this.mapType == 0) {
            this.spriteX = new short[3];
            this.spriteY = new short[3];
            this.spriteSpeed = new short[3];

            // The loop runs from the last slot down; each slot's y depends only on i, so the order
            // does not change the result.
            for(int i = this.spriteX.length - 1; i >= 0; --i) {
                this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                this.spriteY[i] = (short)(cameraY + 10 + i * 90);
                this.spriteSpeed[i] = (short)RandomUtil.range(1, 2);
            }
        }

    }

    /**
     * mapType 1 and 3 share spriteX, spriteY and spriteSpeed with initCloudShadows. For mapType 0 these
     * arrays are left as initCloudShadows set them, and for 2, 4 and 5 they are dropped.
     */
    public final void initAnimations() {
        if(this.mapType == 1 || this.mapType == 3) {
            this.spriteX = new short[3];
            this.spriteY = new short[3];
            this.spriteSpeed = new short[3];

            // Each image starts just past the right edge of the view at a random height inside one
            // screen. next() % 8 + 3 gives speeds from 3 to 10 when next() is not negative.
            for(int i = this.spriteX.length - 1; i >= 0; --i) {
                this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                this.spriteY[i] = (short)(RandomUtil.next() % screenHeight + cameraY);
                this.spriteSpeed[i] = (short)(RandomUtil.next() % 8 + 3);
            }

            // Four clouds at random screen positions, each using one of three cloud images.
            // paintScene draws them only when BattleState.cloudsVisible is set.
            this.cloudX = new short[4];
            this.cloudY = new short[4];
            this.cloudType = new byte[4];

            for(int i = this.cloudX.length - 1; i >= 0; --i) {
                this.cloudX[i] = (short)(RandomUtil.next() % BattleState.screenWidth);
                this.cloudY[i] = (short)(RandomUtil.next() % screenHeight);
                this.cloudType[i] = (byte)(RandomUtil.next() % 3);
            }
        } else {
            this.cloudX = null;
            this.cloudY = null;
            this.cloudType = null;
        }

        // This drops the arrays for types 2, 4 and 5.
        if(this.mapType > 1 && this.mapType != 3) {
            this.spriteX = null;
            this.spriteY = null;
            this.spriteSpeed = null;
        }

    }

    /**
     * Maps a scene id to one of six map types. Scenes 1 and 2 both become type 1 and are the only
     * ones that show clouds. Scene 5 becomes type 3, scene 3 becomes type 2, and scenes 0 and 4
     * become type 0. An id that is not listed leaves mapType as it was.
     */
    public final void setMapType(int sceneId) {
        // Cleared first, so every id except 1 and 2 leaves clouds off.
        BattleState.cloudsVisible = false;
        switch(sceneId) {
            case 0:
                this.mapType = 0;
                return;
            case 1:
                BattleState.cloudsVisible = true;
                this.mapType = 1;
                return;
            case 2:
                BattleState.cloudsVisible = true;
                this.mapType = 1;
                return;
            case 3:
                this.mapType = 2;
                return;
            case 4:
                this.mapType = 0;
                return;
            case 5:
                this.mapType = 3;
                return;
            case 6:
            case 7:
            case 8:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                this.mapType = 3;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                this.mapType = 4;
                return;
            case 14:
                this.mapType = 5;
            case 20:
            case 21:
                this.mapType = 5;
            default:
        }
    }

    /**
     * Loads one floor image for each entry of floorIndices[mapType] and hands them to layer 0. For
     * example, mapType 1 with i = 3 loads "/map1/floor_3_1.mpng". Needs loadMap and setMapType to
     * have run first.
     */
    public final void loadFloorTiles() {
        Image[] images = new Image[this.floorIndices[this.mapType].length];

        for(int i = images.length - 1; i >= 0; --i) {
            images[i] = ImageLoader.loadImage(new StringBuffer().append("/map").append(this.mapType).append("/floor_").append(this.floorIndices[this.mapType][i]).append("_1.mpng").toString());
        }

        this.layers[0].setTileImages(images);
    }

    /**
     * Runs only outside STATE_LOAD and only when layer 3 exists. Types 4 and 5 load the light
     * image into layer 3, and paintScene paints that layer at night. Other types clear
     * lightImages.
     */
    public final void updateLight() {
        if(BattleState.sceneState != BattleState.STATE_LOAD && this.layers.length >= 4 && this.layers[3] != null) {
            if(this.mapType != 4 && this.mapType != 5) {
                lightImages = null;
            } else if(lightImages == null) {
                this.layers[3].setImage(ImageLoader.loadImage("/dengguang_0_1.mpng"));
            } else {
                return;
            }

        }
    }

    /**
     * Loads the .ct frame description, cuts the tile images out of the sheet, and then drops the
     * description, so only mapImages stays in memory. For example, mapType 2 reads "/map_2.ct" and
     * "/map_2_0_1.mpng".
     */
    public final void loadMapData() {
        this.mapFile = FrameSet.load(new StringBuffer().append("/map_").append(this.mapType).append(".ct").toString());
        this.mapImages = FrameSet.loadTiles(this.mapFile, new StringBuffer().append("/map_").append(this.mapType).append("_0_1.mpng").toString(), mapMode);
        this.mapFile = null;
    }

    /**
     * Only types 1 and 3 get an image; type 2 and the default case set it to null, which also
     * covers types 0, 4 and 5.
     */
    public final void loadWuImage() {
        switch(this.mapType) {
            case 1:
                this.wuImage = ImageLoader.loadImage("/wu_1.mpng");
                return;
            case 2:
            default:
                this.wuImage = null;
                return;
            case 3:
                this.wuImage = ImageLoader.loadImage("/wu02_1.mpng");
        }
    }

    /**
     * Images kept in static fields are loaded once and kept for later maps; the others are loaded
     * or cleared for the current mapType. Clouds load only for type 1, which is the only type that
     * setMapType pairs with cloudsVisible.
     */
    public final void loadOverlayImages() {
        if(this.mapType == 0) {
            if(this.yunyingImage == null) {
                this.yunyingImage = ImageLoader.loadImage("/yunying_1.mpng");
            }
        } else {
            this.yunyingImage = null;
        }

        if(floorTileImage == null) {
            floorTileImage = ImageLoader.loadImage("/Map_01_1.mpng");
        }

        if(markerImage == null) {
            markerImage = ImageLoader.loadImage("/Map_04_1.mpng");
        }

        if(this.cornerImage == null) {
            this.cornerImage = ImageLoader.loadImage("/jiao_1.mpng");
        }

        if(this.mapType == 1) {
            if(cloudImages == null) {
                cloudImages = new Image[3];
                cloudImages[0] = ImageLoader.loadImage("/yun_0_1.mpng");
                cloudImages[1] = ImageLoader.loadImage("/yun_1_1.mpng");
                cloudImages[2] = ImageLoader.loadImage("/yun_2_1.mpng");
            }
        } else {
            cloudImages = null;
        }

    }

    /**
     * Sets the minimap window to at most 20 columns by 16 rows (240 by 192 px at 12 px per cell),
     * or to the grid size if the map is smaller. It then centers the window on offsetX and
     * offsetY, held inside the map. For a 30-column map (360 px) and a 240 px window: offsetX 100
     * gives 0, offsetX 180 gives 60, and offsetX 300 reaches the clamp at 240 and gives 120.
     */
    public final void updateViewport() {
        short visibleCols = 20;
        short visibleRows = 16;
        if(this.layers[this.collisionLayer].colCount < 20) {
            visibleCols = this.layers[this.collisionLayer].colCount;
        }

        if(this.layers[this.collisionLayer].rowCount < 16) {
            visibleRows = this.layers[this.collisionLayer].rowCount;
        }

        this.viewWidth = visibleCols * 12;
        this.viewHeight = visibleRows * 12;
        if(this.offsetX <= this.viewWidth >> 1) {
            this.scrollPixelX = 0;
        } else if(this.offsetX >= this.layers[this.collisionLayer].colCount * 12 - (this.viewWidth >> 1)) {
            this.scrollPixelX = this.layers[this.collisionLayer].colCount * 12 - this.viewWidth;
        } else {
            this.scrollPixelX = this.offsetX - (this.viewWidth >> 1);
        }

        if(this.offsetY <= this.viewHeight >> 1) {
            this.scrollPixelY = 0;
        } else if(this.offsetY >= this.layers[this.collisionLayer].rowCount * 12 - (this.viewHeight >> 1)) {
            this.scrollPixelY = this.layers[this.collisionLayer].rowCount * 12 - this.viewHeight;
        } else {
            this.scrollPixelY = this.offsetY - (this.viewHeight >> 1);
        }

    }

    /**
     * Moves the minimap focus and keeps it half a view from each edge, then recomputes the window.
     * It uses the viewWidth and viewHeight from the last updateViewport call, so updateViewport
     * should run once after a map loads. For 30 columns and a 240 px window, offsetX stays between
     * 120 and 240.
     */
    public final void scrollBy(int dx, int dy) {
        if(dx != 0) {
            this.offsetX = this.offsetX + dx;
            if(this.offsetX < this.viewWidth >> 1) {
                this.offsetX = this.viewWidth >> 1;
            }

            if(this.offsetX > this.layers[this.collisionLayer].colCount * 12 - (this.viewWidth >> 1)) {
                this.offsetX = this.layers[this.collisionLayer].colCount * 12 - (this.viewWidth >> 1);
            }
        }

        if(dy != 0) {
            this.offsetY = this.offsetY + dy;
            if(this.offsetY < this.viewHeight >> 1) {
                this.offsetY = this.viewHeight >> 1;
            }

            if(this.offsetY > this.layers[this.collisionLayer].rowCount * 12 - (this.viewHeight >> 1)) {
                this.offsetY = this.layers[this.collisionLayer].rowCount * 12 - (this.viewHeight >> 1);
            }
        }

        this.updateViewport();
    }

    /**
     * Draws the collision grid as a screen-centered window at 12 px per cell. Open cells use
     * floorTileImage; blocked cells are filled, with edge strips where they border open cells. The
     * method then adds event labels, the player marker, a frame with corner pieces and scroll
     * arrows. It reads scrollPixelX and scrollPixelY, so updateViewport must have run first.
     */
    public final void paintMinimap(Graphics graphics) {
        graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
        short visibleCols = 20;
        short visibleRows = 16;
        if(this.layers[this.collisionLayer].colCount < 20) {
            visibleCols = this.layers[this.collisionLayer].colCount;
        }

        if(this.layers[this.collisionLayer].rowCount < 16) {
            visibleRows = this.layers[this.collisionLayer].rowCount;
        }

        this.clipWidth = visibleCols * 12;
        this.clipHeight = visibleRows * 12;
        // Shift binds looser than subtraction, so this is (screenWidth - clipWidth) / 2. A
        // 10-column map (120 px) on a 240 px viewport starts at 60.
        this.clipX = BattleState.screenWidth - this.clipWidth >> 1;
        this.clipY = BattleState.screenHeight - this.clipHeight >> 1;
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // The end indices are inclusive and can point one cell past the grid, so they are clamped
        // below.
        this.startCol = this.scrollPixelX / 12;
        this.endCol = (this.scrollPixelX + this.viewWidth) / 12;
        this.startRow = this.scrollPixelY / 12;
        this.endRow = (this.scrollPixelY + this.viewHeight) / 12;
        if(this.startCol < 0) {
            this.startCol = 0;
        }

        if(this.endCol >= this.layers[this.collisionLayer].colCount) {
            this.endCol = this.layers[this.collisionLayer].colCount - 1;
        }

        if(this.startRow < 0) {
            this.startRow = 0;
        }

        if(this.endRow >= this.layers[this.collisionLayer].rowCount) {
            this.endRow = this.layers[this.collisionLayer].rowCount - 1;
        }

        int tileX = 0;
        int tileY = 0;
        this.colIndex = 0;
        this.rowIndex = 0;

        // colIndex and rowIndex count the cells drawn from the window edge. Subtracting
        // scrollPixel % 12 shifts the whole grid by the part-cell offset: scrollPixelX 30 gives
        // startCol 2, and the first column is drawn at clipX - 6.
        for(int row = this.startRow; row <= this.endRow; ++row) {
            this.colIndex = 0;

            for(int col = this.startCol; col <= this.endCol; ++col) {
                if(this.isTileOpen(row, col)) {
                    tileX = this.clipX + this.colIndex * 12 - this.scrollPixelX % 12;
                    tileY = this.clipY + this.rowIndex * 12 - this.scrollPixelY % 12;
                    graphics.drawImage(floorTileImage, tileX, tileY, 0);
                } else {
                    tileX = this.clipX + this.colIndex * 12 - this.scrollPixelX % 12;
                    tileY = this.clipY + this.rowIndex * 12 - this.scrollPixelY % 12;
                    graphics.setColor(224360);
                    graphics.fillRect(tileX, tileY, 12, 12);
                    graphics.setColor(8411676);
                    // Two-pixel strips on each side and corner that faces an open neighbour.
                    // Neighbours outside the map count as closed, because isTileOpen returns false
                    // for them.
                    if(this.isTileOpen(row - 1, col)) {
                        graphics.fillRect(tileX, tileY, 12, 2);
                    }

                    if(this.isTileOpen(row + 1, col)) {
                        graphics.fillRect(tileX, tileY + 10, 12, 2);
                    }

                    if(this.isTileOpen(row, col - 1)) {
                        graphics.fillRect(tileX, tileY, 2, 12);
                    }

                    if(this.isTileOpen(row, col + 1)) {
                        graphics.fillRect(tileX + 10, tileY, 2, 12);
                    }

                    if(this.isTileOpen(row - 1, col - 1)) {
                        graphics.fillRect(tileX, tileY, 2, 2);
                    }

                    if(this.isTileOpen(row - 1, col + 1)) {
                        graphics.fillRect(tileX + 10, tileY, 2, 2);
                    }

                    if(this.isTileOpen(row + 1, col - 1)) {
                        graphics.fillRect(tileX, tileY + 10, 2, 2);
                    }

                    if(this.isTileOpen(row + 1, col + 1)) {
                        graphics.fillRect(tileX + 10, tileY + 10, 2, 2);
                    }

                    // Blocked values 4 to 10 (value minus one from 3 to 9) also get a green dot.
                    if(this.layers[this.collisionLayer].tileIds[row][col] - 1 >= 3 && this.layers[this.collisionLayer].tileIds[row][col] - 1 <= 9) {
                        graphics.setColor(0x00ff00);
                        graphics.fillArc(tileX + 2, tileY + 2, 7, 7, 0, 360);
                    }
                }

                ++this.colIndex;
            }

            ++this.rowIndex;
        }

        // For each event, column 3 gives the cell x, or column 1 when column 3 is -1. Column 2
        // gives the cell y; only kind -1 falls back to column 0 for it. Column 6 selects the label
        // text. Multiplying by 12 and adding 6 puts the point at the cell's center.
        for(int index = BattleState.scene.eventTable.length - 1; index >= 0; --index) {
            int evX = this.clipX + BattleState.scene.eventTable[index][3] * 12 + 6 - this.scrollPixelX;
            if(BattleState.scene.eventTable[index][3] == -1) {
                evX = this.clipX + BattleState.scene.eventTable[index][1] * 12 + 6 - this.scrollPixelX;
            }

            int evY;
            int iconX;
            // Column 11 is the event kind. Kind -1 draws a bubble; kinds 0 to 3 draw the pointer
            // with a different transform each time. The text anchors are MIDP constants: 17 is
            // HCENTER|TOP, 24 is RIGHT|TOP, 33 is HCENTER|BOTTOM and 20 is LEFT|TOP.
            switch(BattleState.scene.eventTable[index][11]) {
                case -1:
                    evY = this.clipY + BattleState.scene.eventTable[index][2] * 12 + 3 - this.scrollPixelY;
                    if(BattleState.scene.eventTable[index][2] == -1) {
                        evY = this.clipY + BattleState.scene.eventTable[index][0] * 12 + 3 - this.scrollPixelY;
                        graphics.drawImage(BattleState.bubbleImage, evX - 6, evY, 0);
                    } else {
                        graphics.drawImage(BattleState.bubbleImage, evX - 12, evY, 0);
                    }

                    graphics.setColor(16767884);
                    graphics.drawString(BattleState.getEventText(BattleState.scene.eventTable[index][6]), evX, evY + 5 - BattleState.fontHeight, 17);
                    break;
                case 0:
                    evY = this.clipY + BattleState.scene.eventTable[index][2] * 12 + 3 - this.scrollPixelY;
                    graphics.drawImage(BattleState.exitPointer, evX, evY, 0);
                    graphics.setColor(16767884);
                    graphics.drawString(BattleState.getEventText(BattleState.scene.eventTable[index][6]), evX, evY + 8, 17);
                    break;
                case 1:
                    evY = this.clipY + BattleState.scene.eventTable[index][2] * 12 + 6 - this.scrollPixelY;
                    iconX = this.clipX + BattleState.scene.eventTable[index][3] * 12 + 8 - this.scrollPixelX;
                    RandomUtil.drawTransformed(graphics, BattleState.exitPointer, iconX, evY, 0, RandomUtil.ROTATE_90);
                    graphics.setColor(16767884);
                    // The shift applies to the whole difference, so this is (5 - fontHeight) / 2,
                    // rounded down by the arithmetic shift; a 13 px font gives -4.
                    graphics.drawString(BattleState.getEventText(BattleState.scene.eventTable[index][6]), iconX - 10, evY + (5 - BattleState.fontHeight >> 1), 24);
                    break;
                case 2:
                    evY = this.clipY + BattleState.scene.eventTable[index][2] * 12 + 8 - this.scrollPixelY;
                    RandomUtil.drawTransformed(graphics, BattleState.exitPointer, evX, evY - 10, 0, RandomUtil.FLIP_VERTICAL);
                    graphics.setColor(16767884);
                    graphics.drawString(BattleState.getEventText(BattleState.scene.eventTable[index][6]), evX - 6, evY - 8, 33);
                    break;
                case 3:
                    evY = this.clipY + BattleState.scene.eventTable[index][2] * 12 + 6 - this.scrollPixelY;
                    iconX = this.clipX + BattleState.scene.eventTable[index][3] * 12 + 3 - this.scrollPixelX;
                    RandomUtil.drawTransformed(graphics, BattleState.exitPointer, iconX, evY, 0, RandomUtil.ROTATE_270);
                    graphics.setColor(16767884);
                    graphics.drawString(BattleState.getEventText(BattleState.scene.eventTable[index][6]), iconX + 10, evY + (5 - BattleState.fontHeight >> 1), 20);
            }
        }

        // World positions use 24 px per cell and the minimap uses 12, so halving converts them. A
        // player x of 240 becomes minimap pixel 120, in cell 10.
        int playerX = this.clipX + (BattleState.player.x >> 1) - this.scrollPixelX;
        int playerY = this.clipY + (BattleState.player.y >> 1) - this.scrollPixelY;
        // Facings 0 to 3 pick the marker orientation; any other value draws no marker.
        switch(BattleState.player.getFacing()) {
            case 0:
                RandomUtil.drawTransformed(graphics, markerImage, playerX - 4, playerY - 5, 0, RandomUtil.MIRROR_ROT270);
                break;
            case 1:
                RandomUtil.drawTransformed(graphics, markerImage, playerX - 4, playerY - 5, 0, RandomUtil.MIRROR);
                break;
            case 2:
                RandomUtil.drawTransformed(graphics, markerImage, playerX - 4, playerY - 5, 0, RandomUtil.ROTATE_270);
                break;
            case 3:
                graphics.drawImage(markerImage, playerX - 5, playerY - 4, 0);
        }

        // The clip is reset so the frame can be drawn outside the window: three nested rectangles
        // at 1, 2 and 3 px out, then the corner image mirrored into each corner.
        graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(this.clipX - 1, this.clipY - 1, this.clipWidth + 1, this.clipHeight + 1);
        graphics.setColor(16692816);
        graphics.drawRect(this.clipX - 2, this.clipY - 2, this.clipWidth + 3, this.clipHeight + 3);
        graphics.setColor(0);
        graphics.drawRect(this.clipX - 3, this.clipY - 3, this.clipWidth + 5, this.clipHeight + 5);
        graphics.drawImage(this.cornerImage, this.clipX - 3, this.clipY - 3, 0);
        RandomUtil.drawTransformed(graphics, this.cornerImage, this.clipX + this.clipWidth - 9, this.clipY - 3, 0, RandomUtil.MIRROR);
        RandomUtil.drawTransformed(graphics, this.cornerImage, this.clipX - 3, this.clipY + this.clipHeight - 9, 0, RandomUtil.FLIP_VERTICAL);
        RandomUtil.drawTransformed(graphics, this.cornerImage, this.clipX + this.clipWidth - 9, this.clipY + this.clipHeight - 9, 0, RandomUtil.ROTATE_180);
        graphics.setColor(16711680);
        // An arrow shows only toward a side where more map remains. frameCount % 3 makes it bob by
        // up to 2 px.
        if(this.layers[this.collisionLayer].colCount > 16) {
            if(this.scrollPixelX > 0) {
                graphics.drawImage(Hud.mapIcon, this.clipX - 6 - BattleState.frameCount % 3, BattleState.screenHeight >> 1, 10);
            }

            // Shows the right arrow while scrollPixelX is below its largest value, the map width
            // minus the window width.
            if(this.scrollPixelX < this.layers[this.collisionLayer].colCount * 12 - this.clipWidth) {
                RandomUtil.drawTransformed(graphics, Hud.mapIcon, this.clipX + this.clipWidth + 6 + BattleState.frameCount % 3, BattleState.screenHeight >> 1, 6, RandomUtil.MIRROR);
            }
        }

        graphics.setColor(16711680);
        // at most 16 rows are visible, so more rows can scroll
        if(this.layers[this.collisionLayer].rowCount > 16) {
            if(this.scrollPixelY > 0) {
                RandomUtil.drawTransformed(graphics, Hud.mapIcon, BattleState.screenWidth >> 1, this.clipY - 6 - BattleState.frameCount % 3, 33, RandomUtil.MIRROR_ROT270);
            }

            if(this.scrollPixelY < this.layers[this.collisionLayer].rowCount * 12 - this.clipHeight) {
                RandomUtil.drawTransformed(graphics, Hud.mapIcon, BattleState.screenWidth >> 1, this.clipY + this.clipHeight + 6 + BattleState.frameCount % 3, 17, RandomUtil.ROTATE_270);
            }
        }

    }

    /**
     * Marks the shared buffer for a full repaint. It has no effect before paintScene first creates
     * the buffer.
     */
    public static void invalidateBuffer() {
        if(offscreenBuffer != null) {
            offscreenBuffer.dirty = true;
        }

    }

    /**
     * Draws one frame, in this order: the buffered background, event arrows, clouds, objects and
     * actors sorted by depth, night shading, and drifting images. Clouds and drifting images move
     * one step each call, so their speed depends on how often this is called. The centering
     * translation at the start is undone at the end, and both steps must stay paired.
     */
    public final void paintScene(Graphics graphics) {
        if(this.arrowSet == null) {
            this.arrowSet = FrameSet.load("/jiantou0.ct");
            this.arrowFrames = FrameSet.loadSprites(this.arrowSet, "/jiantou0.pkg", "jiantou0");
        }

        // Maps no wider than the screen are shifted right by half the leftover width. fitsScreen
        // is checked again at the end to undo the same shift.
        if(this.fitsScreen()) {
            this.centerMap();
            graphics.translate(centerOffsetX, 0);
        }

        // The buffer is created once with the screen size, kept in OffscreenBuffer.instance and
        // marked dirty so it starts with a full draw.
        if(offscreenBuffer == null) {
            short bufWidth = bufferWidth;
            short bufHeight = screenHeight;
            if(OffscreenBuffer.instance == null) {
                (OffscreenBuffer.instance = new OffscreenBuffer()).buffer = Image.createImage(bufWidth, bufHeight);
                OffscreenBuffer.instance.owner = this;
                OffscreenBuffer.instance.width = bufWidth;
                OffscreenBuffer.instance.height = bufHeight;
                OffscreenBuffer.instance.bufferGraphics = OffscreenBuffer.instance.buffer.getGraphics();
                OffscreenBuffer.instance.dirty = true;
            }

            offscreenBuffer = OffscreenBuffer.instance;
        }

        // Going by their arguments, the four copies swap quadrants around splitX and splitY: the
        // part before both splits goes to the bottom-right of the screen, and so on. A buffer that
        // wraps around as it scrolls can then be shown without moving its contents.
        offscreenBuffer.setOffset(cameraX, cameraY);
        offscreenBuffer.paintRegion(graphics, 0, 0, offscreenBuffer.splitX, offscreenBuffer.splitY, offscreenBuffer.width - offscreenBuffer.splitX, offscreenBuffer.height - offscreenBuffer.splitY);
        offscreenBuffer.paintRegion(graphics, offscreenBuffer.splitX, 0, offscreenBuffer.width - offscreenBuffer.splitX, offscreenBuffer.splitY, 0, offscreenBuffer.height - offscreenBuffer.splitY);
        offscreenBuffer.paintRegion(graphics, 0, offscreenBuffer.splitY, offscreenBuffer.splitX, offscreenBuffer.height - offscreenBuffer.splitY, offscreenBuffer.width - offscreenBuffer.splitX, 0);
        offscreenBuffer.paintRegion(graphics, offscreenBuffer.splitX, offscreenBuffer.splitY, offscreenBuffer.width - offscreenBuffer.splitX, offscreenBuffer.height - offscreenBuffer.splitY, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Kinds 0 to 3 choose the down, left, up or right arrow, placed at the event cell (24 px
        // per cell) with a per-kind offset. Any other kind draws no arrow.
        for(int i = BattleState.scene.eventTable.length - 1; i >= 0; --i) {
            switch(BattleState.scene.eventTable[i][11]) {
                case 0:
                    if(downSprite == null) {
                        downSprite = new SpriteAnimator();
                    }

                    downSprite.drawAnimation(graphics, 0, BattleState.scene.eventTable[i][3] * 24 - cameraX + 12, BattleState.scene.eventTable[i][4] * 24 - cameraY + 12, this.arrowSet, this.arrowFrames, false, true, false);
                    break;
                case 1:
                    if(leftSprite == null) {
                        leftSprite = new SpriteAnimator();
                    }

                    leftSprite.drawAnimation(graphics, 1, BattleState.scene.eventTable[i][3] * 24 - cameraX - 12, BattleState.scene.eventTable[i][4] * 24 - cameraY - 12, this.arrowSet, this.arrowFrames, true, false, false);
                    break;
                case 2:
                    if(upSprite == null) {
                        upSprite = new SpriteAnimator();
                    }

                    upSprite.drawAnimation(graphics, 0, BattleState.scene.eventTable[i][3] * 24 - cameraX + 12, BattleState.scene.eventTable[i][4] * 24 - cameraY, this.arrowSet, this.arrowFrames, false, false, false);
                    break;
                case 3:
                    if(rightSprite == null) {
                        rightSprite = new SpriteAnimator();
                    }

                    rightSprite.drawAnimation(graphics, 1, BattleState.scene.eventTable[i][3] * 24 - cameraX + 24, BattleState.scene.eventTable[i][4] * 24 - cameraY - 12, this.arrowSet, this.arrowFrames, false, false, false);
            }
        }

        // Needs cloudX from initAnimations and cloudImages from loadOverlayImages; setMapType
        // turns cloudsVisible on only for scenes that map to type 1, where both are set.
        if(BattleState.cloudsVisible && this.nightMode != 1 && mapMode != 4) {
            for(int i = this.cloudX.length - 1; i >= 0; --i) {
                // Adds the camera back to find the world cells under the cloud. A cloud at screen
                // x 50 with cameraX 100 and width 60 covers columns 6 to 8.
                this.startCol = (this.cloudX[i] + cameraX) / 24;
                this.startRow = (this.cloudY[i] + cameraY) / 24;
                this.endCol = (this.cloudX[i] + cameraX + cloudImages[this.cloudType[i]].getWidth()) / 24;
                this.endRow = (this.cloudY[i] + cameraY + cloudImages[this.cloudType[i]].getHeight()) / 24;
                if(this.startCol < 0) {
                    this.startCol = 0;
                }

                if(this.endCol >= this.layers[0].colCount) {
                    this.endCol = this.layers[0].colCount - 1;
                }

                if(this.startRow < 0) {
                    this.startRow = 0;
                }

                if(this.endRow >= this.layers[0].rowCount) {
                    this.endRow = this.layers[0].rowCount - 1;
                }

                // clouds are only drawn over empty floor cells
                for(int row = this.startRow; row <= this.endRow; ++row) {
                    for(int col = this.startCol; col <= this.endCol; ++col) {
                        this.tileId = (short)(this.layers[0].tileIds[row][col] - 1);
                        if(this.tileId < 0) {
                            this.clipWidth = 24;
                            this.clipHeight = 24;
                            this.clipX = col * 24 - cameraX;
                            this.clipY = row * 24 - cameraY;
                            // The cell's screen rectangle is trimmed to the screen before
                            // clipping; a cell at clipX -10 is clipped to x 0 with width 14.
                            if(this.clipX + 24 > 0 && this.clipX < screenWidth && this.clipY + 24 > 0 && this.clipY < screenHeight) {
                                if(this.clipX < 0) {
                                    this.clipWidth = this.clipX + 24;
                                    this.clipX = 0;
                                }

                                if(this.clipX + 24 > screenWidth) {
                                    this.clipWidth = screenWidth - this.clipX;
                                }

                                if(this.clipY < 0) {
                                    this.clipHeight = this.clipY + 24;
                                    this.clipY = 0;
                                }

                                if(this.clipY + 24 > screenHeight) {
                                    this.clipHeight = screenHeight - this.clipY;
                                }

                                graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                                graphics.drawImage(cloudImages[this.cloudType[i]], this.cloudX[i], this.cloudY[i], 0);
                            }
                        }
                    }
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Clouds move 1 px left per frame. Once fully off the left edge, a cloud comes
                // back to the right of the screen with a random offset, row and image.
                --this.cloudX[i];
                if(this.cloudX[i] + cloudImages[this.cloudType[i]].getWidth() < 0) {
                    this.cloudX[i] = (short)(BattleState.screenWidth + RandomUtil.next() % BattleState.screenWidth);
                    this.cloudY[i] = (short)(RandomUtil.next() % screenHeight);
                    this.cloudType[i] = (byte)(RandomUtil.next() % 3);
                }
            }
        }

        this.paintSortedObjects(graphics);

        if(this.mapType <= 3) {
            // mapType 0..3 darken with nightStrip stacked 8 times, then redraw overlayTiles on
            // top. Higher types paint layer 3 instead.
            if(this.nightMode != 0 && mapMode != 4) {
                graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);

                // The strip is drawn 8 times, one below the other, from the top of the screen.
                for(int j = 0; j < 8; ++j) {
                    graphics.drawImage(BattleState.nightStrip, 0, j * BattleState.nightStrip.getHeight(), 0);
                }

                if(this.overlayTiles != null) {
                    for(int j = this.overlayTiles.length - 1; j >= 0; --j) {
                        this.frameIndex = this.overlayTiles[j][0];
                        this.clipX = this.overlayTiles[j][1] - cameraX;
                        this.clipY = this.overlayTiles[j][2] - cameraY;
                        switch(this.overlayTiles[j][3]) {
                            case 0:
                                graphics.drawImage(this.mapImages[this.frameIndex], this.clipX, this.clipY, 36);
                                break;
                            case 1:
                                RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.MIRROR);
                                break;
                            case 2:
                                RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.FLIP_VERTICAL);
                                break;
                            case 3:
                                RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.ROTATE_180);
                        }
                    }
                }
            }
        } else if(this.nightMode != 0 && BattleState.sceneState != BattleState.STATE_LOAD) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Paints every cell of layer 3 at the camera offset; updateLight puts the light image
            // into this layer for types 4 and 5.
            this.layers[3].paint(graphics, -cameraX, -cameraY, 0, 0, this.layers[3].rowCount - 1, this.layers[3].colCount - 1);
        }

        // Each image moves left by its speed. It is reset to the right edge when it leaves the
        // left side, or when it is fully above or below the view. The vertical resets use slot 2 -
        // i, so for i = 0 the image comes back at cameraY + 190.
        if(this.mapType == 0) {
            for(int i = this.spriteX.length - 1; i >= 0; --i) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.yunyingImage, this.spriteX[i] - cameraX, this.spriteY[i] - cameraY, 0);
                this.spriteX[i] -= this.spriteSpeed[i];
                if(this.spriteX[i] - cameraX + this.yunyingImage.getWidth() < 0) {
                    this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                    this.spriteY[i] = (short)(cameraY + 10 + i * 90);
                    this.spriteSpeed[i] = (short)RandomUtil.range(1, 2);
                }

                if(this.spriteY[i] + this.yunyingImage.getHeight() < cameraY) {
                    this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                    this.spriteY[i] = (short)(cameraY + 10 + (2 - i) * 90);
                    this.spriteSpeed[i] = (short)RandomUtil.range(1, 2);
                }

                if(this.spriteY[i] > cameraY + screenHeight) {
                    this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                    this.spriteY[i] = (short)(cameraY + 10 + (2 - i) * 90);
                    this.spriteSpeed[i] = (short)RandomUtil.range(1, 2);
                }
            }
        }

        // The wuImage drift reuses spriteX; a reset gives a random row and a speed of 3 or more.
        if(animEnabled && this.nightMode == 0 && mapMode != 4) {
            for(int i = this.spriteX.length - 1; i >= 0; --i) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.wuImage, this.spriteX[i] - cameraX, this.spriteY[i] - cameraY, 0);
                this.spriteX[i] -= this.spriteSpeed[i];
                if(this.spriteX[i] - cameraX + this.wuImage.getWidth() < 0) {
                    this.spriteX[i] = (short)(BattleState.screenWidth + cameraX);
                    this.spriteY[i] = (short)(RandomUtil.next() % screenHeight + cameraY);
                    this.spriteSpeed[i] = (short)(RandomUtil.next() % 8 + 3);
                }
            }
        }

        if(this.fitsScreen()) {
            this.centerMap();
            graphics.translate(-centerOffsetX, 0);
        }

    }

    /**
     * Fills the destination rectangle with the background color and draws layer-0 tiles from the
     * world region at pixelX, pixelY. Later color checks override earlier ones: mapMode 4, then
     * nightMode 1, then type 1, then type 3, otherwise black. With pixelX 50 and width 100,
     * columns 2 to 6 are drawn and the first one starts at destX - 2.
     */
    public final void paintRegion(Graphics graphics, int pixelX, int pixelY, int width, int height, int destX, int destY) {
        this.startCol = pixelX / 24;
        this.endCol = (pixelX + width) / 24;
        this.startRow = pixelY / 24;
        this.endRow = (pixelY + height) / 24;
        if(this.startCol < 0) {
            this.startCol = 0;
        }

        if(this.endCol >= this.layers[0].colCount) {
            this.endCol = this.layers[0].colCount - 1;
        }

        if(this.startRow < 0) {
            this.startRow = 0;
        }

        if(this.endRow >= this.layers[0].rowCount) {
            this.endRow = this.layers[0].rowCount - 1;
        }

        this.colIndex = 0;
        this.rowIndex = 0;
        graphics.setClip(destX, destY, width, height);
        graphics.setColor(0);
        if(this.mapType == 3) {
            graphics.setColor(1707814);
        }

        if(this.mapType == 1) {
            graphics.setColor(114, 205, 241);
        }

        if(this.nightMode == 1) {
            graphics.setColor(2633051);
        }

        if(mapMode == 4) {
            graphics.setColor(6049582);
        }

        graphics.fillRect(destX, destY, width, height);

        for(int row = this.startRow; row <= this.endRow; ++row) {
            this.colIndex = 0;

            for(int col = this.startCol; col <= this.endCol; ++col) {
                this.tileId = (short)(this.layers[0].tileIds[row][col] - 1);
                if(this.tileId >= 0) {
                    int tileX = destX + this.colIndex * 24 - pixelX % 24;
                    int tileY = destY + this.rowIndex * 24 - pixelY % 24;
                    // The rotation codes 0 to 3 come from the top two bits of each cell in
                    // loadMap; any other value draws nothing. Anchor 20 is TOP|LEFT.
                    switch(this.layers[0].tileRotations[row][col]) {
                        case 0:
                            graphics.drawImage(MapLayer.tileImages[this.tileId], tileX, tileY, 0);
                            break;
                        case 1:
                            RandomUtil.drawTransformed(graphics, MapLayer.tileImages[this.tileId], tileX, tileY, 20, RandomUtil.MIRROR);
                            break;
                        case 2:
                            RandomUtil.drawTransformed(graphics, MapLayer.tileImages[this.tileId], tileX, tileY, 20, RandomUtil.FLIP_VERTICAL);
                            break;
                        case 3:
                            RandomUtil.drawTransformed(graphics, MapLayer.tileImages[this.tileId], tileX, tileY, 20, RandomUtil.ROTATE_180);
                    }
                }

                ++this.colIndex;
            }

            ++this.rowIndex;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // draws ground objects and actors interleaved by their y position
    private void paintSortedObjects(Graphics graphics) {
        // Merges the y-sorted groundTiles with the actors, which are walked from the last index
        // down. Depth order holds only when that walk gives actors in non-decreasing y. When y is
        // equal, a tile whose x is not greater than the actor's is drawn first. With no
        // groundTiles, all actors are drawn from last to first.
        short actorIndex = (short)(BattleState.scene.actors.length - 1);
        if(this.groundTiles != null) {
            short tileIndex = 0;

            while(tileIndex < this.groundTiles.length) {
                if(actorIndex < 0) {
                    this.paintEntry(graphics, tileIndex);
                    ++tileIndex;
                    continue;
                }

                if(this.groundTiles[tileIndex][2] < BattleState.scene.actors[actorIndex].y) {
                    this.paintEntry(graphics, tileIndex);
                    ++tileIndex;
                    continue;
                }

                if(this.groundTiles[tileIndex][2] == BattleState.scene.actors[actorIndex].y && this.groundTiles[tileIndex][1] <= BattleState.scene.actors[actorIndex].x) {
                    this.paintEntry(graphics, tileIndex);
                    ++tileIndex;
                    continue;
                }

                BattleState.scene.actors[actorIndex].draw(graphics);
                --actorIndex;
            }
        }

        if(actorIndex >= 0) {
            for(short remaining = actorIndex; remaining >= 0; --remaining) {
                BattleState.scene.actors[remaining].draw(graphics);
            }
        }

    }

    /**
     * Converts the stored bottom-left world point to screen space and skips the tile if its image
     * rectangle, which extends upward from that point, misses the screen. Anchor 36 is
     * LEFT|BOTTOM, which matches the y stored as the cell's bottom edge.
     */
    private void paintEntry(Graphics graphics, short index) {
        this.frameIndex = this.groundTiles[index][0];
        this.clipX = this.groundTiles[index][1] - cameraX;
        this.clipY = this.groundTiles[index][2] - cameraY;
        if(rectsOverlap(this.clipX, this.clipY - this.mapImages[this.frameIndex].getHeight(), this.mapImages[this.frameIndex].getWidth(), this.mapImages[this.frameIndex].getHeight(), 0, 0, BattleState.screenWidth, BattleState.screenHeight)) {
            switch(this.groundTiles[index][3]) {
                case 0:
                    graphics.drawImage(this.mapImages[this.frameIndex], this.clipX, this.clipY, 36);
                    break;
                case 1:
                    RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.MIRROR);
                    break;
                case 2:
                    RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.FLIP_VERTICAL);
                    break;
                case 3:
                    RandomUtil.drawTransformed(graphics, this.mapImages[this.frameIndex], this.clipX, this.clipY, 36, RandomUtil.ROTATE_180);
            }

        }
    }

    /**
     * Reads a map stream: a header string that must match, a second string that is discarded, a
     * layer count, and then for each layer a type byte, a list of extra ids, six shorts of
     * geometry and the cell data. On a header mismatch it returns with the counters reset and
     * layers as they were. Other exceptions are printed, which can leave layers partly filled.
     */
    public final void loadMap(String path) {
        this.groundTileCount = 0;
        this.overlayTileCount = 0;
        this.groundLayer = 0;
        this.overlayLayer = 0;
        this.collisionLayer = 0;
        InputStream is = GameMap.class.getResourceAsStream(path);
        DataInputStream data = new DataInputStream(is);

        try {
            if(!data.readUTF().equals("MAP2DV1.0.0")) {
                return;
            }

            data.readUTF();
            byte layerCount = data.readByte();
            this.layers = new MapLayer[layerCount];

            for(int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
                this.layers[layerIndex] = new MapLayer();
                this.layers[layerIndex].index = layerIndex;
                byte layerInfo = data.readByte();
                // The high nibble is the layer type and the low nibble the subtype; 0x21 gives
                // type 2, subtype 1.
                this.layers[layerIndex].layerType = (byte)(layerInfo >>> 4);
                this.layers[layerIndex].subType = (byte)(layerInfo & 15);
                this.layers[layerIndex].extraCount = data.readShort();
                this.layers[layerIndex].extraIds = new short[this.layers[layerIndex].extraCount];

                for(int k = 0; k < this.layers[layerIndex].extraCount; ++k) {
                    this.layers[layerIndex].extraIds[k] = data.readShort();
                }

                this.layers[layerIndex].originX = data.readShort();
                this.layers[layerIndex].originY = data.readShort();
                this.layers[layerIndex].rowCount = data.readShort();
                this.layers[layerIndex].colCount = data.readShort();
                this.layers[layerIndex].tileSize = data.readShort();
                this.layers[layerIndex].flags = data.readShort();
                int row;
                int col;
                byte cellValue;
                short cellValue16;
                // Type 3 is the collision layer: one signed byte per cell and no rotation.
                // Negative values stay negative and count as blocked in isTileOpen.
                if(this.layers[layerIndex].layerType == 3) {
                    this.collisionLayer = (byte)layerIndex;
                    this.layers[layerIndex].tileIds = new short[this.layers[layerIndex].rowCount][this.layers[layerIndex].colCount];

                    // Cells are filled from the last row and column backward, so the stream lists
                    // them from bottom-right to top-left.
                    for(row = this.layers[layerIndex].rowCount - 1; row >= 0; --row) {
                        for(col = this.layers[layerIndex].colCount - 1; col >= 0; --col) {
                            this.layers[layerIndex].tileIds[row][col] = data.readByte();
                        }
                    }
                } else {
                    this.layers[layerIndex].tileRotations = new byte[this.layers[layerIndex].rowCount][this.layers[layerIndex].colCount];
                    this.layers[layerIndex].tileIds = new short[this.layers[layerIndex].rowCount][this.layers[layerIndex].colCount];
                    // Subtype 0 packs each cell in one byte, two rotation bits and six id bits:
                    // 0x85 gives rotation 2, id 5. Subtype 1 uses a short, two rotation bits and
                    // fourteen id bits: 0x4003 gives rotation 1, id 3.
                    switch(this.layers[layerIndex].subType) {
                        case 0:
                            for(row = this.layers[layerIndex].rowCount - 1; row >= 0; --row) {
                                for(col = this.layers[layerIndex].colCount - 1; col >= 0; --col) {
                                    cellValue = data.readByte();
                                    this.layers[layerIndex].tileRotations[row][col] = (byte)(cellValue >>> 6 & 3);
                                    this.layers[layerIndex].tileIds[row][col] = (short)(cellValue & 63);
                                    // Non-empty cells of type-2 layers are counted here so the
                                    // build methods can size their arrays: cells at index 1 add to
                                    // groundTileCount and cells of any other type-2 layer add to
                                    // overlayTileCount.
                                    if(this.layers[layerIndex].layerType == 2 && this.layers[layerIndex].tileIds[row][col] > 0) {
                                        if(this.layers[layerIndex].index == 1) {
                                            ++this.groundTileCount;
                                        } else {
                                            ++this.overlayTileCount;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            for(row = this.layers[layerIndex].rowCount - 1; row >= 0; --row) {
                                for(col = this.layers[layerIndex].colCount - 1; col >= 0; --col) {
                                    cellValue16 = data.readShort();
                                    this.layers[layerIndex].tileRotations[row][col] = (byte)(cellValue16 >>> 14 & 3);
                                    this.layers[layerIndex].tileIds[row][col] = (short)(cellValue16 & 16383);
                                    if(this.layers[layerIndex].layerType == 2 && this.layers[layerIndex].tileIds[row][col] > 0) {
                                        if(this.layers[layerIndex].index == 1) {
                                            ++this.groundTileCount;
                                        } else {
                                            ++this.overlayTileCount;
                                        }
                                    }
                                }
                            }
                    }

                    // Only type-2 layers at index 1 or 3 are recorded as the ground or overlay
                    // layer.
                    if(this.layers[layerIndex].layerType == 2) {
                        if(this.layers[layerIndex].index == 1) {
                            this.groundLayer = (byte)layerIndex;
                        } else if(this.layers[layerIndex].index == 3) {
                            this.overlayLayer = (byte)layerIndex;
                        }
                    }
                }
            }

            data.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Flattens the ground layer into groundTiles in row-major order, so y never decreases. A cell
     * at row 2, column 5 with value 8 becomes {7, 120, 72, rotation}. The layer is then set to
     * null, so this works only once per loadMap. Afterwards layers[groundLayer] is null.
     */
    public final void buildGroundTiles() {
        if(this.groundLayer != 0 && this.groundTileCount != 0) {
            this.groundTiles = new short[this.groundTileCount][4];
            this.groundTileCount = 0;

            for(int row = 0; row < this.layers[this.groundLayer].rowCount; ++row) {
                for(int col = 0; col < this.layers[this.groundLayer].colCount; ++col) {
                    if(this.layers[this.groundLayer].tileIds[row][col] > 0) {
                        this.groundTiles[this.groundTileCount][0] = (short)(this.layers[this.groundLayer].tileIds[row][col] - 1);
                        this.groundTiles[this.groundTileCount][1] = (short)(col * 24);
                        this.groundTiles[this.groundTileCount][2] = (short)(row * 24 + 24);
                        this.groundTiles[this.groundTileCount][3] = this.layers[this.groundLayer].tileRotations[row][col];
                        ++this.groundTileCount;
                    }
                }
            }

            this.layers[this.groundLayer] = null;
        } else {
            this.groundTileCount = 0;
            this.groundTiles = null;
        }
    }

    /**
     * Same flattening for the overlay layer, which paintScene draws after the night shading for
     * types 0 to 3; that layer is also set to null afterwards.
     */
    public final void buildOverlayTiles() {
        if(this.overlayLayer != 0 && this.overlayTileCount != 0) {
            this.overlayTiles = new short[this.overlayTileCount][4];
            this.overlayTileCount = 0;

            for(int row = 0; row < this.layers[this.overlayLayer].rowCount; ++row) {
                for(int col = 0; col < this.layers[this.overlayLayer].colCount; ++col) {
                    if(this.layers[this.overlayLayer].tileIds[row][col] > 0) {
                        this.overlayTiles[this.overlayTileCount][0] = (short)(this.layers[this.overlayLayer].tileIds[row][col] - 1);
                        this.overlayTiles[this.overlayTileCount][1] = (short)(col * 24);
                        this.overlayTiles[this.overlayTileCount][2] = (short)(row * 24 + 24);
                        this.overlayTiles[this.overlayTileCount][3] = this.layers[this.overlayLayer].tileRotations[row][col];
                        ++this.overlayTileCount;
                    }
                }
            }

            this.layers[this.overlayLayer] = null;
        } else {
            this.overlayTileCount = 0;
            this.overlayTiles = null;
        }
    }

    /**
     * Reads a row count and a column count, then that many shorts row by row into
     * scene.eventTable. The painters read columns up to 11, so rows should have at least 12
     * columns. Exceptions are printed and not rethrown.
     */
    public static void loadEventTable(String path) {
        try {
            InputStream is = GameMap.class.getResourceAsStream(path);
            DataInputStream data = new DataInputStream(is);
            short rows = data.readShort();
            short cols = data.readShort();
            BattleState.scene.eventTable = new short[rows][cols];

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    BattleState.scene.eventTable[i][j] = data.readShort();
                }
            }

            data.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Centers the camera on a world point but keeps the view inside layer 0's pixel size; Math.max
     * keeps it at 0 when the map is smaller than the view. With 40 columns (960 px) and a 240 px
     * screen, x 100 gives 0, x 500 gives 380 and x 900 gives 720. The static screenWidth it sets
     * stays in effect for paintScene.
     */
    public final void centerCamera(int pixelX, int pixelY) {
        screenWidth = BattleState.screenWidth;
        if(this.fitsScreen()) {
            screenWidth = 240;
        }

        if(pixelX <= screenWidth >> 1) {
            cameraX = 0;
        } else if(pixelX >= this.layers[0].colCount * 24 - (screenWidth >> 1)) {
            cameraX = Math.max(this.layers[0].colCount * 24 - screenWidth, 0);
        } else {
            cameraX = pixelX - (screenWidth >> 1);
        }

        if(pixelY <= screenHeight >> 1) {
            cameraY = 0;
        } else if(pixelY >= this.layers[0].rowCount * 24 - (screenHeight >> 1)) {
            cameraY = Math.max(this.layers[0].rowCount * 24 - screenHeight, 0);
        } else {
            cameraY = pixelY - (screenHeight >> 1);
        }

    }

    /**
     * Converts a world pixel to a cell index. Java division rounds toward zero, so pixels -1 to
     * -23 also give 0.
     */
    public static int toTileIndex(int pixel) {
        return pixel / 24;
    }

    public static int toTileCoord(int pixel) {
        return pixel / 24;
    }

    /**
     * Negative pixels are rejected first, because the division would round pixels just left of or
     * above the map into cell 0.
     */
    public final boolean isPixelWalkable(int pixelX, int pixelY) {
        return pixelX >= 0 && pixelY >= 0?this.isTileOpen(pixelY / 24, pixelX / 24):false;
    }

    /**
     * The bounds come from layer 0 but the value comes from the collision layer, so the two must
     * have the same size. Value 0 and values above 10 are open; 1 to 10 and negative values are
     * blocked; anything outside the grid is blocked.
     */
    public final boolean isTileOpen(int row, int col) {
        if(col < this.layers[0].colCount && row < this.layers[0].rowCount && col >= 0 && row >= 0) {
            short value;
            return (value = this.layers[this.collisionLayer].tileIds[row][col]) == 0 || value > 10;
        } else {
            return false;
        }
    }

    /**
     * Writes to the collision layer and silently ignores positions outside layer 0's bounds.
     */
    public final void setTile(int row, int col, short value) {
        if(col < this.layers[0].colCount && row < this.layers[0].rowCount && col >= 0 && row >= 0) {
            this.layers[this.collisionLayer].tileIds[row][col] = value;
        }

    }

    /**
     * Strict overlap test: a zero or negative size never overlaps, and edges that only touch do
     * not count, so (0,0,10,10) and (10,0,5,5) return false.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Compares the collision grid's pixel width, its row-0 length times its tileSize, with the
     * screen width.
     */
    private boolean fitsScreen() {
        return this.layers[this.collisionLayer].tileIds[0].length * this.layers[this.collisionLayer].tileSize <= BattleState.screenWidth;
    }

    /**
     * Half of the unused screen width, rounded down; an 8-column map at 24 px (192 px) on a 240 px
     * screen gives 24.
     */
    private void centerMap() {
        centerOffsetX = 0;
        centerOffsetX = (BattleState.screenWidth - this.layers[this.collisionLayer].tileIds[0].length * this.layers[this.collisionLayer].tileSize) / 2;
    }
}
