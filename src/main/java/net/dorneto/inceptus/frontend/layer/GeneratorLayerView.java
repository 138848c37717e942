/*
 * Shows a generator layer's progress view, optionally replacing the background with a live display
 * of the current generation method. When the GENDBG frontend option is on, each fillBackground
 * call compares the layer's current method with the one last seen. On a change, it builds a
 * matching display object through setupGenMethod. If a display exists, the area is cleared to
 * transparent and the display draws it; otherwise the base progress background is drawn.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Color;
import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.layer.gen.IGenerationMethodDisplay;
import net.dorneto.inceptus.frontend.layer.gen.MetazeldaGridMethodDisplay;
import net.dorneto.inceptus.frontend.layer.gen.MetazeldaOverworldMethodDisplay;
import net.dorneto.inceptus.frontend.layer.gen.OverworldPhaseDisplay;
import net.dorneto.inceptus.frontend.layer.gen.OverworldSpatialMethodDisplay;
import net.dorneto.inceptus.frontend.layer.gen.SpatialMethodDisplay;
import net.dorneto.inceptus.frontend.layer.gen.TilingMethodDisplay;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.MetazeldaGridGenerationMethod;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.SpatialGenerationMethod;
import net.dorneto.inceptus.generator.overworld.AbstractPostTerrainPhase;
import net.dorneto.inceptus.generator.overworld.AbstractSpatialPhase;
import net.dorneto.inceptus.generator.overworld.MetazeldaPhase;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;
import net.dorneto.inceptus.generator.spatial.dungeon.SpatialRoomGenerator;
import net.dorneto.inceptus.logic.layer.GeneratorLayer;

public class GeneratorLayerView extends ProgressLayerView {

    /**
     * The method the current display was built for, compared by reference to detect a change.
     */
    protected PartGenerator.IGenerationMethod genMethod;
    /**
     * Stays null when no setup method matches the method's type; then the base background is
     * drawn.
     */
    protected IGenerationMethodDisplay methodDisplay;

    public GeneratorLayerView(ViewDrawer vd, Graphics2D g, GeneratorLayer l) {
        super(vd,g,l);
    }

    /**
     * Only the display is cleared; genMethod is left as is, so the change check in fillBackground
     * still compares against the last method seen.
     */
    public void clearGenMethod() {
        methodDisplay = null;
    }

    public void setupGenMethod() {
        // The first two checks are independent of each other and of the phase chain, so a method
        // matching several types keeps the display set last. In the chain, MetazeldaPhase is
        // tested before the broader phase types.
        if (genMethod instanceof SpatialGenerationMethod) {
            setupSpatial((SpatialGenerationMethod)genMethod);
        }
        if (genMethod instanceof MetazeldaGridGenerationMethod) {
            setupMetazelda((MetazeldaGridGenerationMethod)genMethod);
        }
        if (genMethod instanceof MetazeldaPhase) {
            setupMetazeldaOverworldPhase((MetazeldaPhase) genMethod);
        } else if (genMethod instanceof AbstractSpatialPhase) {
            setupOverworldSpatialPhase((AbstractSpatialPhase) genMethod);
        } else if (genMethod instanceof AbstractPostTerrainPhase) {
            setupTilingPhase((AbstractPostTerrainPhase) genMethod);
        } else if (genMethod instanceof OverworldPhase) {
            setupOverworldPhase((OverworldPhase) genMethod);
        }
    }

    public void setupMetazelda(MetazeldaGridGenerationMethod gm) {
        methodDisplay = new MetazeldaGridMethodDisplay(gm);
    }

    public void setupTilingPhase(AbstractPostTerrainPhase phase) {
        methodDisplay = new TilingMethodDisplay(phase);
    }

    public void setupOverworldSpatialPhase(AbstractSpatialPhase phase) {
        methodDisplay = new OverworldSpatialMethodDisplay(phase);
    }

    public void setupMetazeldaOverworldPhase(MetazeldaPhase phase) {
        methodDisplay = new MetazeldaOverworldMethodDisplay(phase);
    }

    public void setupOverworldPhase(OverworldPhase phase) {
        methodDisplay = new OverworldPhaseDisplay(phase);
    }

    public void setupSpatial(SpatialGenerationMethod gm) {
        SpatialRoomGenerator sg = gm.get();
        methodDisplay = new SpatialMethodDisplay(sg);
    }

    protected void clearBackground() {
        // The background colour is swapped for transparent black during clearRect so the 320x192
        // area becomes fully transparent, then put back for later drawing.
        Color c0 = g.getBackground();
        g.setBackground(new Color(0,true));
        g.clearRect(0,0,320,192);
        g.setBackground(c0);
    }

    @Override
    public void fillBackground() {
        GeneratorLayer gl = (GeneratorLayer) layer;

        // Method changes are tracked only while GENDBG is on; with it off, any existing display
        // keeps being drawn.
        if (FrontendConfig.getConfig().get(FrontendConfig.BoolOption.GENDBG)) {
            if (genMethod != gl.getGenerationMethod()) {
                clearGenMethod();
                genMethod = gl.getGenerationMethod();
                setupGenMethod();
            }
        }

        if (methodDisplay != null) {
            clearBackground();
            // Any Throwable from the display's draw is caught and dropped, so the frame carries on
            // after a failed draw.
            try {
                methodDisplay.draw(vd, g);
            } catch (Throwable t) {}
        } else {
            super.fillBackground();
        }
    }
}
