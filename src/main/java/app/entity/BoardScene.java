package app.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ads.overlay.AppState;

/**
 * Base for a square-celled board stored row-major, where index = row * columns + column.
 * Subclasses supply refresh and createCell. The grid size and cell size are static, so they are
 * shared by every scene.
 */
public abstract class BoardScene {

	/** Default columns. */
	private static int columns = 10;

	/** Default rows. */
	public static int rows = 10;

	/** Default cell height. */
	public static int cellHeight = 0;

	/** Default cell width. */
	public static int cellWidth = 0;

	/** Default scene origin x. */
	protected int originX;

	/** Default scene origin y. */
	protected int originY;

	/** Default scene width. */
	protected int boardWidth;

	/** Default scene height. */
	protected int boardHeight;

	/** Default used cell list. */
	private Entity[] cells;

	/** Default selected cell. */
	private int selectedIndex;

	/** Default score. */
	private int score;

	/** Default digit cache. */
	private static Hashtable imageCache = new Hashtable();

	/** Default digit images (0-9). */
	private static Image[] digitImages = null;

	/** Default digit width. */
	private static int digitWidth = 0;

	/** Default digit height. */
	private static int digitHeight = 0;

	/** Default animation list. */
	private Vector animations = new Vector();

	/** Default dirty state. */
	private boolean dirty;

	/** Default busy counter. */
	private int busyCount = 0;

	/** Default merge flag. */
	private boolean mergeEnabled = true;

	/** Default spawn flag. */
	private boolean spawnEnabled = true;

	/** Default refresh callback. */
	public abstract void refresh();

	/** Create a new cell. */
	public abstract Entity createCell();

	/** Default show callback. */
	public void onShow() {
	}

	/** Load default digit sprites. */
	public static boolean loadDefaultDigits() {
		return loadDigitImages("num");
	}

	/** Load digit sprites from files like 'key_0.png'..'key_9.png'. */
	public static boolean loadDigitImages(String key) {
		// The cache is keyed by file prefix, so a set loaded once is never read from storage
		// again.
		if ((digitImages = (Image[]) imageCache.get(key)) == null) {
			final int count = 10;
			final Image[] images = new Image[count];
			int index;

			for (index = 0; index < count; index++) {
				images[index] = AppState.loadImage("/" + key + "_" + index + ".png");
				if (images[index] == null) {
					// Loading stops at the first missing file, and the partial set is then
					// rejected as a whole.
					break;
				}
			}
			// Only a complete set of ten is cached. On failure digitImages becomes null, so
			// drawNumber draws nothing, while digitWidth and digitHeight keep their previous
			// values.
			if ((digitImages = (index >= count ? images : null)) != null) {
				imageCache.put(key, digitImages);
			} else {
				return false;
			}
		}
		// Every digit is assumed to be as wide as digit 0, because drawNumber advances by this one
		// width.
		digitWidth = digitImages[0].getWidth();
		digitHeight = digitImages[0].getHeight();
		return true;
	}

	/** Get digit text width. */
	public static int textWidth(final int value) {
		// The sign of a negative value is counted too, so -42 gives 3 * digitWidth. drawNumber
		// leaves that slot blank.
		return String.valueOf(value).length() * digitWidth;
	}

	/** Draw integer value as sprite digits. */
	public static void drawNumber(final Graphics g, final int value, final int x, final int y, final int anchor) {
		if (digitImages == null) {
			return;
		}
		final String text = String.valueOf(value);
		// The offset defaults to the full text size, which makes x,y the right and bottom edge.
		// For example, value 123 with 8-pixel digits and HCENTER gives 24 / 2 = 12, so drawing
		// starts at x - 12.
		int drawX = text.length() * digitWidth;
		int drawY = digitHeight;

		if ((anchor & Graphics.HCENTER) != 0) {
			drawX = drawX / 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			drawY = drawY / 2;
		}
		// LEFT and TOP are tested after the centre flags, so they win when both kinds are set.
		if ((anchor & Graphics.LEFT) != 0) {
			drawX = 0;
		}
		if ((anchor & Graphics.TOP) != 0) {
			drawY = 0;
		}
		drawX = x - drawX;
		drawY = y - drawY;

		for (int index = 0; index < text.length(); index++) {
			switch (text.charAt(index)) {
			case '0':
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so each digit is drawn from its
				// top-left corner.
				g.drawImage(digitImages[0], drawX, drawY, 20);
				break;
			case '1':
				g.drawImage(digitImages[1], drawX, drawY, 20);
				break;
			case '2':
				g.drawImage(digitImages[2], drawX, drawY, 20);
				break;
			case '3':
				g.drawImage(digitImages[3], drawX, drawY, 20);
				break;
			case '4':
				g.drawImage(digitImages[4], drawX, drawY, 20);
				break;
			case '5':
				g.drawImage(digitImages[5], drawX, drawY, 20);
				break;
			case '6':
				g.drawImage(digitImages[6], drawX, drawY, 20);
				break;
			case '7':
				g.drawImage(digitImages[7], drawX, drawY, 20);
				break;
			case '8':
				g.drawImage(digitImages[8], drawX, drawY, 20);
				break;
			case '9':
				g.drawImage(digitImages[9], drawX, drawY, 20);
				break;
			// Any non-digit character, such as '-', is skipped but still advances the pen by one
			// digit width.
			default:
				break;
			}
			drawX += digitWidth;
		}
	}

	/** Reset game state and default resources. */
	public final void reset() {
		loadDigitImages("num");
		// Clearing the counter accepts input again even if paused animations are still queued.
		busyCount = 0;
	}

	/** Add to the scene score. */
	public final void addScore(final int points) {
		score += points;
	}

	/** Reset the scene score. */
	public final void resetScore(final int points) {
		score = 0;
	}

	/** Get the current scene score. */
	public final int getScore() {
		return score;
	}

	/** Initialize grid, cell storage and default selection. */
	public final void setup(final int value, final int count, final int size) {
		cellWidth = size;
		cellHeight = size;
		final int cellCount = 8;
		columns = cellCount;
		rows = cellCount;
		cells = new Entity[columns * rows];

		for (int index = 0; index < cells.length; index++) {
			// Every cell is created before any is initialised, so getCell never returns null
			// inside the second loop.
			cells[index] = createCell();
		}
		for (int index = 0; index < cells.length; index++) {
			final int cell = index;
			final Entity entity = getCell(cell);

			entity.grid = this;
			entity.cell = cell;
			entity.state = -1;
			entity.speed = 0;
			entity.rank = 0;
			entity.age = -1;
			entity.setChildren(null);
			entity.update();
			setCellState(2, getCell(cell));
		}
		// The first onCellSelected call runs while no cell counts as selected, and cell 0 becomes
		// the selection afterwards.
		selectedIndex = -1;
		onCellSelected(getCell(0));
		selectedIndex = 0;
	}

	/** Query whether the scene needs update. */
	public final boolean isDirty() {
		return dirty;
	}

	/** Add a game animation. */
	public final void addEffect(final FrameTimer animation) {
		animation.start();
		animations.addElement(animation);
		// Only paused animations hold the input lock. Each one is released in paint once it is
		// done.
		if (animation.paused) {
			busyCount++;
		}
	}

	/** Get row from cell index. */
	public static int getRow(final int index) {
		return index / columns;
	}

	/** Get the total cell count. */
	public final int getCellCount() {
		return cells.length;
	}

	/** Get the cell render x position. */
	public final int getCellX(final int cell) {
		// The column is cell mod columns. With 8 columns, cell 19 is column 3, drawn at originX +
		// 3 * cellWidth.
		return originX + (cell - ((cell / columns) * columns)) * cellWidth;
	}

	/** Get the cell render y position. */
	public final int getCellY(final int cell) {
		return originY + (cell / columns) * cellHeight;
	}

	/** Get the scene cell at the specified index. */
	public final Entity getCell(final int cell) {
		return cell < 0 || cell >= cells.length ? null : cells[cell];
	}

	/** Get the default cell (index 3 of the first row); the arguments are not used. */
	public final Entity getDefaultCell(final int x, final int y) {
		return getCell(3 + 0 * columns);
	}

	/** Default paint. */
	public void paint(final Graphics g) {
		AppState.pushClip(g, originX, originY, boardWidth, boardHeight);

		// paint from the last cell to the first
		for (int index = cells.length - 1; index >= 0; index--) {
			final int offsetX = cells[index].speed;
			final int offsetY = cells[index].rank;

			if (offsetX != 0 || offsetY != 0) {
				g.translate(offsetX, offsetY);
			}
			try {
				cells[index].render(g);
			} catch (final Exception e) {
				// rendering errors of a single cell are ignored
			}
			if (offsetX != 0 || offsetY != 0) {
				g.translate(-offsetX, -offsetY);
			}
		}
		for (int index = 0; index < animations.size(); index++) {
			final FrameTimer animation = (FrameTimer) animations.elementAt(index);

			if (animation.isDone()) {
				// Stepping the index back keeps the element that slides into this slot from being
				// skipped.
				animations.removeElementAt(index);
				index--;
				if (animation.paused) {
					// This matches the increment in addEffect, so only paused animations release
					// the lock.
					busyCount--;
				}
			} else {
				animation.tick();
				animation.render(g);
			}
		}
		AppState.popClip(g);
	}

	/** Find the horizontal match found at the specified cell. */
	public final int[] collectHorizontal(final int cell, final Entity from) {
		int[] keys = new int[0];
		int count = 0;
		int found = cell;
		Entity next;

		// collect the left cells
		next = getCellLeft(cell);
		while (next != null) {
			if (next.getCell() == from.getCell()) {
				if (getCell(cell).isSameEntity(next)) {
					found = next.getCell();
					count++;
					next = getCellLeft(next.getCell());
				} else {
					next = null;
				}
			} else if (from.isSameEntity(next)) {
				found = next.getCell();
				count++;
				next = getCellLeft(next.getCell());
			} else {
				next = null;
			}
		}
		// collect the right cells
		next = getCellRight(cell);
		while (next != null) {
			if (next.getCell() == from.getCell()) {
				if (getCell(cell).isSameEntity(next)) {
					count++;
					next = getCellRight(next.getCell());
				} else {
					next = null;
				}
			} else if (from.isSameEntity(next)) {
				count++;
				next = getCellRight(next.getCell());
			} else {
				next = null;
			}
		}
		if (count > 0) {
			count++;
			keys = new int[count];
			for (int index = 0; index < keys.length; index++) {
				keys[index] = found + index;
			}
		}
		return keys;
	}

	/** Find the horizontal match found at the specified cell. */
	public final int[] findHorizontal(final int cell) {
		// With from at cell itself the swap branch never applies, so this measures the run that
		// already exists.
		return collectHorizontal(cell, getCell(cell));
	}

	/** Find the vertical match found at the specified cell. */
	public final int[] collectVertical(final int cell, final Entity from) {
		int[] keys = new int[0];
		int count = 0;
		int found = cell;
		Entity next;

		// collect the up cells
		next = getCellUp(cell);
		while (next != null) {
			if (next.getCell() == from.getCell()) {
				if (getCell(cell).isSameEntity(next)) {
					found = next.getCell();
					count++;
					next = getCellUp(next.getCell());
				} else {
					next = null;
				}
			} else if (from.isSameEntity(next)) {
				found = next.getCell();
				count++;
				next = getCellUp(next.getCell());
			} else {
				next = null;
			}
		}
		// collect the down cells
		next = getCellDown(cell);
		while (next != null) {
			if (next.getCell() == from.getCell()) {
				if (getCell(cell).isSameEntity(next)) {
					count++;
					next = getCellDown(next.getCell());
				} else {
					next = null;
				}
			} else if (from.isSameEntity(next)) {
				count++;
				next = getCellDown(next.getCell());
			} else {
				next = null;
			}
		}
		if (count > 0) {
			count++;
			keys = new int[count];
			for (int index = 0; index < keys.length; index++) {
				// Vertical runs step by one row per entry.
				keys[index] = found + index * columns;
			}
		}
		return keys;
	}

	/** Find the vertical match found at the specified cell. */
	public final int[] findVertical(final int cell) {
		return collectVertical(cell, getCell(cell));
	}

	/** Check whether a cell index exists in one list. */
	private static boolean containsId(final Entity[] cells, final int cell) {
		for (int index = 0; index < cells.length; index++) {
			if (cells[index] != null && cells[index].getCell() == cell) {
				return true;
			}
		}
		return false;
	}

	/** Find the cell containing the specified position. */
	private Entity cellAt(final int x, final int y) {

		// Only grid slots are tested; the speed and rank paint offsets are ignored.
		for (int index = cells.length - 1; index >= 0; index--) {
			if (x >= getCellX(index) && x < getCellX(index) + cellWidth && y >= getCellY(index) && y < (getCellY(index) + cellHeight)) {
				return cells[index];
			}
		}
		return null;
	}

	/** Get the up side cell. */
	public final Entity getCellUp(final int cell) {
		return getCell(cell - columns);
	}

	/** Get the down side cell. */
	public final Entity getCellDown(final int cell) {
		return getCell(cell + columns);
	}

	/** Get the left side cell. */
	public final Entity getCellLeft(final int cell) {
		final int rank = cell / columns;

		// Returns null when the step would cross into the previous row. With 8 columns, cell 8 has
		// no left neighbour. For cell 0, -1 / 8 is 0 in Java, but getCell(-1) still yields null.
		return cell < 0 || rank != (cell - 1) / columns ? null : getCell(cell - 1);
	}

	/** Get the right side cell. */
	public final Entity getCellRight(final int cell) {
		final int rank = cell / columns;

		// The last cell, and cells at the end of a row, have no right neighbour.
		return cell < cells.length - 1 && rank == (cell + 1) / columns ? getCell(cell + 1) : null;
	}

	/** Get the selected cell index. */
	public final int getSelected() {
		return selectedIndex;
	}

	/** On select a cell. */
	public void onCellSelected(final Entity cell) {
	}

	/** On deselect a cell. */
	public void onCellDeselected(final Entity cell, final boolean pressed) {
	}

	/** Check whether the scene is busy. */
	public final boolean isBusy() {
		return busyCount > 0;
	}

	/** On key pressed. */
	public void onKeyPressed(final int keyCode, final int gameKey) {
		// All key input is ignored while a paused animation is running.
		if (busyCount > 0) {
			return;
		}
		if ((keyCode == AppState.KEY_FIRE || gameKey == Canvas.FIRE) && selectedIndex != -1) {
			onCellDeselected(getCell(selectedIndex), true);
		}
		if (gameKey == Canvas.DOWN || gameKey == Canvas.RIGHT || gameKey == Canvas.LEFT || gameKey == Canvas.UP) {
			if (selectedIndex == -1) {
				// The first arrow press after the selection is cleared only selects cell 0 and
				// does not move.
				selectedIndex = 0;
			} else {
				Entity next = null;

				if (gameKey == Canvas.DOWN) {
					next = getCellDown(selectedIndex);
				}
				if (gameKey == Canvas.LEFT) {
					next = getCellLeft(selectedIndex);
				}
				if (gameKey == Canvas.RIGHT) {
					next = getCellRight(selectedIndex);
				}
				if (gameKey == Canvas.UP) {
					next = getCellUp(selectedIndex);
				}
				if (next != null) {
					// onCellSelected is called for the cell being left and again for the new cell
					// below. At an edge only the current cell gets the call.
					onCellSelected(getCell(selectedIndex));
					selectedIndex = next.getCell();
				}
			}
			onCellSelected(getCell(selectedIndex));
		}
	}

	/** On key released. */
	public final void onKeyReleased(final int keyCode, final int gameKey) {
		if (busyCount > 0) {
			return;
		}
		if ((keyCode == AppState.KEY_FIRE || gameKey == Canvas.FIRE) && selectedIndex != -1) {
			onCellDeselected(getCell(selectedIndex), false);
		}
	}

	/** Select the cell at the specified position. */
	private void selectAt(final int x, final int y) {
		final Entity found = cellAt(x, y);

		if (found != null) {
			if (selectedIndex == -1) {
				onCellSelected(found);
				selectedIndex = found.getCell();
			} else if (selectedIndex != found.getCell()) {
				// Changing the selection calls onCellSelected for the new cell first, then for the
				// previous one.
				onCellSelected(found);
				onCellSelected(getCell(selectedIndex));
				selectedIndex = found.getCell();
			}
		} else if (selectedIndex != -1) {
			onCellSelected(getCell(selectedIndex));
			selectedIndex = -1;
		}
	}

	/** On pointer pressed. */
	public final void onPointerPressed(final int x, final int y) {
		if (busyCount > 0) {
			return;
		}
		selectAt(x, y);
	}

	/** On pointer moved. */
	public final void onPointerMoved(final int x, final int y) {
		if (busyCount > 0) {
			return;
		}
		if (selectedIndex != -1) {
			onCellSelected(getCell(selectedIndex));
		}

		final Entity found = cellAt(x, y);

		if (found != null) {
			onCellDeselected(found, true);
			onCellSelected(found);
			selectedIndex = found.getCell();
		}
	}

	/** On pointer released. */
	public final void onPointerReleased(final int x, final int y) {
		if (busyCount > 0) {
			return;
		}
		selectAt(x, y);

		// A release always ends with nothing selected, and the last cell gets a non-pressed
		// deselect.
		if (selectedIndex != -1) {
			final Entity entity = getCell(selectedIndex);

			onCellSelected(entity);
			selectedIndex = -1;
			onCellDeselected(entity, false);
		}
	}

	/** Try one state by current state. */
	private boolean tryResolve(final int health, final Entity entity) {
		// Returns false when the entity was in this state, whether or not it finished. It returns
		// true otherwise, which lets the caller run its own handling for cells not in that state.
		if (entity.health == health) {
			if (tryCellState(health, entity)) {
				onCellFinished(health, entity);
			}
			return false;
		}
		return true;
	}

	/** Drop the links of idle cells and keep only the still connected children. */
	private void updateLinks(final Entity entity) {
		if (entity.isIdle()) {
			if (entity.getChildren() != null) {
				final Entity[] children = entity.getChildren();

				for (int index = 0; index < children.length; index++) {
					if (children[index] != null && children[index].getCell() != entity.getCell()) {
						updateLinks(children[index]);
					}
				}
				entity.setChildren(null);
			}
		} else if (entity.getChildren() != null) {
			final Entity[] children = entity.getChildren();
			final Entity[] linked = new Entity[children.length];

			for (int index = 0; index < children.length; index++) {
				if (children[index] != null && (entity.getCell() == children[index].getCell() || findPath(entity, children[index], null))) {
					linked[index] = children[index];
				}
			}
			entity.setChildren(linked);
		}
	}

	/** Check whether two cells are connected through linked cells. */
	private boolean findPath(final Entity from, final Entity to, Entity[] path) {
		if (from.getChildren() == null) {
			return false;
		}
		if (from.isIdle() || to.isIdle()) {
			return false;
		}
		if (path != null) {
			for (int index = 0; index < path.length; index++) {
				if (path[index] != null && path[index].getCell() == from.getCell()) {
					return false;
				}
			}
		}
		if (path == null) {
			path = new Entity[from.getChildren().length];
		}
		for (int index = 0; index < path.length; index++) {
			if (path[index] == null) {
				path[index] = from;
				break;
			}
		}

		Entity next = null;

		// try to find one path by the right cells
		next = getCellRight(from.getCell());
		if (next != null && next.getCell() == to.getCell()) {
			return true;
		}
		if (next != null && containsId(from.getChildren(), next.getCell()) && findPath(next, to, path)) {
			return true;
		}

		// try to find one path by the left cells
		next = getCellLeft(from.getCell());
		if (next != null && next.getCell() == to.getCell()) {
			return true;
		}
		if (next != null && containsId(from.getChildren(), next.getCell()) && findPath(next, to, path)) {
			return true;
		}

		// try to find one path by the up cells
		next = getCellUp(from.getCell());
		if (next != null && next.getCell() == to.getCell()) {
			return true;
		}
		if (next != null && containsId(from.getChildren(), next.getCell()) && findPath(next, to, path)) {
			return true;
		}

		// try to find one path by the down cells
		next = getCellDown(from.getCell());
		if (next != null && next.getCell() == to.getCell()) {
			return true;
		}
		if (next != null && containsId(from.getChildren(), next.getCell()) && findPath(next, to, path)) {
			return true;
		}
		return false;
	}

	/** Select several cells and queue clear them. */
	public final void queueCells(final int[] positions) {
		for (int index = 0; index < positions.length; index++) {
			final Entity entity = getCell(positions[index]);

			if (entity != null) {
				queueCell(entity.getCell());
			}
		}
	}

	/** Set the cell active flag. */
	public final void setCellHighlight(final int cell, final boolean enabled) {
		// Only a cell in state 0 reacts: state 4 when enabled, 5 when not.
		if (getCell(cell).health == 0) {
			getCell(cell).setActive(enabled);
			setCellState(enabled ? 4 : 5, getCell(cell));
		}
	}

	/** Try swap two cells. */
	public final void trySwap(final int firstCell, final int secondCell) {
		// Both cells must be in state 0 and distinct. Both are then marked with state 7.
		if (getCell(firstCell).health == 0 && getCell(secondCell).health == 0 && firstCell != secondCell) {
			swapCells(firstCell, secondCell);
			setCellState(7, getCell(firstCell));
			setCellState(7, getCell(secondCell));
		}
	}

	/** Save the game state. */
	public void save(final DataOutputStream writer) throws IOException {
		// load reads these fields back in exactly this order, so both methods must change
		// together.
		writer.writeInt(columns);
		writer.writeInt(rows);
		writer.writeInt(cellHeight);
		writer.writeInt(cellWidth);
		writer.writeInt(selectedIndex);
		writer.writeInt(score);
		writer.writeInt(digitWidth);
		writer.writeInt(digitHeight);
		writer.writeBoolean(dirty);
		writer.writeInt(busyCount);
		writer.writeBoolean(mergeEnabled);
		writer.writeBoolean(spawnEnabled);
		writer.writeInt(cells.length);
		for (int index = 0; index < cells.length; index++) {
			cells[index].save(writer);
		}
	}

	/** Load the game state. */
	public void load(final DataInputStream reader) throws IOException {
		columns = reader.readInt();
		rows = reader.readInt();
		cellHeight = reader.readInt();
		cellWidth = reader.readInt();
		selectedIndex = reader.readInt();
		score = reader.readInt();
		digitWidth = reader.readInt();
		digitHeight = reader.readInt();
		dirty = reader.readBoolean();
		busyCount = reader.readInt();
		// The stored counter is read to keep the stream aligned and then discarded, so a restored
		// game never starts with input locked.
		busyCount = 0;
		mergeEnabled = reader.readBoolean();
		spawnEnabled = reader.readBoolean();

		final int size = reader.readInt();

		cells = new Entity[size];
		// Every cell exists and knows its index before any cell's own data is read.
		for (int index = 0; index < cells.length; index++) {
			cells[index] = createCell();
			cells[index].grid = this;
			cells[index].cell = index;
		}
		for (int index = 0; index < cells.length; index++) {
			cells[index].load(reader);
		}
	}

	/** Save the game state. */
	public final void saveGame() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream writer = new DataOutputStream(bytes);

		try {
			// If save throws, nothing is stored and the earlier snapshot is kept.
			save(writer);
			AppState.saveBytes("game_cache", bytes.toByteArray());
		} catch (final Exception e) {
			// saving errors are ignored
		}
	}

	/** Load the game state. */
	public final boolean loadGame() {
		final byte[] data = AppState.loadBytes("game_cache", 1);

		if (data != null) {
			final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			final DataInputStream reader = new DataInputStream(bytes);

			try {
				// A failure part-way through leaves the fields read so far in place, and false is
				// returned.
				load(reader);
				return true;
			} catch (final Exception e) {
				// report the failure below
			}
		}
		return false;
	}

	/** Queue the cell for state 1 when it is in state 0. */
	public final void queueCell(final int cell) {
		if (getCell(cell).health == 0) {
			setCellState(1, getCell(cell));
		}
	}

	/** Set the cell to this state. */
	private void setCellState(final int health, final Entity entity) {
		entity.setHealth(health);
		dirty = true;
	}

	/** Try to set one cell to this state. */
	private boolean tryCellState(final int health, final Entity entity) {
		// The scene is marked dirty even when canUse refuses the state.
		dirty = true;
		return entity.canUse(health);
	}

	/** On cell finished. */
	public void onCellFinished(final int health, final Entity entity) {
		entity.die(health);
		entity.setCounter(0);
	}

	/** Swap two cells without animation. */
	public final void swapCells(final int firstCell, final int secondCell) {
		final Entity head = getCell(firstCell);
		final Entity target = getCell(secondCell);

		if (head != null && target != null) {
			// Each entity's index is updated together with its slot. Afterwards age holds the
			// previous index: swapping 3 and 11 leaves the entity now at 11 with age 3.
			cells[firstCell].cell = secondCell;
			cells[secondCell].cell = firstCell;
			cells[firstCell] = target;
			cells[secondCell] = head;
			head.age = target.getCell();
			target.age = head.getCell();
		}
	}

	/** Settle the cell and reset links. */
	public final void settleCell(final int cell) {
		getCell(cell).resetState();

		if (getCell(cell).getChildren() != null) {
			updateLinks(getCell(cell));
		}
	}

	/** Reset the cell state to 1. */
	public final void resetCell(final int cell) {
		getCell(cell).state = 1;
		getCell(cell).speed = 0;
		getCell(cell).rank = 0;
		getCell(cell).age = -1;
		getCell(cell).setChildren(null);
		getCell(cell).init();
	}

	/** Update the board state. */
	public void updateBoard() {
		// dirty stays false only if no cell changes state in this pass. Cells are visited from the
		// last index up, so a cell swapped one row down lands on a slot already visited and falls
		// at most one row per call.
		dirty = false;
		for (int index = cells.length - 1; index >= 0; index--) {
			final Entity entity = getCell(index);

			tryResolve(4, entity);
			tryResolve(5, entity);
			tryResolve(7, entity);
			tryResolve(2, entity);
			tryResolve(8, entity);

			// refill empty cells in the top row
			if (tryResolve(3, entity) && spawnEnabled) {
				final int cell = entity.getCell();

				if (cell / columns == 0 && entity.isIdle() && !entity.isAlive()) {
					if (getCell(cell).health == 0) {
						resetCell(cell);
						setCellState(3, getCell(cell));
					}
				}
			}

			// let cells fall into empty cells below
			if (tryResolve(6, entity) && mergeEnabled) {
				if (entity.getChildren() != null) {
					if (!entity.isAlive() && !entity.isIdle()) {
						// A linked group moves only when every member has a member or an idle cell
						// below it; otherwise nothing moves.
						boolean passed = false;
						Entity next = null;
						final Entity[] others = entity.getChildren();

						for (int unit = 0; unit < others.length; unit++) {
							if (others[unit] != null) {
								passed = true;
								next = getCellDown(others[unit].getCell());
								if (next != null && (containsId(others, next.getCell()) || next.isIdle())) {
									continue;
								}
								passed = false;
								break;
							}
						}
						// move the whole group down
						if (passed) {
							for (int unit = 0; unit < others.length; unit++) {
								if (others[unit] == null) {
									continue;
								}

								final Entity head = others[unit];
								final Entity target = getCellDown(head.getCell());

								swapCells(head.getCell(), target.getCell());
								setCellState(6, head);
							}
						}
					}
				} else {
					final Entity next = getCellDown(entity.getCell());

					if (!entity.isAlive() && !entity.isIdle() && next != null && next.isIdle()) {
						// fall down this cell
						swapCells(entity.getCell(), next.getCell());
						setCellState(6, entity);
					}
				}
			}

			// settle cells that finished state 1
			if (entity.health == 1 && tryCellState(1, entity)) {
				onCellFinished(1, entity);
				settleCell(entity.getCell());
			}
			// States from 100 up are resolved through the general tryResolve path.
			if (entity.getHealth() >= 100) {
				tryResolve(entity.getHealth(), entity);
			}
		}
	}
}
