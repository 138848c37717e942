/*
 * Fixed-step game clock: tick adds msecPerTick to the total only once resume calls have caught up
 * with pause calls, since pauses nest as a counter; reset clears both.
 */
package net.dorneto.inceptus.util;

public class WorldTimer {

	private int pause;
	private int msecPerTick;
	private long now = 0;

	public WorldTimer(int msecPerTick) {
		this.msecPerTick = msecPerTick;
	}

	public void reset() {
		pause = 0;
		now = 0;
	}

	public void setTime(long now) {
		this.now = now;
	}
	
	public void pause() {
		pause++;
	}

	public void resume() {
		pause--;
	}
	
	public boolean isPaused() {
		return pause > 0;
	}

	public void tick() {
		if (!(pause > 0)) {
			now += msecPerTick;
		}
	}

	public long getTotal() {
		return now;
	}

}
