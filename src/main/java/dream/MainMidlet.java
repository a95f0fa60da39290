/*
 * Ties the MIDlet lifecycle to Game: the first startApp builds a Game with this midlet and 0 and
 * calls init, and every later start resumes theGame. initGame records the midlet, reads the
 * SINA_CHANNEL_1ST property and creates theGame, which pauseApp and resumeGame need to be set
 * already.
 */
package dream;

import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class MainMidlet extends MIDlet {
	public static MainMidlet mid;

	public static Game theGame;

	public static String channel;

	public static int launchCount = 0;

	public void startApp() {
		if (launchCount == 0) {
			new Game(this, 0).init();
			launchCount++;
		} else
			resumeGame();
	}

	public void pauseApp() {
		theGame.pause();
	}

	public void destroyApp(boolean unconditional) {
		Game.shutdown();
		notifyDestroyed();
	}

	// Initialisierung des Spiels
	public void initGame() {
		mid = this;
		channel = getAppProperty("SINA_CHANNEL_1ST");
		theGame = new Game(this);
	}

	// Wiederaufnahme des Spiels
	public void resumeGame() {
		theGame.resume();
	}

	public void restartGame() {
		initGame();
	}

	public void resumeAgain() {
		resumeGame();
	}
}
