/*
 * Runs an I Ching casting as a state machine that advances once per tick. Three coins are flipped,
 * each lands as heads or tails through the layer's shared Random, and their sum sets the next line
 * of two hexagrams. This repeats until six lines exist. The layer then reveals trigram names and
 * pushes a text box with the first hexagram's reading, plus a second box when the second
 * hexagram's reading code differs, and finally pops a layer. Views poll the coins, hexagrams, text
 * lines and isShowingTrigramNames to draw each phase.
 */
package net.dorneto.inceptus.logic.layer;

import java.util.Random;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.util.IChing;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

@SuppressWarnings("serial")
public class IChingLayer extends EscapableGameLayer {
    
    public static final int NUM_LINES = 6;
    
    /**
     * Phase numbers are compared with > and >= in isShowingTrigramNames and getTextLine1/2, so the
     * explanation phases must stay numerically after the casting phases.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_MAKE_LINE = 1;
    public static final int STATE_MADE_LINE = 2;
    public static final int STATE_FLIP = 3;
    public static final int STATE_EXPLAIN_1 = 4;
    public static final int STATE_EXPLAIN_2 = 5;
    public static final int STATE_EXPLAIN_3 = 6;
    public static final int STATE_FINISHED = 7;
    
    public static enum CoinState {
        DEFAULT, SPINNING, HEADS, TAILS
    }
    
    public class Coin {
        /**
         * Subtracted from velocity each tick. After flip (y 0, velocity 0.5) the coin rises to
         * about 2.75 by tick 10 and comes back to 0 after roughly 21 ticks.
         */
        public static final double GRAVITY = 0.05;
        
        public CoinState state = CoinState.DEFAULT;
        public double y;
        public double velocity;

        public void flip() {
            state = CoinState.SPINNING;
            velocity = 0.5;
            y = 0;
        }

        /**
         * Only a spinning coin moves; coins in any other state keep their position and face.
         */
        public void tick() {
            switch (state) {
            case SPINNING:
                y += velocity;
                velocity -= GRAVITY;
                if (y <= 0) {
                    y = 0;
                    velocity = 0;
                    // The face is drawn from the layer's Random at the moment of landing, so the
                    // arc's length has no bearing on the result.
                    state = random.nextBoolean() ? CoinState.HEADS : CoinState.TAILS;
                }
                break;
            }
        }

        protected int getRow() {
            switch (state) {
            case SPINNING: return 3;
            case HEADS: return 1;
            case TAILS: return 2;
            default: return 0;
            }
        }

        public ISprite getSprite(ISpriteFactory factory) {
            // y is negated because the sprite offset grows downward, so a rising coin is drawn
            // higher.
            return factory.makeSprite("spinning-coin", getRow(),
                SpriteTweaks.animationSlowness(0).add(SpriteTweaks.moveBy(0, -y)));
        }
        
    }
    
    /**
     * Ticks since the last setState; setState resets it to 0 and tick adds 1 at its end.
     */
    protected int stateTicks = 0;
    /**
     * Count of lines already cast, from 0 to NUM_LINES; it also addresses the next trigram slot in
     * makeLine.
     */
    protected int lineNo = 0;
    protected int state = STATE_INIT;
    /**
     * Index, 0 or 1, of the hexagram whose reading is being explained.
     */
    protected int reading = 0;
    
    protected Random random;
    protected Coin[] coins;
    protected IChing.Hexagram[] hexagrams;

    public IChingLayer(GameEngine engine) {
        super(engine);
        
        random = new Random();
        // With three coins that score 3 or 2 each, a fully landed set always totals 6 to 9.
        coins = new Coin[] { new Coin(), new Coin(), new Coin() };
        // The two hexagrams receive the same line for totals 7 and 8, and opposite lines for 6 and
        // 9.
        hexagrams = new IChing.Hexagram[] { new IChing.Hexagram(),
            new IChing.Hexagram() };
    }
    
    public boolean isShowingTrigramNames() {
        // Names appear once EXPLAIN_1 has run past 15 ticks, and they stay on in every later phase
        // because state > 4 covers EXPLAIN_2 onward.
        return (state==STATE_EXPLAIN_1 && stateTicks > 15) || (state > 4);
    }
    
    protected IChing.HexReading getReading(int i) {
        return IChing.getReading(hexagrams[i].code());
    }
    
    protected IChing.HexReading getReading() {
        return getReading(reading);
    }
    
    protected String getReadingText() {
        return getReading().text;
    }
    
    public String getTextLine1() {
        // Follows the reading field, so once reading switches to 1 the page and name change to the
        // second hexagram's.
        if(state >= STATE_EXPLAIN_2)
            return "Page " + getReading().page;
        else
            return "";
    }
    
    public String getTextLine2() {
        if(state >= STATE_EXPLAIN_2)
            return getReading().name;
        else
            return "";
    }
    
    public IChing.Hexagram[] getHexagrams() {
        return hexagrams;
    }
    
    public Coin[] getCoins() {
        return coins;
    }
    
    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> after) {
        return factory.makeIChingLayerView(after, this);
    }
    
    /**
     * DEFAULT and SPINNING coins add nothing, so a total under 6 means at least one coin has not
     * landed.
     */
    protected int coinTotal() {
        int t = 0;
        for(Coin coin : coins) {
            switch(coin.state) {
            case HEADS: t += 3; break;
            case TAILS: t += 2; break;
            }
        }
        return t;
    }
    
    protected void flipCoins() {
        for(Coin coin : coins) coin.flip();
        engine.getSoundService().playSound(SoundConfigRegistry.usageKey("/the_book/coin_bounce"));
    }
    
    /**
     * Example: three tails give 6, which writes YIN into hexagram 0 and YANG into hexagram 1. Any
     * total outside 6 to 9 returns without touching lineNo.
     */
    protected void makeLine() {
        IChing.Unigram a, b;
        switch(coinTotal()) {
        case 6: a = IChing.Unigram.YIN; b = IChing.Unigram.YANG; break;
        case 7: a = IChing.Unigram.YANG; b = IChing.Unigram.YANG; break;
        case 8: a = IChing.Unigram.YIN; b = IChing.Unigram.YIN; break;
        case 9: a = IChing.Unigram.YANG; b = IChing.Unigram.YIN; break;
        default: return;
        }
        hexagrams[0].trigrams[lineNo/3].lines[lineNo%3] = a;
        hexagrams[1].trigrams[lineNo/3].lines[lineNo%3] = b;
        ++lineNo;
    }
    
    /**
     * Every delay in tick counts from this reset, so re-entering a phase restarts its wait.
     */
    public void setState(int state) {
        this.state = state;
        stateTicks = 0;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // Coins move before the phase checks, so FLIP notices a landing on the same tick.
        for(Coin coin : coins) coin.tick();
        
        if(state == STATE_INIT) {
            if(stateTicks > 10) {
                flipCoins();
                setState(STATE_FLIP);
            }
        }
        else if(state == STATE_FLIP) {
            // The phase holds until no coin is still spinning.
            boolean stable = true;
            for(Coin coin : coins) {
                if(coin.state == CoinState.SPINNING) {
                    stable = false;
                    break;
                }
            }
            if(stable) {
                engine.getSoundService().playSound(SoundConfigRegistry.usageKey("/the_book/all_stable"));
                setState(STATE_MAKE_LINE);
            }
        }
        else if(state == STATE_MAKE_LINE) {
            if(stateTicks > 15) {
                int total = coinTotal();
                // This repeats makeLine's range, so the phase only advances when a line is
                // actually written.
                if(total >= 6 && total <= 9) {
                    makeLine();
                    setState(STATE_MADE_LINE);
                }
            }
        }
        else if(state == STATE_MADE_LINE) {
            if(stateTicks > 15) {
                // Loops back to another flip until all six lines are cast.
                if(lineNo < NUM_LINES) {
                    flipCoins();
                    setState(STATE_FLIP);
                }
                else {
                    setState(STATE_EXPLAIN_1);
                }
            }
        }
        else if(state == STATE_EXPLAIN_1) {
            if(stateTicks > 30) {
                setState(STATE_EXPLAIN_2);
            }
        }
        else if(state == STATE_EXPLAIN_2) {
            if(stateTicks > 15) {
                TextBoxLayer box = new TextBoxLayer(engine,
                    getReadingText(), "fortune");
                box.setPosition(TextBoxLayer.Position.BOTTOM);
                engine.pushLayer(box);
                setState(STATE_EXPLAIN_3);
            }
        }
        else if(state == STATE_EXPLAIN_3) {
            if(stateTicks > 5) {
                // When both hexagrams give the same reading, it is shown
                // only once.
                if(reading == 0 && getReading(0).code != getReading(1).code) {
                    // Shows the second hexagram's reading next, by going back to EXPLAIN_2 with
                    // reading 1.
                    reading = 1;
                    setState(STATE_EXPLAIN_2);
                }
                else {
                    setState(STATE_FINISHED);
                }
            }
        }
        else if(state == STATE_FINISHED) {
            if(stateTicks > 15) {
                engine.popLayer();
            }
        }

        // Incremented after the checks, so a phase entered on this tick starts the next tick with
        // stateTicks 1.
        stateTicks++;
    }
    
    @Override
    public boolean onKeyDown(Key key) {
        // The base layer gets the key first; cancel only pops here if the base layer did not
        // consume it.
        if(super.onKeyDown(key)) return true;
        
        if(key.isCancel()) {
            engine.popLayer();
            return true;
        }
        
        return false;
    }
    
}
