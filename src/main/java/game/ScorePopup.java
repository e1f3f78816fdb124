/*
 * Draws a score value at a cube's position for 2000 ms over 10 frames. From frame 8 on, the number
 * uses the numf digit images, and the default digits are restored after each draw so that other
 * numbers stay unchanged.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.entity.BoardScene;
import app.entity.FrameTimer;

final class ScorePopup extends FrameTimer {

    private final GameScreen game;
    private int value;

    ScorePopup(GameScreen g) {
        game = g;
    }

    final void show(int value, Cube cube) {
        this.value = value;
        setDuration(2000);
        setFrameCount(10);
        setCountdown(cube.getX());
        setPending(cube.getY());
        game.addEffect(this);
    }

    public final void render(Graphics g) {

        if (getFrame() >= 8) {
            BoardScene.loadDigitImages("numf");
        }

        BoardScene.drawNumber(g, value, getCountdown(), getPending(), 3);

        decrement(-1, -1);

        if (getFrame() >= 8) {
            BoardScene.loadDefaultDigits();
        }

    }

}
