import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One layer of a MAP2DV1.0.0 map, filled by GameMap.loadMap
public final class MapLayer {

	// The floor images of the current map type: floor id n draws tileImages[n - 1]
	public static Image[] tileImages;

	public int index;
	public byte layerType;
	public byte subType;
	public short extraCount;
	public short[] extraIds;
	public short originX;
	public short originY;
	public short rowCount;
	public short colCount;
	public short tileSize;
	public short flags;
	// [row][col]
	public short[][] tileIds;
	public byte[][] tileRotations;
	// The light drawn on this layer's cells at night
	private Image image;

	public void setTileImages(Image[] images) {
		tileImages = images;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Draws the image centred on every cell with an id above 0, rows firstRow to lastRow and
	 * columns firstCol to lastCol, with the layer's top left at (x, y).
	 */
	public void paint(Graphics g, int x, int y, int firstRow, int firstCol, int lastRow, int lastCol) {
		for (int row = firstRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				if (this.tileIds[row][col] > 0) {
					g.drawImage(this.image, x + col * this.tileSize + this.tileSize / 2,
							y + row * this.tileSize + this.tileSize / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}
}
