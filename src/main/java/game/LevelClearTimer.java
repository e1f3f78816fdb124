/*
 * Handles a cleared level. The bonus is 100 points per second left, so 42 seconds gives 4200. The
 * game is marked as resetting and complete. isDone waits 2500 ms and for the displayed score to
 * catch up, then stores the score, moves to the next level and shows the ad view or the game view.
 */
package game;

import app.ads.overlay.AppState;
import app.entity.FrameTimer;

final class LevelClearTimer extends FrameTimer {

    private final GameScreen game;
    private boolean timerDone;
    /**
     * Taken from game.isLocked() when the level ends, so it decides which view is shown
     * afterwards.
     */
    private boolean showAd;

    LevelClearTimer(GameScreen g) {
        game = g;
        showAd = false;
    }

    final void onLevelComplete() {
        setPaused(true);
        showAd = game.isLocked();
        AppState.showView("");
        AppState.setAdSlot(AppState.adSlot);
        AppState.setTitle("");
        AppState.setAdImage(AppState.adSlot);

        game.levelComplete = true;

        AppState.setValue("level.next", "" + (game.level + 1));
        AppState.setValue("level.clear", "" + game.identity(game.level + 1));

        timerDone = false;
        setDuration(2500);
        game.bonusPoints = game.secondsLeft * 100;
        game.addScore(game.bonusPoints);
        game.addEffect(this);
        game.resetting = true;
    }

    public final boolean isDone() {

        // timerDone latches, so the timer is not polled again while the shown score is still
        // counting up.
        if (!timerDone) {
            if (super.isDone()) {
                timerDone = true;
            }
        }

        if (game.displayedScore == game.getScore() && timerDone) {
            game.levelComplete = false;

            AppState.setValue("level.score", "" + game.getScore());
            game.nextLevel();

            if (showAd)
                AppState.showView(AppState.getProperty("view.levelad"));
            else
                AppState.showView(AppState.getProperty("view.game"));

            return true;
        }

        return false;
    }

}
