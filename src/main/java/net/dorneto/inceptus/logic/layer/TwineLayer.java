/*
 * Plays a Twine story as a full-screen paged text layer. The story is loaded on the first tick.
 * Its passage text is split into pages of wrapped lines that fit a 304×176 area, and the pages are
 * shown one at a time with fades. After the pages come the passage's options, or a text-input
 * menu, which lead to the next passage. Key presses only start a fade-out; when that countdown
 * reaches 0 in tick, the layer moves to the next page or picks the highlighted option. The layer
 * pops itself when the story has nowhere further to go.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;
import assets.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.logic.layer.menu.InputEntryMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.twine.TwineEngine;
import net.dorneto.inceptus.twine.TwineLoader;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class TwineLayer extends SelfDrawnLayer {

    /**
     * Both fades use FADE_OUT_TIME as the divisor in draw, so these two values must stay equal for
     * the overlay to be continuous.
     */
    private static final int FADE_IN_TIME = 45;  // ticks
    private static final int FADE_OUT_TIME = 45; // ticks


    private URL storyUrl;
    private String storyName;
    private TwineEngine twine;
    /**
     * Once set, tick stops trying to load and the error message replaces the loading text.
     */
    private boolean failed;
    private String defaultMessage;

    private int backgroundColor;
    private int textColor;

    private Vec2I size;
    private Vec2I internalSize;

    /**
     * Each page holds at most rows() wrapped lines; stays null until the first draw after the
     * story loads.
     */
    private List<List<String>> currentPages;
    /**
     * Key is the label shown and matched against typed input; value is the target passed to
     * chooseOption.
     */
    private List<Map.Entry<String, String>> currentOptions;

    private int pageIndex;
    private boolean showingOptions;
    private int optionIndex;
    /**
     * Both count down once per tick and rest at -1. Only a fade-out landing exactly on 0 triggers
     * the advance, and a fade-in only counts while no fade-out is pending.
     */
    private int fadeOutTimer;
    private int fadeInTimer;

    public TwineLayer(GameEngine engine, URL storyUrl, String storyName) {
        super(engine);
        this.storyUrl = storyUrl;
        this.storyName = storyName;
        this.defaultMessage = Strings.get("ui/twine:loading");
        this.size = new Vec2I(320, 192);
        this.internalSize = size.subtract(new Vec2I(16, 16));
        this.backgroundColor = 0;
        this.textColor = 0x555;
    }

    @Override
    public void tick() {
        super.tick();
        if (!failed && twine == null) {
            try {
                twine = new TwineEngine(TwineLoader.load(storyUrl, storyName));
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
                defaultMessage = Strings.get("ui/twine:error");
            }
        }
        if (fadeOutTimer >= 0) {
            fadeOutTimer -= 1;
            if (fadeOutTimer == 0) {
                // When options are visible, a confirmed fade-out selects the highlighted option
                // instead of turning the page.
                if (showingOptions) selectOption();
                else nextPage();
            }
        } else if (fadeInTimer >= 0) {
            fadeInTimer -= 1;
        }
    }

    private void startPassage() {
        paginate();
        // Starting at -1 makes nextPage land on page 0 and begin a fade-in.
        pageIndex = -1;
        nextPage();
    }

    private void paginate() {
        // Normalises CRLF, splits on runs of blank lines, strips ``` markers, trims, drops empty
        // paragraphs and wraps each paragraph to columns().
        List<List<String>> paras = CollectionUtil.mapped(CollectionUtil.filtered(CollectionUtil.mapped(Arrays.asList(
                twine.getCurrentText().replaceAll("\r\n", "\n").split("\n\n+")
                ), new UnaryFunction<String, String>() {
                    public String run(String para) {
                        return para.replace("```", "").trim();
                    }}), new Predicate<String>() {
                    public boolean query(String para) {
                        return para.length() > 0;
                    }}), new UnaryFunction<List<String>, String>() {
                    public List<String> run(String para) {
                        return GameDialog.wrapWords(para, columns());
                    }
                });
        currentPages = new ArrayList<List<String>>();
        // Each paragraph starts a new page, and long ones are cut into rows()-sized pages.
        // Example: rows() = 10 and 23 wrapped lines give pages of 10, 10 and 3.
        for (List<String> para: paras) {
            while (para.size() > rows()) {
                currentPages.add(para.subList(0, rows()));
                para = para.subList(rows(), para.size());
            }
            currentPages.add(para);
        }
        currentOptions = twine.getCurrentOptions();
    }

    @Override
    public boolean onKeyDown(Key key) {
        // Navigation is accepted only after half the fade-in has passed, with no fade-out pending
        // and pages ready; cancel opens the quit menu regardless.
        if (fadeInTimer <= FADE_IN_TIME / 2 && fadeOutTimer <= 0 && currentPages != null) {
            if (key.isConfirm() || key.isRight()) {
                fadeToNextPage();
                return true;
            } else if (key.isLeft()) {
                prevPage();
                return true;
            } else if (showingOptions) {
                if (key.isUp()) {
                    optionIndex -= 1;
                    if (optionIndex < 0)
                        optionIndex += currentOptions.size();
                    return true;
                } else if (key.isDown()) {
                    optionIndex += 1;
                    if (optionIndex >= currentOptions.size())
                        optionIndex -= currentOptions.size();
                    return true;
                }
            }
        }
        if (key.isCancel()) {
            showQuitMenu();
            return true;
        }
        return false;
    }

    private void fadeToNextPage() {
        // Starts the fade-out at the overlay level the fade-in has reached. Example: with
        // fadeInTimer 20 the alpha is 20/45, and fadeOutTimer becomes 25, giving (45-25)/45 =
        // 20/45. An idle fadeInTimer of -1 clamps to a full 45.
        fadeOutTimer = Math.max(0, Math.min(FADE_OUT_TIME,
                FADE_OUT_TIME - fadeInTimer));
        fadeInTimer = 0;
    }

    private void nextPage() {
        // Past the last page with no options, the story has ended and the layer closes itself.
        if (pageIndex + 1 >= currentPages.size() && currentOptions.size() == 0) {
            engine.popLayer(this);
            return;
        }
        pageIndex += 1;
        optionIndex = 0;
        if (pageIndex >= currentPages.size() && twine.isTextInput()) {
            // For text input, the last page stays on screen underneath the input menu; the entered
            // text goes to selectOption(String).
            pageIndex = currentPages.size() - 1;
            showingOptions = false;
            engine.pushLayer(new InputEntryMenuLayer(engine) {
                protected void done(String input) {
                    close();
                    TwineLayer.this.selectOption(input);
                }
            });
        } else {
            showingOptions = pageIndex >= currentPages.size();
            // Show the options on the last page already if they fit below its text
            if (!showingOptions && pageIndex == currentPages.size() - 1) {
                // Example: rows() = 22, a 15-line last page and 4 options need 15 + 4 + 1 blank
                // line = 20 rows, so they fit.
                if (currentPages.get(pageIndex).size() + currentOptions.size()
                        + 1 <= rows()) {
                    showingOptions = true;
                }
            }
        }
        fadeInTimer = FADE_IN_TIME;
    }

    private void prevPage() {
        if (pageIndex > 0) {
            // Steps back two so nextPage's increment nets one page back, reusing its option and
            // fade-in logic; this happens at once, without a fade-out.
            pageIndex -= 2;
            nextPage();
        }
    }

    private void selectOption() {
        // No options means no next passage, so the layer closes.
        if (currentOptions.size() == 0) {
            engine.popLayer(this);
            return;
        }
        twine.chooseOption(currentOptions.get(optionIndex).getValue());
        startPassage();
    }

    private void selectOption(String text) {
        String target = null;
        // Labels match case-insensitively, and the first exact match wins. An option labelled
        // exactly "default" is remembered as a fallback, but a later exact match still overrides
        // it.
        for (Map.Entry<String, String> opt: currentOptions) {
            if (opt.getKey().toLowerCase().equals(text.toLowerCase())) {
                target = opt.getValue();
                break;
            }
            if (opt.getKey().equals("default")) {
                target = opt.getValue();
            }
        }
        if (target == null) {
            engine.popLayer(this);
            return;
        }
        // The typed text is stored as the story variable "$input" before the chosen passage is
        // entered.
        twine.getVariables().put("$input", text);
        twine.chooseOption(target);
        startPassage();
    }

    private void showQuitMenu() {
        Menu m = new Menu(Strings.get("ui/twine:quit", storyName));
        // Yes closes the story layer; No has no listener.
        m.add(new MenuItem(Strings.get("ui/common:yes"), new MenuItem.IListener() {
            public void onChoose(MenuItem item) {
                TwineLayer.this.engine.popLayer(TwineLayer.this);
            }
        }));
        m.add(new MenuItem(Strings.get("ui/common:no"), null));
        engine.pushLayer(new MenuLayer(engine, m, Pindxed.invert(new Pindxed())));
    }

    @Override
    public void draw(LayerView<?> view) {
        super.draw(view);
        drawBackground();
        if (twine == null) {
            // Until the story loads, the message only appears once getTimeElapsed() exceeds 1.
            if (this.getTimeElapsed() > 1)
                drawCenteredText(defaultMessage);
        } else if (twine != null) {
            // The first draw after loading paginates and shows page 0, since pagination needs the
            // font for columns() and rows().
            if (currentPages == null)
                startPassage();
            if (pageIndex >= 0 && pageIndex < currentPages.size())
                drawPage(currentPages.get(pageIndex));
            if (showingOptions)
                drawOptions();
        }
        if (fadeOutTimer > 0 || fadeInTimer > 0) {
            // Fade-in goes from alpha 1 down toward 0, and fade-out from about 0 up to 1. Example:
            // fadeOutTimer 15 gives (45-15)/45 ≈ 0.67.
            float alpha =
                (float)(fadeOutTimer > 0 ? FADE_OUT_TIME - fadeOutTimer : fadeInTimer)
                / (float)FADE_OUT_TIME;
            Composite c = graphics.getComposite();
            graphics.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, alpha));
            graphics.setColor(palette.getColor(backgroundColor));
            graphics.fillRect(0, 0, 320, 192);
            graphics.setComposite(c);
        }
    }

    private void drawBackground() {
        graphics.setColor(palette.getColor(backgroundColor));
        graphics.fillRect(0, 0, 320, 192);
    }

    /**
     * Width comes from the longest line after text directives are stripped; the result is in
     * pixels.
     */
    private Vec2I textSize(BitmapFont font, List<String> page) {
        int columns = 0;
        for (String line: page)
            columns = Math.max(columns,
                    GameDialog.stripTextDirectives(line).length());
        return new Vec2I(columns*font.getCharW(), page.size()*font.getCharH());
    }

    private IPindxed textPindx() {
        return new Pindxed(textColor, textColor, textColor, textColor);
    }

    private int columns() {
        // With an 8×8 font the 304×176 area gives 38 columns and 22 rows.
        return internalSize.x / font.getCharW();
    }

    private int rows() {
        return internalSize.y / font.getCharH();
    }

    private void drawCenteredText(String text) {
        drawPage(GameDialog.wrapWords(text, columns()));
    }

    private void drawPage(List<String> page) {
        Vec2I textSize = textSize(font, page);
        Vec2I xy = size.subtract(textSize).toVec2D().multiply(0.5).floor();
        // Lifts the text one line per option so it clears the option block. Example: 5 lines of 8
        // px and 3 options give y = (192-40)/2 - 24 = 52.
        if (showingOptions) xy = xy.add(0, -currentOptions.size()*font.getCharH());
        palette.drawString(graphics, font,
                StringUtil.join("\n", page), xy.x, xy.y, textPindx());
    }

    private void drawOptions() {
        BitmapFont f = Assets.getInstance().getRegistry(BitmapFontRegistry.class).get("bold");
        int columns = 0;
        for (Map.Entry<String, String> opt: currentOptions) {
            int w = GameDialog.stripTextDirectives(opt.getKey()).length();
            columns = Math.max(columns, w);
        }
        // Centres a block as wide as the longest label plus the two-character cursor prefix.
        int x = (320 - f.getCharW() * (columns+2)) / 2;
        // Anchors the options at the bottom with one spare row. Example: 3 options at 8 px start
        // at y = 192 - 32 = 160.
        int y = 192 - (currentOptions.size()+1)*f.getCharH();
        int i = 0;
        for (Map.Entry<String, String> opt: currentOptions) {
            String text;
            if (i == optionIndex) {
                text = "> " + opt.getKey();
            } else {
                text = "  " + opt.getKey();
            }
            palette.drawString(graphics, f, text, x, y, textPindx());
            i += 1;
            y += f.getCharH();
        }
    }
}
