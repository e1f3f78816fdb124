package game;

import app.ads.overlay.AppState;
import app.ads.overlay.XmlMenu;
import app.entity.BoardScene;
import app.entity.Entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends BoardScene {
	
	/* ------------------------------------------------------------------
	   Constants
	   ------------------------------------------------------------------ */
	
	static int TIME_LIMIT = 300000;      
	static int timeLimitSec = TIME_LIMIT / 1000;
	
	/* ------------------------------------------------------------------
	   Instance fields

	   selectedTile  — highlighted tile (-1 = none, -2 = a swap was just
	                   started from a drag)
	   levelGoal     — number of kind-6 tiles to clear; equals the level
	   displayedScore — on-screen score, counts up toward getScore()
	   HUD positions are read from the menu in refresh().
	   ------------------------------------------------------------------ */
	int timeLeftPercent;
	int secondsLeft;
	int bonusPoints;
	boolean resetting;
	private boolean warningShown;
	private boolean boardSettled;
	private int cascadeDelay = 40;
	private int clearDelay = 200;
	private int warningDelay = 1500;
	static int tileSize = 4;
	private int selectedTile = -1;
	int displayedScore;
	boolean gameOver;
	boolean noCombos;
	private Image backgroundImage;
	boolean pendingCheck;
	int level = 1;
	Image overlayImage;
	boolean overlayVisible;
	private Image timeBarImage;
	Image spareImage;
	int phase;
	boolean levelComplete;
	boolean menuShowing;
	private int matchesCleared;
	private int levelGoal;
	private Cube firstSwapped;
	private Cube secondSwapped;
	private int clearX;
	private int clearY;
	private int scoreX;
	private int scoreY;
	private int levelX;
	private int levelY;
	private int timeY;
	private int gridX;
	private int gridY;
	private int gridWidth;
	private int gridHeight;
	private int lastSwapA;
	private int lastSwapB;
	private boolean swapBusy;
	private boolean checkPending;
	private Player sfxPlayer;
	private int lastSfxId;
	boolean saving;
	long lastSaveTime;
		
	public final Entity createCell() {
		return new Cube(this);
	}

	public GameScreen() {
		clearX = 180;
		clearY = 591;
		scoreX = 328;
		scoreY = 128;
		levelX = 83;
		levelY = 128;
		timeY = 52;
		gridX = 1;
		gridY = 150;
		gridWidth = AppState.screenWidth;
		gridHeight = gridWidth;
		int xs[] = {227,205,109,129,310,121};
		int ys[] = {128,104,104,128,84,84};
		boolean flags[] = {true,true,false,false,false,true};
		lastSwapA = -1;
		lastSwapB = -1;
		swapBusy = false;
		checkPending = false;
		sfxPlayer = null;
		saving = false;
	}

	/* ------------------------------------------------------------------
	   BoardScene overrides
	   ------------------------------------------------------------------ */

	/** refresh()
	  * Reads the HUD and grid layout from the menu, then either resumes a
	  * saved game or builds a new 8x8 board with a kind-6 tile at
	  * column 3, row 0 and starts the countdown.
	  */
	public final void refresh() {
		timeLeftPercent = 100;
		bonusPoints = 0;
		resetting = false;
		warningShown = false;
		pendingCheck = false;
		phase = 1;
		levelComplete = false;
		AppState.showMenu("$menu");
		AppState.setMenu(AppState.getInt("view.main", AppState.NONE));
		// The constructor values are passed as the defaults for these menu keys.
		clearX = AppState.getInt("x.toclear", clearX);
		clearY = AppState.getInt("y.toclear", clearY);
		scoreX = AppState.getInt("x.score", scoreX);
		scoreY = AppState.getInt("y.score", scoreY);
		levelX = AppState.getInt("x.level", levelX);
		levelY = AppState.getInt("y.level", levelY);
		timeY = AppState.getInt("y.time", timeY);
		gridX = AppState.getInt("x.grid", gridX);
		gridY = AppState.getInt("y.grid", gridY);
		gridWidth = AppState.getInt("w.grid", gridWidth);
		gridHeight = AppState.getInt("h.grid", gridHeight);
		originX = gridX;
		originY = gridY;
		boardWidth = gridWidth;
		boardHeight = gridHeight;
		// Example: h.grid 480 gives 60-pixel cells on the 8x8 board.
		int cellSize = gridHeight / 8;
		resetScore(0);
		displayedScore = getScore();
		gameOver = false;
		noCombos = false;
		levelGoal = level;
		boardSettled = true;
		// onShow() sets "game.resume" and endGame() empties it, so a finished game is never
		// resumed.
		if (AppState.getString("game.resume","").length() > 0) {
			loadGame();
			// Makes the first updateBoard() start the shine effect on kind-6 tiles.
			checkPending = true;
		} else {
			setup(8, 8, cellSize);
			Cube cube = (Cube)getDefaultCell(3, 0);
			cube.kind = 6;
			settleCell(cube.getCell());
			new CountdownTimer(this).onStart();
		}
		// This is read after setup() or loadGame(), so it follows the cell height of the board
		// actually in use.
		tileSize = cellHeight / 3;
		backgroundImage = AppState.loadImage("/gamebg.png");
		timeBarImage = AppState.loadImage("/time_bar.png");
	}

	/* ------------------------------------------------------------------
	   Scene lifecycle
	   ------------------------------------------------------------------ */
	
	public final void onShow() {
		// A completed level advances before the state is saved.
		if (levelComplete) {
			levelComplete = false;
			nextLevel();
		}
		if (!gameOver) {
			// This save is synchronous: it waits for any background save, then saves on this
			// thread.
			saveGame(true);
			AppState.setValue("game.resume", "true");
		}
	}

	static int identity(int value) {
		return value;
	}
	
	/** nextLevel()
	  * Advances the level and resets the per-level counters.  The goal
	  * of the new level equals the level number.
	  */
	final void nextLevel() {
		resetting = true;
		warningShown = false;
		pendingCheck = false;
		phase = 1;
		gameOver = false;
		noCombos = false;
		level++;
		levelGoal = level;
		matchesCleared = 0;
		timeLeftPercent = 100;
		// The countdown stays at -1 while the level change is pending, and save() writes the same
		// value.
		secondsLeft = -1;
		bonusPoints = 0;
	}
	
	/** paint(Graphics)
	  * Draws the board and HUD: background, tiles, the time bar clipped to
	  * the remaining time, the bonus or countdown number, the selection
	  * frames, the counters and finally the level-complete / game-over
	  * overlay.  While a menu is showing only a dark fill is drawn.
	  */
	public final void paint(Graphics g) {
		XmlMenu menu = AppState.currentMenu();
		// With a menu open, only a dark fill is drawn and the board is not painted.
		if (menu != null && menu.isShowing()) {
			g.setColor(48, 48, 48);
			g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
			menuShowing = true;
			return;
		} else {
			menuShowing = false;
		}
		g.drawImage(backgroundImage, 0, 0, 20);
		super.paint(g);
		if (timeBarImage != null) {
			int y = timeY;
			// In portrait with the grid at the top, the bar is drawn just below the grid.
			if (AppState.screenWidth < AppState.screenHeight && gridY == 0) {
				y = gridHeight;
			}
			int width = timeBarImage.getWidth();
			double pct = timeLeftPercent / 100.0;
			int barWidth = (int)(pct * width);
			int x = 0;
			if (barWidth > 0) {
				// The image is anchored at the screen's right edge (24 = TOP|RIGHT), so narrowing
				// the clip by the missing part hides the bar's right end. Example: width 200 and
				// 50% left give barWidth 100, and the clip ends 100 px before the right edge.
				AppState.pushClip(g, 0, 0, AppState.screenWidth - (width - barWidth), AppState.screenHeight);
				g.drawImage(timeBarImage, AppState.screenWidth, y, 24);
				AppState.popClip(g);
			}
			if (bonusPoints > 0) {
				if (AppState.isFlashVisible()) {
					if (width < 120) {
						int numW = textWidth(bonusPoints);
						x = AppState.screenWidth;
						drawNumber(g, bonusPoints, x, y + timeBarImage.getHeight() / 2, 10);
						// The label's right edge sits one number-width left of the screen edge,
						// just before the number.
						g.drawImage(AppState.loadImage("/bonus.png"), x-numW, y + timeBarImage.getHeight() / 2, 10);
					} else {
						x = AppState.screenWidth - width + width / 2;
						g.drawImage(AppState.loadImage("/bonus.png"), x, y + timeBarImage.getHeight() / 2, 10);
						drawNumber(g, bonusPoints, x, y + timeBarImage.getHeight() / 2, 6);
					}
				}
			} else if (secondsLeft <= 60) {
				// From 60 down to 55 seconds the number flashes; below 55 it is always drawn.
				if (secondsLeft < 55 || AppState.isFlashVisible()) {
					x = AppState.screenWidth - width + width / 2;
					drawNumber(g, secondsLeft, x, y + timeBarImage.getHeight() / 2, 3);
				}
			}
		}
		Entity cell = getCell(getSelected());
		if (cell != null && !levelComplete && !gameOver) {
			// -1 is 0xFFFFFFFF, which is white. This frame marks getSelected(), while selectedTile
			// gets a red frame below.
			g.setColor(-1);
			g.drawRect(getCellX(cell.getCell()) + 1, getCellY(cell.getCell()) + 1, cellWidth - 3, cellHeight - 3);
		}
		// Counts toward the real score in steps that shrink as the gap closes. Example: shown 0
		// and score 1500 give 1000, then 1200, then 1210 in one frame; the next frame gives 1410,
		// then 1420, and it ends in steps of 1.
		if (displayedScore < getScore()) {
			if (displayedScore + 1000 < getScore()) {
				displayedScore += 1000;
			}
			if (displayedScore + 200 < getScore()) {
				displayedScore += 200;
			}
			if (displayedScore + 10 < getScore()) {
				displayedScore += 10;
			} else {
				displayedScore++;
			}
		}
		if (selectedTile >= 0) {
			g.setColor(255, 0, 0);
			g.drawRect(getCellX(getCell(selectedTile).getCell()) + 1, getCellY(getCell(selectedTile).getCell()) + 1, cellWidth - 3, cellHeight - 3);
		}
		loadDigitImages("green");
		int clearRemaining = levelGoal - matchesCleared;
		// While resetting is set, the count is hidden until the level change is done.
		if (clearRemaining < 0 || resetting) {
			clearRemaining = 0;
		}
		drawNumber(g, clearRemaining, clearX, clearY, 3);
		drawNumber(g, level, levelX, levelY, 40);
		drawNumber(g, displayedScore, scoreX, scoreY, 40);
		loadDefaultDigits();
		if (levelComplete) {
			overlayImage = AppState.loadImage("/levelcomplete.png");
		} else if (gameOver) {
			if (noCombos) {
				overlayImage = AppState.loadImage("/nocombos.png");
			} else {
				overlayImage = AppState.loadImage("/gameover.png");
			}
		} else {
			return;
		}
		// Anchor 3 is HCENTER|VCENTER, which centres the overlay on the screen.
		g.drawImage(overlayImage, AppState.screenWidth >> 1, AppState.screenHeight >> 1, 3);
	}

	/** handleMatch(int[] matches)
	  * Clears a run of matched cells.  A run of 4 turns one of its tiles
	  * into kind 7, a run of 5 or more into kind 8; the tile is chosen by
	  * pickMatchIndex().
	  */
	private void handleMatch(int[] matches) {
		int mode = 3;
		if (matches.length == 4) {
			mode = 1;
			int idx = pickMatchIndex(matches);
			if (!getCell(idx).isAlive()) {
				((Cube)getCell(idx)).kind = 7;
			}
			// Resetting these makes further runs in the same cascade fall back to the default
			// index in pickMatchIndex().
			lastSwapA = -1;
			lastSwapB = -1;
		}
		if (matches.length >= 5) {
			mode = 1;
			int idx = pickMatchIndex(matches);
			if (!getCell(idx).isAlive()) {
				((Cube)getCell(idx)).kind = 8;
			}
			lastSwapA = -1;
			lastSwapB = -1;
		}
		queueCells(matches);
		playSound(mode);
		AppState.pause(cascadeDelay);
	}

	/** applyTileEffect(Entity tile, Entity neighbor)
	  * Handles a special neighbour hit by a clearing tile: kind 6 passes
	  * its kind on to the tile, kinds 7 and 8 are set off in turn.
	  */
	private void applyTileEffect(Entity tile, Entity neighbor) {
		if (tile == null || neighbor == null) {
			return;
		}
		// clearTile() sets the counter to 1 before it visits any neighbours, so a special tile
		// that has already been set off returns here. Without this check, two adjacent special
		// tiles would set each other off without end.
		if (neighbor.getCounter() != 0) {
			return;
		}
		// A kind-6 neighbour is not cleared. Instead the clearing tile takes kind 6.
		if (neighbor.getEntityId() == 6) {
			((Cube)tile).kind = 6;
		}
		if (neighbor.getEntityId() == 7) {
			clearTile(neighbor, false);
		}
		if (neighbor.getEntityId() == 8) {
			clearTile(neighbor, true);
		}
	}

	/** clearTile(Entity tile, boolean full)
	  * Sets off a special tile (kind 7 or 8).  With full=false the four
	  * orthogonal neighbours are cleared; with full=true every tile to the
	  * left and to the right of it.  Special neighbours are passed to
	  * applyTileEffect().
	  */
	private void clearTile(Entity tile, boolean full) {
		// Only kinds 7 and 8 can be set off; kind 6 and ordinary tiles are left alone.
		if (tile.getEntityId() < 7) {
			return;
		}
		// This must come before the neighbours are visited, because applyTileEffect() relies on it
		// to stop repeat triggering.
		tile.setCounter(1);
		tile.kill();
		queueCell(tile.getCell());
		Entity neighbor;
		if (full) {
			// The left walk starts at the tile itself. That visit reaches applyTileEffect(), which
			// returns at once because the tile's counter is already 1.
			for (neighbor = tile; neighbor != null; neighbor = getCellLeft(neighbor.getCell())) {
				int idx = neighbor.getCell();
				if (neighbor.isAlive()) {
					continue;
				}
				if (neighbor.getEntityId() < 6) {
					neighbor.setCounter(1);
					neighbor.kill();
					queueCell(idx);
				} else {
					applyTileEffect(tile, neighbor);
				}
			}
			for (neighbor = getCellRight(tile.getCell()); neighbor != null; neighbor = getCellRight(neighbor.getCell())) {
				int idx = neighbor.getCell();
				if (neighbor.isAlive()) {
					continue;
				}
				if (neighbor.getEntityId() < 6) {
					neighbor.setCounter(1);
					neighbor.kill();
					queueCell(idx);
				} else {
					applyTileEffect(tile, neighbor);
				}
			}
		} else {
		neighbor = getCellUp(tile.getCell());
		if (neighbor != null) {
			if (neighbor.getEntityId() < 6) {
				neighbor.setCounter(1);
				neighbor.kill();
				queueCell(neighbor.getCell());
			} else {
				applyTileEffect(tile, neighbor);
			}
		}
		neighbor = getCellDown(tile.getCell());
		if (neighbor != null) {
			if (neighbor.getEntityId() < 6) {
				neighbor.setCounter(1);
				neighbor.kill();
				queueCell(neighbor.getCell());
			} else {
				applyTileEffect(tile, neighbor);
			}
		}
		neighbor = getCellLeft(tile.getCell());
		if (neighbor != null) {
			if (neighbor.getEntityId() < 6) {
				neighbor.setCounter(1);
				neighbor.kill();
				queueCell(neighbor.getCell());
			} else {
				applyTileEffect(tile, neighbor);
			}
		}
		neighbor = getCellRight(tile.getCell());
		if (neighbor != null) {
			if (neighbor.getEntityId() < 6) {
				neighbor.setCounter(1);
				neighbor.kill();
				queueCell(neighbor.getCell());
			} else {
				applyTileEffect(tile, neighbor);
			}
			}
		}
		AppState.pause(clearDelay);
		playSound(2);
	}

	/** pickMatchIndex(int[] matches) → int
	  * Chooses the cell of a run that becomes the special tile:
	  * lastSwapA or lastSwapB if it is part of the run, otherwise
	  * matches[2] for runs of 5 or more and matches[1] else.
	  */
	private int pickMatchIndex(int[] matches) {
		if (lastSwapA != -1) {
			for (int i = 0; i < matches.length; i++) {
				if (lastSwapA == matches[i]) {
					return lastSwapA;
				}
			}
		}
		if (lastSwapB != -1) {
			for (int i = 0; i < matches.length; i++) {
				if (lastSwapB == matches[i]) {
					return lastSwapB;
				}
			}
		}
		// Example: a run at {10,11,12,13,14} with no swapped cell in it gives 12, while a run of 4
		// gives its second cell.
		if (matches.length >= 5) {
			return matches[2];
		}
		return matches[1];
	}
	
	/** startSwap(cellA, cellB)
	  * Remembers the two cells of a swap and starts it on the board.
	  */
	private void startSwap(int cellA, int cellB) {
		boardSettled = false;
		// The cells are stored crosswise. pickMatchIndex() checks lastSwapA first, so the cell at
		// cellB is preferred for a new special tile.
		lastSwapA = cellB;
		lastSwapB = cellA;
		firstSwapped = (Cube)getCell(cellA);
		secondSwapped = (Cube)getCell(cellB);
		trySwap(cellA, cellB);
	}

	/** canSwap(int targetIdx, int sourceIdx) → boolean
	  * Returns true if the two cells are orthogonal neighbours and the
	  * swap is allowed: always for a special tile (kind 7 or more),
	  * otherwise only if the swap forms a run of three.  The swap is
	  * tried on the board and undone again.
	  */
	private boolean canSwap(int targetIdx, int sourceIdx) {
		boolean match = false;
		boolean adjacent = false;
		Entity up;
		Entity left;
		Entity right;
		Entity down;
		if ((up = getCellUp(targetIdx)) != null && up.getCell() == sourceIdx) {
			adjacent = true;
		} else if ((left = getCellLeft(targetIdx)) != null && left.getCell() == sourceIdx) {
			adjacent = true;
		} else if ((right = getCellRight(targetIdx)) != null && right.getCell() == sourceIdx) {
			adjacent = true;
		} else if ((down = getCellDown(targetIdx)) != null && down.getCell() == sourceIdx) {
			adjacent = true;
		}
		if (adjacent) {
			// Only the target's kind is checked, so a special tile may be swapped without forming
			// a run.
			if (getCell(targetIdx).getEntityId() >= 7) {
				match = true;
			} else {
				// This is a trial swap. The second swapCells() below undoes it, so the two calls
				// must stay paired and nothing may return between them.
				swapCells(targetIdx, sourceIdx);
				int[] run = findHorizontal(targetIdx);
				if (run.length >= 3) {
					match = true;
				}
				if ((run = findVertical(targetIdx)).length >= 3) {
					match = true;
				}
				if ((run = findHorizontal(sourceIdx)).length >= 3) {
					match = true;
				}
				if ((run = findVertical(sourceIdx)).length >= 3) {
					match = true;
				}
				swapCells(targetIdx, sourceIdx);
			}
		}
		return match;
	}

	/* ------------------------------------------------------------------
	   Input handling — selection state machine
	   ------------------------------------------------------------------ */

	/** onCellSelected(Entity e)
	  * A drag from the selected cell onto another cell: tries the swap or
	  * plays the error sound, and marks selectedTile with -2.
	  */
	public final void onCellSelected(Entity e) {
		// Input is ignored while isDirty() is true.
		if (isDirty()) {
			return;
		}
		int sel = getSelected();
		if (swapBusy || sel == -1 || e.getCell() == sel) {
			return;
		}
		// Blocks further drags until the release resets it.
		swapBusy = true;
		getCell(sel).setActive(false);
		e.setActive(false);
		if (canSwap(sel, e.getCell())) {
			startSwap(sel, e.getCell());
		} else {
			AppState.playSfx("snd.error");
		}
		// Marks the drag so that the release which follows only clears this marker in
		// onCellDeselected() and is not taken as a tap.
		selectedTile = -2;
	}

	/** onCellDeselected(Entity e, boolean force)
	  * A tap on a cell: after a drag only the -2 marker is cleared; a tap
	  * on the selected cell deselects it; a tap on another cell tries the
	  * swap; with nothing selected the cell gets selected.
	  */
	public final void onCellDeselected(Entity e, boolean force) {
		if (isDirty()) {
			return;
		}
		if (selectedTile == -2) {
			selectedTile = -1;
			swapBusy = false;
			return;
		}
		if (!force) {
			swapBusy = false;
			if (selectedTile != -1) {
				if (selectedTile == e.getCell()) {
					setCellHighlight(e.getCell(), false);
					selectedTile = -1;
				} else {
					getCell(selectedTile).setActive(false);
					if (canSwap(selectedTile, e.getCell())) {
						startSwap(selectedTile, e.getCell());
					} else {
						AppState.playSfx("snd.error");
					}
					selectedTile = -1;
				}
			} else {
				selectedTile = e.getCell();
				setCellHighlight(e.getCell(), true);
			}
		}
	}

	/* ------------------------------------------------------------------
	   BoardScene cascade hook overrides
	   ------------------------------------------------------------------ */
	
	/** spawnEffect(int value, Cube origin)
	  * Shows a score popup at the cube and adds the points.
	  */
	private void spawnEffect(int value, Cube origin) {
		new ScorePopup(this).show(value, origin);
		addScore(value);
	}
		
	/** updateBoard()
	  * Per-tick game logic.  On a settled board every run of three or more
	  * is scored and cleared, kind-6 tiles that reached the bottom row
	  * count toward the level goal, and the level ends once the goal is
	  * reached.  After a swap has settled the board is checked for any
	  * possible move; with none left the game ends.
	  */
	public final void updateBoard() {
		super.updateBoard();
		// The 60-second warning pauses play once. refresh() and nextLevel() reset warningShown.
		if (secondsLeft == 60 && !warningShown) {
			AppState.pause(warningDelay);
			warningShown = true;
		}
		if (!isDirty()) {
			for (int i = 0; i < getCellCount(); i++) {
				int vert[] = findVertical(i);
				int horiz[] = findHorizontal(i);
				// Points are added before handleMatch() queues the cells: 4 per cell, skipped for
				// cells whose isAlive() is true.
				if (horiz.length >= 3) {
					for (int i1 = 0; i1 < horiz.length; i1++) {
						int ii = horiz[i1];
						if (!getCell(ii).isAlive()) {
							spawnEffect(4, (Cube)getCell(ii));
						}
					}
				}
				if (vert.length >= 3) {
					for (int i1 = 0; i1 < vert.length; i1++) {
						int ii = vert[i1];
						if (!getCell(ii).isAlive()) {
							spawnEffect(4, (Cube)getCell(ii));
						}
					}
				}
				if (horiz.length >= 3) {
					handleMatch(horiz);
				}
				if (vert.length >= 3) {
					handleMatch(vert);
				}
				Entity cell = getCell(i);
				// A kind-6 tile on the bottom row counts toward the level goal and scores 1000.
				if (cell.getRow() == rows - 1 && cell.getEntityId() == 6) {
					queueCell(cell.getCell());
					matchesCleared++;
					spawnEffect(1000, (Cube)cell);
					playSound(5);
				}
				// This runs only on the first tick after a resumed game, since checkPending is
				// cleared right after the loop.
				if (checkPending && getCell(i).getEntityId() == 6 && !getCell(i).isAlive()) {
					new ShineEffect(this).start((Cube)getCell(i));
				}
			}
			checkPending = false;
			// The level ends only on an idle board, so a running cascade finishes first.
			if (!isDirty() && matchesCleared >= levelGoal && !isBusy()) {
				new LevelClearTimer(this).onLevelComplete();
			}
			// Runs once per swap: startSwap() clears boardSettled and this block sets it again.
			if (!isDirty() && !boardSettled) {
				boardSettled = true;
				boolean possible = false;
				for (int i = 0; i < getCellCount(); i++) {
					// Any special tile on the board counts as a possible move.
					if (getCell(i).getEntityId() >= 7 || hasMatch(getCellUp(i),getCell(i)) || hasMatch(getCellRight(i),getCell(i))
						|| hasMatch(getCellLeft(i),getCell(i)) || hasMatch(getCellDown(i),getCell(i))) {
						possible = true;
						break;
					}
				}
				if (!possible) {
					noCombos = true;
					endGame();
				}
			}
		}
		// Throttled background save. saveGame(false) returns at once while a save is running or
		// when less than 10 s have passed.
		if (!gameOver) {
			saveGame(false);
		}
	}

	/** hasMatch(Entity neighbor, Entity cell) → boolean
	  * Returns true if the cell moved to the neighbour's position would
	  * form a horizontal or vertical run of three or more.
	  */
	private boolean hasMatch(Entity neighbor, Entity cell) {
		boolean possible = false;
		if (neighbor != null) {
			if ((possible = collectHorizontal(neighbor.getCell(), cell).length >= 3)) {
				return possible;
			}
			possible = collectVertical(neighbor.getCell(), cell).length >= 3;
		}
		return possible;
	}

	/** endGame()
	  * Ends the game: drops the resume state, starts the game-over timer,
	  * waits for a running background save to finish and clears the
	  * game cache.
	  */
	final void endGame() {
		// An empty value makes refresh() build a new board instead of resuming.
		AppState.setValue("game.resume", "");
		AppState.setValue("game.no-resume", "true");
		gameOver = true;
		displayedScore = getScore();
		new GameOverTimer(this).onStart();
		// Waits for any background save started from updateBoard() to finish, so the record is
		// deleted only after it. gameOver is already true, so no new background save starts in the
		// meantime.
		boolean saved = false;
		synchronized (this) {
			if (saving) {
				saved = false;
			} else {
				saved = true;
			}
		}
		while (!saved) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
			synchronized (this) {
				if (!saving) {
					saved = true;
				}
			}
		}
		AppState.deleteRecord("game_cache");
	}

	static boolean isLocked() {
		return false;
	}

	/* ------------------------------------------------------------------
	   Persistence — save() / load()
	   The order of load() must match save().
	   ------------------------------------------------------------------ */

	/** save(DataOutputStream out)
	  * Writes the board and the game state.  While a level change is
	  * pending the countdown is written as -1.
	  */
	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeInt(selectedTile);
		out.writeBoolean(pendingCheck);
		out.writeInt(level);
		out.writeInt(phase);
		out.writeBoolean(levelComplete);
		out.writeInt(matchesCleared);
		out.writeInt(levelGoal);
		out.writeBoolean(boardSettled);
		out.writeInt(timeLeftPercent);
		// A pending level change is stored as -1 seconds, the same value nextLevel() sets.
		if (resetting) {
			out.writeInt(-1);
		} else {
			out.writeInt(secondsLeft);
		}
	}

	/** load(DataInputStream in)
	  * Reads the state written by save() and restarts the countdown from
	  * the saved value.
	  */
	public final void load(DataInputStream in) throws IOException {
		// Fields must be read in the order save() writes them, so adding a field means changing
		// both methods.
		super.load(in);
		selectedTile = in.readInt();
		// The counter starts at the loaded score rather than counting up from zero.
		displayedScore = getScore();
		pendingCheck = in.readBoolean();
		level = in.readInt();
		phase = in.readInt();
		levelComplete = in.readBoolean();
		matchesCleared = in.readInt();
		levelGoal = in.readInt();
		boardSettled = in.readBoolean();
		timeLeftPercent = in.readInt();
		secondsLeft = in.readInt();
		CountdownTimer countdown = new CountdownTimer(this);
		countdown.savedSeconds = secondsLeft;
		countdown.onStart();
	}

	/** onCellFinished(int depth, Entity e)
	  * When the first swapped tile is a special tile (kind 7 or 8) it is
	  * set off at step 7; for kind 8 the other swapped tile is removed too.
	  */
	public final void onCellFinished(int depth, Entity e) {
		super.onCellFinished(depth, e);
		if (depth == 7) {
			// Only the tile that was swapped first sets off, so special tiles moved by a cascade
			// do not.
			if (e.getEntityId() == 7 && e.getCell() == firstSwapped.getCell()) {
				clearTile(e, false);
			}
			if (e.getEntityId() == 8 && e.getCell() == firstSwapped.getCell()) {
				// For kind 8, the other swapped tile is also removed before the row is cleared.
				secondSwapped.kill();
				clearTile(e, true);
			}
		}
	}

	public final void onKeyPressed(int keyCode, int gameAction) {
		super.onKeyPressed(keyCode, gameAction);
	}

	/** playSound(int type)
	  * Plays the WAV for the given type (2 explosion, 5 cash, otherwise
	  * power-up) and reuses the player if the same type is played again.
	  * Type 3 and 240x320 / 320x240 screens use "snd.pop" instead.
	  */
	final void playSound(int type) {
		if (!AppState.isSoundEnabled()) {
			return;
		}
		// Any failure while creating or starting the player is ignored, and the sound is skipped.
		try {
			String location = "/getpowerup.wav";
			if (type == 2) {
				location = "/explode.wav";
			}
			if (type == 5) {
				location = "/cash.wav";
			}
			if (type == 3) {
                   location = "";
           }
			// On 240x320 and 320x240 screens, every type uses "snd.pop".
			if (AppState.screenWidth == 240 && AppState.screenHeight == 320) {
				location = "";
			}
			if (AppState.screenWidth == 320 && AppState.screenHeight == 240) {
				location = "";
			}
			if (location.length() <= 0) {
				AppState.playSfx("snd.pop");
				return;
			}
			// A new player is created only when the type changes; the same type restarts the
			// existing player.
			if (lastSfxId != type || sfxPlayer == null) {
				if (sfxPlayer != null) sfxPlayer.close();
				sfxPlayer = Manager.createPlayer(getClass().getResourceAsStream(location), "audio/x-wav");
				sfxPlayer.start();
				lastSfxId = type;
			} else {
				sfxPlayer.start();
			}
		} catch (Exception ex) {
		}
	}
	
	/** saveGame(boolean sync)
	  * sync=true  → waits until no background save is running, then saves
	  *              on the current thread.
	  * sync=false → starts a background save, at most once every 10 s.
	  */
	private void saveGame(boolean sync) {
		boolean done = true;
		synchronized (this) {
			if (saving) {
				done = false;
			}
		}
		if (sync) {
			if (done) {
				saveGame();
				return;
			}
			// Polls once a second; AutoSaver clears saving once its save has run.
			while (!done) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
				synchronized (this) {
					if (!saving) {
						done = true;
					}
				}
			}
			saveGame();
			return;
		}
		if (!done) {
			return;
		}
		synchronized (this) {
			// The first call only stamps the time, so the first background save starts 10 s after
			// the first tick. Example: with a stamp at 5000 ms, every call before 15000 ms returns
			// here.
			if (lastSaveTime == 0L) {
				lastSaveTime = System.currentTimeMillis();
			}
			if (lastSaveTime + 10000L > System.currentTimeMillis()) {
				return;
			}
			// This is set inside the lock, so no second AutoSaver starts before the running one
			// finishes.
			saving = true;
		}
		Thread thread = new Thread(new AutoSaver(this));
		thread.start();
	}

	static int countKind(GameScreen gs) {
		int count = 0;
		for (int i = 0; i < gs.getCellCount(); i++) {
			Entity cell = gs.getCell(i);
			if (cell.getEntityId() == 6) {
				count++;
			}
		}
		return count;
	}
}
