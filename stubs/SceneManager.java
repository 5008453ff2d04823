/**
 * Stand-in for the SMS billing service the store (ShopScreen) pays through. goTo(id) starts the
 * send of entry id; getStatus() answers 0 while a send is in progress, 1 when it failed and 2 when
 * it was paid. No message can be sent here, so every send ends at once unpaid (1); only code among
 * the tests may set paid.
 */
public final class SceneManager {

	// Set by tests only: sends end paid
	static boolean paid;
	private static int status;

	private SceneManager() {
	}

	public static void goTo(int id) {
		status = paid ? 2 : 1;
	}

	public static int getStatus() {
		return status;
	}
}
