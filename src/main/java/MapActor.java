import javax.microedition.lcdui.Graphics;

// Something standing on a field map, drawn in y order with the ground tiles
public class MapActor {

	// World position in pixels
	public int x;
	public int y;

	/** A plain placeholder: a purple body with its feet at (x, y). */
	public void draw(Graphics g) {
		g.setColor(0x8030a0);
		g.fillRect(this.x - GameMap.cameraX - 6, this.y - GameMap.cameraY - 18, 12, 20);
	}
}
