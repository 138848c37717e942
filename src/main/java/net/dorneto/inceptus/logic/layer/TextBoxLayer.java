/*
 * Shows a dialogue text box as a game layer that types wrapped text out a character per tick and
 * closes once the reader confirms past the last line or a set duration runs out. setText
 * substitutes and wraps the text into sourceLines at textCols() width and resets the lineNo/colNo
 * cursor. tick moves that cursor forward, honouring inline pause directives, and getRow gives the
 * view a window of textRows() lines. confirm and onKeyDown either fill the current line at once or
 * step to the next line. The layer can also override the player's force-glitch flag and puts the
 * captured value back when it is removed.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.screeneffect.TileGapsEffect;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;

public class TextBoxLayer extends GameLayer {
    public enum Position {
        TOP,
        MIDDLE,
        BOTTOM
    }
    
    protected String text;
    protected List<String> sourceLines;
    /**
     * A value of -1 means no explicit size, so textCols() and textRows() fall back to
     * defaultTextCols() and defaultTextRows().
     */
    protected int textCols = -1, textRows = -1;
    /**
     * lineNo indexes sourceLines, and colNo counts how many characters of that line are revealed;
     * colNo equal to the line's length marks the line as full.
     */
    protected int lineNo, colNo;
    protected Position position;
    protected boolean adjustPosition;
    protected boolean sweepIn;
    protected String textblip = "textblip";
    protected boolean typeOut;
    /**
     * A null value means no time limit; otherwise tick pops the layer once getTimeElapsed()
     * reaches this value.
     */
    private Double duration;
    private boolean overlay;
    private boolean waitForConfirm = true;
    /**
     * Ticks still to wait before typing resumes, set by a "pause:N" directive in the text.
     */
    private int pauseTicks = 0;
    protected String style;
    /**
     * Holds the player's flag as it was at construction; onRemoved writes it back only when
     * didSetGlitchiness is set.
     */
    private boolean initialForceGlitch;
    private boolean didSetGlitchiness;
    
    public TextBoxLayer(GameEngine engine, String text, String style) {
        super(engine);
        // Field initialisers have already run, so textCols is -1 here and the wrap uses
        // defaultTextCols().
        setText(text);
        setStyle(style);
        this.position = Position.BOTTOM;
        this.typeOut = true;
        this.adjustPosition = false;
        if (getPlayerData() != null)
            initialForceGlitch = getPlayerData().isForceGlitch();
    }
    
    public TextBoxLayer(GameEngine engine, String text) {
        this(engine, text, null);
    }
    
    public boolean hasDropShadow() {
        return getStyleConfig().getBoolean("dropshadow");
    }
    
    @Override
    public void onRemoved() {
        super.onRemoved();
        // The flag is restored only if setForceGlitch was called, so a layer that never touched it
        // leaves the player's setting alone.
        if (getPlayerData() != null)
        if (didSetGlitchiness)
            getPlayerData().setForceGlitch(initialForceGlitch);
    }

    public void setForceGlitch(boolean forceGlitch) {
        getPlayerData().setForceGlitch(forceGlitch);
        didSetGlitchiness = true;
    }
    
    /**
     * spec holds five comma-separated numbers: three parsed as long, then two as double, passed to
     * TileGapsEffect in that order. A scene already showing a TileGapsEffect keeps it.
     */
    public void showTileGaps(String spec) {
        Scene scene = getScene();
        if (scene != null)
            System.out.println("Current effect: "+scene.getScreenEffect());
        if (scene != null &&
            !(scene.getScreenEffect() instanceof TileGapsEffect)) {
            System.out.println("Setting tileGaps "+spec);
            String [] ss = spec.split(",");
            scene.setScreenEffect(new TileGapsEffect(
                scene,
                Long.parseLong(ss[0]), Long.parseLong(ss[1]), Long.parseLong(ss[2]),
                Double.parseDouble(ss[3]), Double.parseDouble(ss[4])));
        }
    }
    
    private Scene getScene() {
        IWorld world = engine.getWorld();
        if (world == null)
            return null;
        return world.getScene(getPlayerData().getCurrentScene());
    }
    
    public boolean isSweepIn() {
        return sweepIn;
    }
    
    public void setSweepIn(boolean sweepIn) {
        this.sweepIn = sweepIn;
    }
    
    /**
     * Rewrapping also resets the cursor, so setTextCols and setTextRows restart the typing from
     * the first character.
     */
    void setText(String text) {
        this.text = text;
        this.sourceLines = GameDialog.wrapWords(
                GameDialog.substituteText(engine, text), textCols());
        this.colNo = 0;
        this.lineNo = 0;
    }
    
    public boolean isAdjustPosition() {
        return adjustPosition;
    }
    
    public void setAdjustPosition(boolean adjustPosition) {
        this.adjustPosition = adjustPosition;
    }
    
    public Position getPosition() {
        return position;
    }
    
    public void setPosition(Position position) {
        this.position = position;
        setAdjustPosition(false);
    }
    
    public Double getDuration() {
        return duration;
    }
    
    public void setDuration(Double duration) {
        this.duration = duration;
    }
    
    @Override
    public boolean isOverlay() {
        return overlay;
    }
    
    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }
    
    public boolean isWaitForConfirm() {
        return waitForConfirm;
    }
    
    public void setWaitForConfirm(boolean waitForConfirm) {
        this.waitForConfirm = waitForConfirm;
    }

    protected int defaultTextCols() {
        return 36;
    }
    
    public int textCols() {
        return (textCols == -1 ? defaultTextCols() : textCols);
    }
    
    public void setTextCols(int textCols) {
        this.textCols = textCols;
        setText(this.text);
    }
    
    protected int defaultTextRows() {
        return 2;
    }
    
    public int textRows() {
        return (textRows == -1 ? defaultTextRows() : textRows);
    }
    
    public void setTextRows(int textRows) {
        this.textRows = textRows;
        setText(this.text);
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
        return factory.makeTextBoxLayerView(view, this);
    }
    
    protected String currentWholeLine() {
        if (lineNo >= sourceLines.size())
            return "";
        return sourceLines.get(lineNo);
    }
    
    protected String currentLine() {
        String line = currentWholeLine();
        return line.substring(0, Math.min(colNo, line.length()));
    }
    
    protected boolean lineFull() {
        return colNo == currentWholeLine().length();
    }
    
    public String getRow(int row) {
        int firstLine = Math.max(0, lineNo - (textRows() - 1));
        int currentIndex = lineNo - firstLine;
        String line = currentLine();
        int sourceIndex = firstLine + row;
        if (row == currentIndex)
            return line;
        else if (row < currentIndex && sourceIndex < sourceLines.size())
            return sourceLines.get(sourceIndex);
        return "";
    }
    
    /**
     * The first line never waits while the text has at least textRows() lines. tick moves straight
     * on from it, so the first prompt comes only once both default rows are filled.
     */
    public boolean waitingForConfirm() {
        return isWaitForConfirm() && lineFull() &&
            (lineNo > 0 || sourceLines.size() < textRows());
    }
    
    protected void nextLine() {
        this.lineNo++;
        this.colNo = 0;
    }
    
    protected void finishLine() {
        if (lineNo == 0)
            lineNo = Math.min(sourceLines.size()-1, 1);
        colNo = currentWholeLine().length();
    }
    
    public void confirm() {
        if (waitingForConfirm()) {
            nextLine();
            // Confirming past the last line removes the layer from the engine's stack.
            if (lineNo >= sourceLines.size()) {
                engine.popLayer(this);
            }
        } else {
            finishLine();
        }
    }
    
    @Override
    public boolean onKeyDown(Key key) {
        // A box that does not wait for confirmation reports every key as unhandled.
        if (!isWaitForConfirm())
            return false;
        
        if (super.onKeyDown(key))
            return true;
            
        // Confirm and cancel keys act the same way: an early press fills the line, and a press on
        // a full line advances it.
        if (key.isConfirm() || key.isCancel()) {
            if (waitingForConfirm())
                confirm();
            else
                finishLine();
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void tick() {
        super.tick();

        // The box moves to TOP when the player mob's y is at least half the scene height, and to
        // BOTTOM otherwise. A null position becomes TOP before that check, and stays TOP if no
        // player mob can be found.
        if (isAdjustPosition()) {
            if (position == null)
                position = Position.TOP;
            
            IWorld world = getEngine().getWorld();
            if (world != null) {
                PlayerData playerData = world.getPlayerData();
                if (playerData != null && playerData.getCurrentScene() != null){
                    Scene scene = world.getScene(playerData.getCurrentScene());
                    if (scene != null) {
                        PlayerMob playerMob = scene.getPlayerMob();
                        if (playerMob != null) {
                            if (playerMob.getY() >= scene.getHeight()/2.0)
                                position = Position.TOP;
                            else
                                position = Position.BOTTOM;
                        }
                    }
                }
            }
        }
        
        if (isTypeOut()) {
            if (colNo < currentWholeLine().length()) {
                if (pauseTicks <= 0) {
                    String directive = GameDialog.readDirective(
                        currentWholeLine(), colNo);
                    if (directive != null) {
                        // Skip over the whole directive, including its delimiters
                        colNo += directive.length() + 3;
                        // For example, "pause:12" sets pauseTicks to 12, so the next 12 ticks only
                        // count down. A number that fails to parse leaves pauseTicks unchanged, so
                        // there is no pause.
                        if (directive.startsWith("pause:")) {
                            try {
                                pauseTicks = Integer.parseInt(
                                    directive.substring("pause:".length()));
                            } catch (NumberFormatException e) {}
                        }
                    } else {
                        colNo++;
                        if (textblip != null)
                            engine.getPlayer().playSound(textblip);
                    }
                } else {
                    pauseTicks--;
                }
            }
            
            if (lineFull() && lineNo < textRows()-1) {
                nextLine();
            }
        } else {
            // Without typing, each line appears whole at once, with the same automatic step
            // through the first box.
            this.colNo = currentWholeLine().length();
            if (lineNo < textRows()-1) {
                nextLine();
                this.colNo = currentWholeLine().length();
            }
        }

        // The duration check runs after typing, so the layer closes even in the middle of a line.
        if (getDuration() != null && getTimeElapsed() >= getDuration()) {
            engine.popLayer(this);
            return;
        }
    }

    public String getStyle() {
        return style;
    }
    
    public JSON getStyleConfig() {
        // style is a key in /data/textbox.json; setStyle turns null into "dialogue", so this
        // lookup always uses a non-null key.
        return Assets.getInstance().getLoader(JSONLoader.class).get("/data/textbox.json").get(style);
    }
    
    public void setStyle(String style) {
        this.style = (style == null ? "dialogue" : style);
    }
    
    public boolean isTypeOut() {
        return typeOut;
    }
    
    public void setTypeOut(boolean typeOut) {
        this.typeOut = typeOut;
    }
}
