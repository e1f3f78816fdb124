package game;

/** AutoSaver — implements Runnable
  * Background save started by GameScreen.saveGame(false).
  */
final class AutoSaver implements Runnable {
	private final GameScreen screen;

	AutoSaver(GameScreen game) {
		screen = game;
	}

	/** run()
	  * Saves the game, then records the save time and clears the
	  * saving flag.
	  */
	public final void run() {
		screen.saveGame();
		synchronized (this) {
			// Clearing saving lets endGame() and synchronous saves stop waiting; the new
			// lastSaveTime restarts the 10-second gap.
			screen.lastSaveTime = System.currentTimeMillis();
			screen.saving = false;
		}
	}
}
