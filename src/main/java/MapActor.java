import javax.microedition.lcdui.Graphics;

// Something standing on a field map, drawn in y order with the ground tiles
public class MapActor {

	// World position in pixels
	public int x;
	public int y;

	public void draw(Graphics g) {
	}
}
