/*
 * Runs the level countdown as a frame timer that the game ticks among its effects. onStart sizes
 * the limit from the level, registers the timer with the game and can resume from savedSeconds.
 * tick holds the countdown while the board is resetting, a menu is open, the level is complete,
 * the game is over or noCombos is set. isDone writes the remaining time into the game's fields and
 * ends the game when it runs out.
 */
package game;

import app.entity.FrameTimer;

final class CountdownTimer extends FrameTimer {

    private final GameScreen game;
    /**
     * Seconds left when the timer was last saved; -1 means there is nothing to resume.
     */
    public int savedSeconds;

    CountdownTimer(GameScreen g) {
        game = g;
        savedSeconds = -1;
    }

    final void onStart() {
        game.TIME_LIMIT = 300000; // 5 minutes in ms
        // Each level adds 30 s to a 5 min base: level 1 gives 300000 ms, level 4 gives 390000 ms,
        // and level 11 onward reaches the 600000 ms cap.
        game.TIME_LIMIT = 300000 + (game.level - 1) * 30000; // +30s per level
        if (game.TIME_LIMIT > 600000)
            game.TIME_LIMIT = 600000; // max 10 min

        game.timeLimitSec = game.TIME_LIMIT / 1000;
        setDuration(game.TIME_LIMIT);
        // There is one frame per second of the limit, so the frame index counts elapsed seconds.
        setFrameCount(game.timeLimitSec);
        game.addEffect(this);

        // Resuming skips the frames already used: with a 300 s limit and 120 saved seconds, the
        // timer jumps to frame 180.
        if (savedSeconds != -1)
            setFrame(game.timeLimitSec - savedSeconds);
    }

    public final void tick() {

        if (game.resetting)
            return;
        if (game.menuShowing)
            return;
        if (game.levelComplete)
            return;
        if (game.gameOver)
            return;
        if (game.noCombos)
            return;

        super.tick();
    }

    public final boolean isDone() {
        int remaining = game.timeLimitSec - getFrame();
        // Integer percentage of time left: with a 300 s limit at frame 75, remaining is 225 and
        // the percentage is 75.
        game.timeLeftPercent = remaining * 100 / game.timeLimitSec;
        game.secondsLeft = remaining - 1;

        // secondsLeft is one less than the remaining frames, so the game ends once remaining falls
        // to 1 or lower.
        if (game.secondsLeft <= 0) {
            game.endGame();
            return true;
        }

        return false;
    }
}
