/*
 * Draws a sparkle near a cube using frames shine0 to shine3, with a random duration, frame count
 * and offset. The sparkle shows only while the cube is not alive. It restarts itself with new
 * random values each time it finishes, as long as the cube is still type 6.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.ads.overlay.AppState;
import app.entity.FrameTimer;

final class ShineEffect extends FrameTimer {

    private final GameScreen game;
    private Cube cube;

    ShineEffect(GameScreen g) {
        game = g;
    }

    final void start(Cube cube) {
        this.cube = cube;
        setDuration(600 + AppState.randomInt(200));
        setFrameCount(6 + AppState.randomInt(2));
        // Offset by AppState.randomInt(20) - 10 pixels on each axis, so the sparkle lands at
        // slightly different points around the cube.
        setCountdown(cube.getX() + (AppState.randomInt(20) - 10));
        setPending(cube.getY() + (AppState.randomInt(20) - 10));
        game.addEffect(this);
    }

    public final void render(Graphics g) {
        if (getFrame() <= 3 && !cube.isAlive()) {
            g.drawImage(AppState.loadImage("/shine" + getFrame() + ".png"), getCountdown(), getPending(), 3);
        }
    }

    public final boolean isDone() {
        boolean flag;

        if (flag = super.isDone()) {
            if (cube.getEntityId() == 6) {
                start(cube);
            }
        }

        return flag;
    }

}
