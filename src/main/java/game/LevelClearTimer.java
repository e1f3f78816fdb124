package game;

import app.ads.overlay.AdPlatform;
import app.entity.FrameTimer;

final class LevelClearTimer extends FrameTimer {

    private final GameScreen game;
    private boolean timerDone;
    private boolean showAd;

    LevelClearTimer(GameScreen g) {
        game = g;
        showAd = false;
    }

    final void onLevelComplete() {
        setPaused(true);
        showAd = game.isLocked();
        AdPlatform.showView("");
        AdPlatform.setAdSlot(AdPlatform.adSlot);
        AdPlatform.setTitle("");
        AdPlatform.setAdImage(AdPlatform.adSlot);

        game.levelComplete = true;

        AdPlatform.setValue("level.next", "" + (game.level + 1));
        AdPlatform.setValue("level.clear", "" + game.identity(game.level + 1));

        timerDone = false;
        setDuration(2500);
        game.bonusPoints = game.comboTimer * 100;
        game.awardBonus(game.bonusPoints);
        game.addEffect(this);
        game.resetting = true;
    }

    public final boolean isDone() {

        if (!timerDone) {
            if (super.isDone()) {
                timerDone = true;
            }
        }

        if (game.displayedScore == game.getScore() && timerDone) {
            game.levelComplete = false;

            AdPlatform.setValue("level.score", "" + game.getScore());
            game.nextLevel();

            if (showAd)
                AdPlatform.showView(AdPlatform.getText("view.levelad"));
            else
                AdPlatform.showView(AdPlatform.getText("view.game"));

            return true;
        }

        return false;
    }

}
