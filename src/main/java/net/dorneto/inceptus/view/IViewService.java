/*
 * Switches fullscreen with a success callback, ticks the view, and forces a timelapse segment.
 */
package net.dorneto.inceptus.view;

public interface IViewService {
	
	boolean isFullscreen();
	void setFullscreen(boolean f, Runnable onSuccess);
	
	void tick();
	
	void forceRecordTimelapseSegment();
}
