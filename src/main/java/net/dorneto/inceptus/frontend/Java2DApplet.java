package net.dorneto.inceptus.frontend;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.util.CrashHandler;

public class Java2DApplet extends LegendApplet {

  protected BufferedImage background;

  protected javax.swing.Timer swingTimer;

  @Override
  protected void initGraphics() {
    // Milliseconds per frame, cut to an integer; at 60 fps, 1000 / 60 = 16.67 becomes 16.
    final int frameDelay = (int) (1000.0 / viewDrawer.getDesiredFrameRate());
    swingTimer = new javax.swing.Timer(frameDelay, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The timer only asks for a repaint; the game tick and drawing both happen in paint().
        repaint();
      }
    });
    swingTimer.setRepeats(true);
    swingTimer.start();
  }

  private static Vec2I dimToVec(Dimension size) {
    return new Vec2I((int)size.getWidth(), (int)size.getHeight());
  }

  public void resetBuffer() {
    bufferSize = dimToVec(getSize());
    buffer = createBufferedImage(bufferSize);
    bufferGfx = buffer.createGraphics();
    viewDrawer.setBuffer(
        bufferGfx, new Dimension(bufferSize.x, bufferSize.y));

    // The background buffer is the same size as the main buffer and is drawn over it only when the
    // drawer asks for it.
    background = createBufferedImage(bufferSize);
    viewDrawer.setBackgroundBuffer(background.createGraphics(), getSize());
  }
  public void fixBufferSize() {
    // The buffers are created on the first paint and again whenever the component size changes.
    if (bufferSize == null || !bufferSize.equals(dimToVec(getSize())))
      resetBuffer();
  }

  @Override
  public void update(Graphics gfx) {
    // This skips the background clear done by the default update() and draws nothing while the
    // component is hidden.
    if (isShowing())
      paint(gfx);
  }

  /**
   * This is the method called by Java to draw on the screen. We're going to
   * hijack control here before Java can touch the "Graphics gfx".
   */
  @Override
  public void paint(Graphics gfx) {
    // Update the state of the game.
    engine.tick();

    final Graphics2D g = (Graphics2D)gfx;

    // Make sure the buffer image exists and is the right size.
    fixBufferSize();

    // Only drawing runs inside the crash handler; the tick above runs outside it.
    CrashHandler.getInstance().wrap(new Runnable() {
      @Override
      public void run() {
        // Let the view drawer draw the game state into its buffer.
        viewDrawer.draw();

        // Blit the buffer image onto the screen.
        g.drawImage(buffer, 0, 0, Java2DApplet.this);

        // Blit the optional background buffer over it.
        if (viewDrawer.isDrawBackground())
          g.drawImage(background, 0, 0, Java2DApplet.this);

        displayFPS();
      }
    });
  }
  @Override
  protected float getLastFPS() {
    return (float) viewDrawer.getFrameRate();
  }

}
