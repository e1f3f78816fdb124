/*
 * Frame timer that steps a frame index on wall-clock time, plus countdown and pending counters
 * that callers set and decrement themselves. setDuration and setFrameCount must come before start,
 * which derives the per-frame length from them.
 */
package app.entity;

import javax.microedition.lcdui.Graphics;

public class FrameTimer
{
	private long   startTime;
	private long   lastTick;
	private int    duration;
	private int    frameCount=1;
	private int    frameLength;
	private int    frame;
	private int    countdown;
	private int    pending;
    boolean paused;
	
	
	// ACCESSORS
	public final void setDuration(int timeInMillis) { duration=timeInMillis; }
	public final void setFrameCount(int nFrames) { frameCount=nFrames; }
	public final int getFrame() { return frame; }
	public final void setCountdown(int value) { countdown=value; }
	public final void setPending(int value) { pending=value; }
	public final int getCountdown() { return countdown; }
	public final int getPending() { return pending; }
	public final void decrement(int cInc,int pInc) { countdown-=cInc; pending-=pInc; }
	public final void setPaused(boolean state) { paused=state; }
	public final void setFrame(int frame) { this.frame=frame; }
	
	// CONTROL
	public final void start()
	{
	    startTime=System.currentTimeMillis();
	    lastTick =startTime;
	    // Integer division, e.g. 1000 ms over 4 frames gives 250 ms per frame, with any remainder
	    // dropped.
	    frameLength=duration/frameCount;
	    frame=0;
	}
    
	
	/**
	 * Done needs both the last frame reached and the whole duration elapsed.
	 */
	public boolean isDone() {
        if (frame < (frameCount - 1)) return (false);
        if (System.currentTimeMillis() > (startTime + duration)) {
            return (true);
        }
        return (false);
    }

    
    /**
     * Advances at most one frame per call however long has passed, and frame is not capped at
     * frameCount.
     */
    public void tick()
    {
        if (System.currentTimeMillis() > (lastTick + frameLength))
        {
            frame++;
            lastTick = System.currentTimeMillis();
        }
    }

    
    public void render(Graphics g) {}
}
