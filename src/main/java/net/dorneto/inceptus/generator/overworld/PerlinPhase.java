/*
 * Fills data.terrain with the average of three single-octave Perlin noise layers at halving
 * scales, each seeded from the shared Random. render draws the result in grayscale, one pixel per
 * cell, and does nothing until terrain exists.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.MatrixD;
import net.dorneto.gameutil.algorithms.Perlin;

public strictfp class PerlinPhase extends OverworldPhase {
    
    public PerlinPhase(Random r) {
        super(r);
    }
    
    protected void runImpl() {
        int octaves = 1;
        double scales[] = {0.05, 0.025, 0.0125};
        List<MatrixD> perlins = new ArrayList<MatrixD>();
        MatrixD terrain = new MatrixD(data.fullWidth, data.fullHeight);
        for (double scale : scales) {
            // Each seed falls in [-50, 50), so every layer samples a different region of the
            // noise.
            double seed = r.nextDouble()*100 - 50;
            MatrixD perlin = Perlin.
                createOctave(data.fullWidth, data.fullHeight, seed, scale, octaves);
            perlins.add(perlin);
            terrain.add(perlin);
        }
        
        // Dividing by the layer count (3) turns the sum into an average.
        terrain.multiply(1.0/perlins.size());
        data.terrain = terrain;
    }

    public void render(Graphics2D g) {
        MatrixD terrain = data.terrain;
        if (terrain == null) return;
        for (int x = 0; x < terrain.getCols(); ++x) {
            for (int y = 0; y < terrain.getRows(); ++y) {
                g.setColor(grayPerlin(terrain.get(x, y)));
                g.fillRect(x, y, 1, 1);
            }
        }
    }
    
    private Color grayPerlin(double d) {
        // A scaled value of 1.0 would give 256, so the min clamps it to 255.
        int c = (int)(Perlin.scale(d) * 256);
        c = Math.min(255, c);
        return new Color(c,c,c,255);
    }
}
