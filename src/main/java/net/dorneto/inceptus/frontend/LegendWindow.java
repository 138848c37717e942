/*
 * Top-level window for the game, with a fixed size and the game icon, that exits the process when
 * closed. Its closing handler shuts down the Unirest HTTP client and then the engine that Main
 * stores in its engine field.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;

import com.mashape.unirest.http.Unirest;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;

import net.dorneto.inceptus.GameEngine;

public class LegendWindow extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Set by Main after the applet's init; it stays null until then, so the closing handler checks
     * it.
     */
    public GameEngine engine = null;
    
    /**
     * Missing display support surfaces here as a HeadlessException from the JFrame constructor.
     */
    public LegendWindow(String title) throws HeadlessException {
        super(title);
        setLayout(new BorderLayout());
        
        setResizable(false);
    
        Image icon = Toolkit.getDefaultToolkit().getImage(
                Assets.getResource("/icon.png"));
        setIconImage(icon);
       
        this.setFocusTraversalKeysEnabled(false);
        
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // With EXIT_ON_CLOSE this runs before the exit. If Unirest fails to shut down,
        // the engine is shut down before System.exit(0) runs.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	try {
					Unirest.shutdown();
				} catch (IOException e1) {
					e1.printStackTrace();
					if (engine != null) {
						engine.shutdown();
					}
					System.exit(0);
				}
                // On the normal path the engine is shut down after Unirest, and the process then
                // exits through EXIT_ON_CLOSE.
                if (engine != null) {
                    engine.shutdown();
                }
            }
        });
    }
}
