/*
 * Shows the game-over overlay and the fade image, and sets the game's phase to 1. It registers
 * itself with the game as a 4000 ms effect. Each render raises phase by one, up to 3. When the
 * timer finishes, the view named by the view.gameover property is shown.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.ads.overlay.AppState;
import app.entity.FrameTimer;

final class GameOverTimer extends FrameTimer {

    private final GameScreen game;

    GameOverTimer(GameScreen g) {
        game = g;
    }

    final void onStart() {
        setDuration(4000);
        setPaused(true);
        game.addEffect(this);
        game.overlayImage = AppState.loadImage("/gameover.png");
        game.spareImage = AppState.loadImage("/fadeblack.png");
        game.overlayVisible = true;
        game.phase = 1;
    }

    public final boolean isDone() {

        boolean flag;

        if (flag = super.isDone()) {
            AppState.showView(AppState.getProperty("view.gameover"));
        }

        return flag;
    }

    public final void render(Graphics g) {

        game.phase++;
        if (game.phase > 3) {
            game.phase = 3;
        }

    }

}
