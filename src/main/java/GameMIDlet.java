import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas, shows it and runs its loop
public final class GameMIDlet extends MIDlet {

	private BattleState canvas;

	protected void startApp() {
		if (this.canvas == null) {
			BattleState.midlet = this;
			this.canvas = new BattleState();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.stop();
	}
}
