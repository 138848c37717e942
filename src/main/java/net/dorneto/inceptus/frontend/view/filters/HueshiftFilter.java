/*
 * Rotates each pixel's hue by a fixed angle in radians. Components are scaled to [0,1] and
 * converted in place to hue, saturation and value. The hue is offset, and the result is converted
 * back and rescaled to 0-255. The HSW methods just forward to the HSV conversions.
 */
package net.dorneto.inceptus.frontend.view.filters;

import static java.lang.Math.*;

import java.awt.Color;

public class HueshiftFilter extends Filter {

    public static float RED_WEIGHT   = 0.2126f;
    public static float GREEN_WEIGHT = 0.7152f;
    public static float BLUE_WEIGHT  = 0.0722f;
    public static float MAX_WEIGHT = Math.max(RED_WEIGHT, Math.max(GREEN_WEIGHT, BLUE_WEIGHT));
    
    private float shiftBy;
    
    /**
     * Uses the colour's own hue as the shift amount: radians, or -1 for black.
     */
    public HueshiftFilter(Color color) {
        shiftBy = getH(color);
    }
    
    public HueshiftFilter(float shiftBy) {
        this.shiftBy = shiftBy;
    }
    
    @Override
    public void applyPixel(int[] pixel) {
        // The conversions rewrite only indices 0 to 2; the scaled alpha at index 3 is carried
        // along and scaled back.
        float[] hsw = rgbToHSW(floatComps(pixel));
        hsw[0] += shiftBy;
        intComps(pixel, hswToRGB(hsw));
    }

    private static float[] floatComps(int[] pixel) {
        float[] comps = new float[pixel.length];
        for (int i = 0; i < pixel.length; i++)
            comps[i] = pixel[i]/255.0f;
        return comps;
    }
    
    private static int [] intComps (int[] pixel, float[] floatComps) {
        for (int i = 0; i < pixel.length; i++)
            pixel[i] = (int) (255 * floatComps[i]);
        return pixel;
    }
    
    public static float getH(Color color) {
        return rgbToHSW(color.getRGBComponents(null))[0];
    }
    
    public static float[] rgbToHSW(float[] rgb) {
        return rgbToHSV(rgb);
    }
    
    public static float[] hswToRGB(float[] hsw) {
        return hsvToRGB(hsw);
    }
    
    /**
     * One sixth of a turn, in radians.
     */
    private static final double SIXTY_DEG = 2*PI/6;
    
    public static float[] rgbToHSV(float[] rgb) {
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];
        
        float M = max(r, max(g, b));
        float m = min(r, min(g, b));
        float C = M - m;
        
        float H, S, V;
        
        V = M;
        // Black gives hue -1 and saturation 0. Other greys give saturation 0 and a NaN hue from
        // 0/0, which does no harm because hsvToRGB ignores the hue when saturation is 0.
        if (M == 0) {
            H = -1;
            S = 0;
        }
        else {
            S = C / M;
            
            float H_ = 0;
            if (r == M)
                H_ = (g - b) / C;
            else if (g == M)
                H_ = 2 + (b - r) / C;
            else
                H_ = 4 + (r - g) / C;
            
            // Example: (1, 0.5, 0) gives C = 1, H_ = 0.5 and H = PI/6, or 30 degrees; a negative
            // sector value is wrapped into [0, 2*PI).
            H = (float)(SIXTY_DEG * H_);
            if (H < 0)
                H += 2*PI;
        }
        
        rgb[0] = H;
        rgb[1] = S;
        rgb[2] = V;
        return rgb;
    }

    public static float[] hsvToRGB(float[] hsv) {
        float H = hsv[0];
        float S = hsv[1];
        float V = hsv[2];
        float R = 0, G = 0, B = 0;
        
        if (S == 0) {
            R = G = B = V;
        }
        else {
            float H_ = (float) (H / SIXTY_DEG);
            // floor rather than truncation keeps f in [0,1) for negative hues: H_ = -0.5 gives i =
            // -1 and f = 0.5, and floorMod then maps i to sector 5.
            int i = (int) floor(H_);
            float f = H_ - i;
            // Hue may lie outside [0, 2*PI) after shifting; wrap the sector
            i = floorMod(i, 6);
            float p = V*(1 - S);
            float q = V*(1 - S*f);
            float t = V*(1 - S*(1 - f));
            // In each sector one channel is V, one is p (the minimum), and the third rises as t or
            // falls as q across the sector.
            switch (i) {
            case 0: R = V; G = t; B = p; break;
            case 1: R = q; G = V; B = p; break;
            case 2: R = p; G = V; B = t; break;
            case 3: R = p; G = q; B = V; break;
            case 4: R = t; G = p; B = V; break;
            default:R = V; G = p; B = q; break;
            }
        }
        hsv[0] = R; hsv[1] = G; hsv[2] = B;
        return hsv;
    }
    
    /**
     * Manual check: loads test.png, copies it into an ARGB image, and writes out0.png to out7.png
     * with hue shifts from 0 up to 7/4*PI in steps of PI/4.
     */
    public static void main(String[] args) throws Exception {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.File("test.png"));
        java.awt.image.BufferedImage baseImg = 
                new java.awt.image.BufferedImage(img.getWidth(), img.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = baseImg.createGraphics();
        g.drawImage(img, null, 0, 0);
        g.dispose();
        
        for (int i = 0; i < 8; i++) {
            float targetAngle = (float)(PI/4 * i);
            java.awt.image.BufferedImage texI = new java.awt.image.BufferedImage(baseImg.getWidth(), baseImg.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            HueshiftFilter filter = new HueshiftFilter(targetAngle);
            g = texI.createGraphics();
            g.drawImage(baseImg, filter.operation(), 0, 0);
            g.dispose();
            javax.imageio.ImageIO.write(texI, "png", new java.io.File("out" + i + ".png"));
        }
    }

}
