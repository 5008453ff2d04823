import javax.microedition.lcdui.Image;

// Images the field draws over the map
public final class Hud {

	// The minimap's scroll arrow, pointing left: the image GameMenu loads as GameMenu.mapIcon
	public static Image mapIcon;

	private Hud() {
	}
}
