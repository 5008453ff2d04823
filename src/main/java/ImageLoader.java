import javax.microedition.lcdui.Image;

/**
 * Reads images from the resources. A .mpng resource holds plain PNG bytes. An archive such as
 * /ui.pkg is a resource folder of that name, each entry a file in it.
 */
public final class ImageLoader {

	private ImageLoader() {
	}

	/** One image resource, or null (printed) when it can't be read. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image " + path + ": " + e);
			return null;
		}
	}

	/** One entry of an archive. */
	public static Image load(String pkg, String entry) {
		return loadImage(pkg + "/" + entry);
	}
}
