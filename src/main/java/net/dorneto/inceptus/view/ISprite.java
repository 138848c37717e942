/*
 * A tweakable sprite with a facing, expiry time, fixed frame and beam length. draw takes no
 * arguments, so its Graphics2D comes from setGraphics, and events() tells listeners when an
 * animation finishes.
 */
package net.dorneto.inceptus.view;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.EventManager;

public interface ISprite extends ITweakable {
	
	void setGraphics(Graphics2D g);
	
	Direction getDirectionFacing();
	void setDirectionFacing(Direction dir);

	Long getExpirationTime();
	void setExpirationTime(Long milliseconds);
	
	void setBeamLength(double d);
	
	void setFixedFrame(Integer frame);
	Integer getFixedFrame();
	
	EventManager<IListener, ISprite> events();

	public void draw();

	public interface IListener {
		public void animationFinished(ISprite sprite);
	}

}
