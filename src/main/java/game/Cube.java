/*
 * Runs one board cube: its type, its drawing and its fall and destroy animations. init and update
 * pick a type, and the special type 6 is forced when none is on the board. The regular types are
 * rerolled so a new cube never completes a run of three. setHealth starts an animation and canUse
 * steps it on a private timer until it finishes. A special type held in kind is applied later in
 * resetState, and save and load keep the cube's fields across a restore.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ads.overlay.AppState;
import app.entity.BoardScene;
import app.entity.Entity;
import app.entity.FrameTimer;

final class Cube extends Entity {

    private final GameScreen game;

    // Current frame of the destroy animation
    private int frame;
    private Image cubeImage;
    // Destroy animation: explosion sprites
    private Image effectImage;
    private FrameTimer timer;
    // Position captured when the destroy animation starts
    private int x;
    private int y;
    // Pending special type (6, 7 or 8), applied in resetState
    int kind;
    /**
     * Set when destroy starts with a counter of 1, so the shared explosion frames are used instead
     * of the cube's own shatter frames.
     */
    private boolean exploding;

    Cube(GameScreen g) {
        game = g;
        timer = new FrameTimer();
    }

    /**
     * During destroy, effectImage is drawn at the position captured when destroy began. Otherwise
     * the cube image is drawn at the live position.
     */
    public final void render(Graphics graphics) {

        if (isIdle())
            return;

        if (effectImage != null) {
            graphics.drawImage(effectImage, x, y, 3);
        } else {
            if (cubeImage != null)
                graphics.drawImage(cubeImage, getX(), getY(), 3);
        }

    }

    public final void die(int i) {
        super.die(i);
    }

    public final void setHealth(int i) {
        super.setHealth(i);

        // rank is the vertical offset of the slide: set to minus one cell here, then moved back
        // toward 0 in canUse.
        frame = 0;
        rank = 0;

        switch (i) {
        case 6:
        case 3: // slide down from one cell above
            rank -= BoardScene.cellHeight;
            timer.setDuration(50);
            timer.start();
            return;

        case 1: // destroy
            x = getX();
            y = getY();

            if (getCounter() == 1) {
                exploding = true;
            }

            if (exploding) {
                effectImage = AppState.loadImage("/explode1.png");
            } else {
                effectImage = AppState.loadImage("/cube_" + getEntityId() + "s0.png");
                timer.setDuration(100);
                timer.start();
            }
            return;
        }

    }

    /**
     * Returns false while the fall or destroy animation is still running, and the super result
     * only once it has finished.
     */
    public final boolean canUse(int i) {

        boolean flag = super.canUse(i);

        switch (i) {
        default:
            break;

        case 6:
        case 3: // slide down from one cell above

            if (timer.isDone()) {
                // Each 50 ms step moves the cube down by tileSize. For example, 3 steps would be
                // needed if cellHeight were three tiles, and the offset is clamped to 0 at the
                // end.
                rank += GameScreen.tileSize;

                if (rank >= 0) {
                    rank = 0;
                    break;
                }

                timer.setDuration(50);
                timer.start();
            }

            flag = false;
            break;

        case 1: // destroy
            if (timer.isDone()) {
                frame++;

                if (exploding) {
                    // The explosion has five images, explode1 to explode5. The frame stops at 4
                    // and the cube counts as finished.
                    if (frame >= 5) {
                        frame = 4;
                        return flag;
                    } else {

                        effectImage = AppState.loadImage("/explode" + (frame + 1) + ".png");
                        timer.setDuration(100);

                    }
                } else {
                    // The shatter has three images, s0 to s2, so the frame stops at 2.
                    if (frame >= 3) {
                        frame = 2;
                        return flag;
                    } else {

                        effectImage = AppState.loadImage("/cube_" + getEntityId() + "s" + frame + ".png");
                        timer.setDuration(100);

                    }
                }

                timer.start();
                flag = false;
            } else {
                flag = false;
            }
            break;
        }

        return flag;
    }

    /**
     * Picks the type of a new cube, then shows it. A board with no special cube always gets one.
     * With 1, 2 or 3 already present, one needs a randomInt roll of 1 out of 15, 30 or 100. With
     * more present, no special cube is forced.
     */
    public final void init() {

        boolean special = false;

        {

            int treasures = GameScreen.countKind(game);

            if (treasures == 0) {
                kind = 6;
            } else if ((treasures == 1 && AppState.randomInt(15) == 1) || (treasures == 2 && AppState.randomInt(30) == 1)
                    || (treasures == 3 && AppState.randomInt(100) == 1)) {
                kind = 6;
            }

        }

        special = false;

        if (kind == 6) {
            special = true;
        }

        update();

        if (special) {
            new ShineEffect(game).start(this);
        }

    }

    public final boolean isSameEntity(Entity e1) {

        if (getEntityId() >= 6) {
            return false;
        }

        if (e1.getEntityId() >= 6) {
            return false;
        }

        return super.isSameEntity(e1);
    }

    /**
     * Reads the pending kind before clearing it to 5, so a kind of 6 set by init makes this cube
     * special.
     */
    public final void update() {

        boolean special = false;

        if (kind == 6) {
            special = true;
        }

        // Reset state
        effectImage = null;
        frame = 0;
        setEntityId(-1);
        state = 1;
        kind = 5;
        exploding = false;

        if (special) {
            // Special cube
            setEntityId(6);
        } else {

            // Rerolls until the cube does not complete a horizontal or vertical run of three or
            // more in its cell, so new cubes never form a ready-made match.
            while (getEntityId() == -1) {
                setEntityId(AppState.randomInt(6)); // one of the six regular kinds

                int run[] = game.findHorizontal(getCell());
                if (run.length >= 3) {
                    setEntityId(-1);
                    continue;
                }

                run = game.findVertical(getCell());
                if (run.length >= 3) {
                    setEntityId(-1);
                }
            }

        }

        cubeImage = AppState.loadImage("/cube_" + getEntityId() + ".png");
    }

    /**
     * The write order of frame, x, y and kind after the super fields must match the read order in
     * load.
     */
    public final void save(DataOutputStream out) throws IOException {
        super.save(out);

        out.writeInt(frame);
        out.writeInt(x);
        out.writeInt(y);

        out.writeInt(kind);
    }

    public final void load(DataInputStream inputStream) throws IOException {
        super.load(inputStream);

        frame = inputStream.readInt();
        x = inputStream.readInt();
        y = inputStream.readInt();

        kind = inputStream.readInt();

        // Type 7 and type 8 are bombs with their own images. All other types use their cube image.
        if (getEntityId() == 7) {

            cubeImage = AppState.loadImage("/power_bomb.png");
        } else if (getEntityId() == 8) {
            cubeImage = AppState.loadImage("/power_bomb2.png");
        } else {
            cubeImage = AppState.loadImage("/cube_" + getEntityId() + ".png");
        }

        // The timer is not saved, so a loaded cube starts with a fresh one.
        timer = new FrameTimer();
    }

    public final void resetState() {
        super.resetState();

        if (kind == 6) {
            game.resetCell(getCell());
            setEntityId(6);
            cubeImage = AppState.loadImage("/cube_" + getEntityId() + ".png");
            frame = 0;

            // Setting kind to -1 makes the pending type apply only once. Type 6 also starts a
            // shine and plays sound 5.
            kind = -1;
            new ShineEffect(game).start(this);
            game.playSound(5);
        }

        if (kind == 7) {
            game.resetCell(getCell());
            setEntityId(7);
            cubeImage = AppState.loadImage("/power_bomb.png");
            frame = 0;
            kind = -1;
        }

        if (kind == 8) {
            game.resetCell(getCell());
            setEntityId(8);
            cubeImage = AppState.loadImage("/power_bomb2.png");
            frame = 0;
            kind = -1;
        }
    }

}
