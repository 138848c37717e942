/*
 * Runs the title screen: an animated background world driven by TitleWorldController, a fading
 * foreground image, a title that slides in, and a blinking prompt. Accepting the prompt sends the
 * controller to the "title" state, and only when that transition ends is the main menu pushed.
 * init runs lazily on the first tick, or through reset, to reset the title clink and start the
 * world showing, while stealthTick advances the controller. drawImpl paints background, world,
 * foreground and title in that order, so each covers the last. Fade timings come from wall-clock
 * times stored whenever visibility changes.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.image.BufferedImage;
import java.util.Date;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.logic.layer.menu.MainMenuLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Version;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class TitleLayer extends SelfDrawnLayer {
    private String music = "theme";

    private BufferedImage titleImage, titleWhite, foreground;
    /**
     * inited lets tick call init exactly once unless reset is called.
     */
    private boolean didTitleClink, inited;
    private TitleWorldController worldController;

    public TitleLayer(GameEngine engine) {
        super(engine);

        worldController = new TitleWorldController(engine);
    }

    protected void init() {
        timeStart = new Date().getTime();
        engine.getSoundService().playSound("powered_bow");
        // Clearing this lets drawTitle play the clink sound again after a reset.
        didTitleClink = false;
        inited = true;
        worldController.setVisible(true);
    }

    public void reset() {
        init();
        worldController.setState("overworld", null);
    }

    @Override
    public String getMusic() {
        return music;
    }

    public void setState(String state, Runnable onDone) {
        worldController.setState(state, onDone);
    }

    public void setState(String state) {
        setState(state, null);
    }

    @Override
    public void stealthTick() {
        super.stealthTick();
        worldController.tick();
    }

    @Override
    public void tick() {
        super.tick();

        if (!inited)
            init();
    }

    @Override
    public boolean onKeyDown(Key key) {
        // Keys are ignored until the prompt could show and the controller can draw, so a press
        // during the intro or a transition does nothing.
        if (!shouldShowPrompt() || !worldController.canDraw())
            return false;

        if (super.onKeyDown(key))
            return true;

        if ((key.isConfirm() || key.isCancel() || key.isPause())) {
            // The menu is pushed from the callback, after the controller finishes moving to the
            // "title" state.
            worldController.setState("title", new Runnable() {
                @Override
                public void run() {
                    engine.pushLayer(new MainMenuLayer(engine));
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void drawImpl() {
        fillBackground();
        worldController.draw(viewDrawer, graphics, palette);
        drawForeground();

        // The time is stamped when title visibility flips, so drawTitle fades relative to that
        // moment.
        if (shouldShowTitle() != isShowingTitle) {
            isShowingTitle = shouldShowTitle();
            titleShowStart = new Date().getTime();
        }
        drawTitle();
    }

    protected boolean shouldShowTitle() {
        String state = worldController.getState();
        return (state == null ||
            "overworld".equals(state) ||
            "title".equals(state));
    }

    protected boolean shouldShowPrompt() {
        // The prompt is hidden during any transition, except an "overworld" transition whose
        // direction is not Direction.O.
        if (worldController.isTransitioning() && (
            !"overworld".equals(worldController.getState()) ||
            worldController.getTransitionDirection() == Direction.O)
        ) {
            return false;
        }
        String state = worldController.getState();
        return (state == null || "overworld".equals(state));
    }

    protected void fillBackground() {
        graphics.setColor(palette.getColor(0));
        Rect2I screenRect = viewDrawer.getScreenRect();
        graphics.fillRect(screenRect.x, screenRect.y,
            screenRect.w, screenRect.h);
    }

    protected boolean wasShowingForeground = false;
    protected long foregroundStart;

    protected void drawForeground() {
        if (foreground == null) {
            foreground = Assets.getInstance().getLoader(ImageLoader.class)
                .get("/images/titlescreen-foreground.png");
        }

        // The foreground fades in only while this layer is on top, and fades out when another
        // layer covers it.
        boolean showing = (engine.getTopLayer() == this);
        if (wasShowingForeground != showing) {
            foregroundStart = new Date().getTime();
            wasShowingForeground = showing;
        }

        double SHOW_TIME = 0.75;
        double elapsed = (new Date().getTime() - (double) foregroundStart)/1000.0;

        double alpha;
        // Fading in waits SHOW_TIME and then fades over SHOW_TIME: at 1.125s, alpha =
        // (1.125-0.75)/0.75 = 0.5. Fading out starts at once: at 0.375s, alpha = 0.5. The clamp
        // keeps alpha within 0 to 1.
        if (showing)
            alpha = (elapsed - SHOW_TIME)/SHOW_TIME;
        else
            alpha = 1.0 - (elapsed - 0.0)/SHOW_TIME;
        alpha = Math.min(1.0, Math.max(0.0, alpha));

        // The composite is restored in finally so later drawing is not left translucent.
        Composite origComposite = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            (float) alpha));
        try {
            graphics.drawImage(foreground, null, -16, 0);
        } finally {
            graphics.setComposite(origComposite);
        }
    }

    private boolean isShowingTitle = true;
    private long titleShowStart;

    protected IPindxed titleColors = new Pindxed(0x400, 0x400, 0x530, 0x530);

    protected void drawTitle() {
        if (titleImage == null) {
            titleImage = Assets.getInstance().getLoader(ImageLoader.class)
                .get("/images/titlescreen-title.png");
        }
        if (titleWhite == null) {
            titleWhite = Assets.getInstance().getLoader(ImageLoader.class)
                .get("/images/titlescreen-title-white.png");
        }

        // titleShow fades over one second of wall-clock time, up when showing and down when
        // hiding.
        double elapsed = (new Date().getTime() - (double) titleShowStart)/1000.0;
        double titleShow;
        if (isShowingTitle)
            titleShow = elapsed;
        else
            titleShow = 1.0 - elapsed;

        titleShow = Math.min(1.0, Math.max(0.0, titleShow));

        // downShow reaches 1 when getTimeElapsed() is 0.2. whiteShow climbs from 0 at 0.2 to 1 at
        // 1.2, fading the white copy out over the coloured title.
        double downShow = Math.max(0.0, Math.min(1.0, getTimeElapsed()*5.0));
        double whiteShow = Math.max(0.0, Math.min(1.0, getTimeElapsed() - 0.2));

        if (downShow >= 1.0 && !didTitleClink) {
            engine.getSoundService().playSound("death_arrow");
            didTitleClink = true;
        }

        Composite origComposite = graphics.getComposite();
        // destX slides from 144 ((1.0)*160-16) to -16 as downShow goes from 0 to 1, ending at the
        // same -16 offset as the foreground.
        int destX = (int) ((1.0-downShow) * 320/2 - 16);
        int destY = 0;

        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) titleShow));
        try {
            graphics.drawImage(titleImage, null, destX, destY);
        } finally {
            graphics.setComposite(origComposite);
        }

        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0-whiteShow)));
        try {
            graphics.drawImage(titleWhite, null, destX, destY);
        } finally {
            graphics.setComposite(origComposite);
        }

        // The prompt appears only once the title is fully faded in and the white overlay fully
        // gone.
        if (whiteShow >= 1.0 && titleShow >= 1.0 && shouldShowPrompt()) {
            drawPrompt();
        }
    }

    protected IPindxed textColor = new Pindxed();
    protected IPindxed whiteTextColor = new Pindxed(0x555, 0x555, 0x555, 0x555);
    protected IPindxed orangeTextColor = new Pindxed(0x530, 0x530, 0x530, 0x530);

    protected void drawPrompt() {
        BitmapFontRegistry fonts = Assets.getInstance().getRegistry(BitmapFontRegistry.class);
        BitmapFont font = fonts.get("outlined");
        BitmapFont boldFont = fonts.get("bold");
        BitmapFont smallFont = fonts.get("tiny");

        int W = 320;

        // Bit 0x10 of the frame number flips every 16 frames, so the press prompt blinks 16 frames
        // on and 16 off.
        if ((viewDrawer.getFrameNum() & 0x10) != 0)
            palette.drawString(graphics, boldFont, ("Press "+Key.CONFIRM1.getName(engine.getControls())).toUpperCase(), W/2, 144,
                whiteTextColor, true);

        palette.drawString(graphics, smallFont, "(c) 2020 Acme Games", W/2, 176,
            whiteTextColor, true);
        // The version string is drawn 4 pixels from the left edge on the same baseline as the line
        // above.
        palette.drawString(graphics, smallFont, Version.getVersionNumber(),
            0+4, 176,
            whiteTextColor);
    }
}
