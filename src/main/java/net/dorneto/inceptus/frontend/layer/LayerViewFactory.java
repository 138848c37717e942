/*
 * Builds or reuses the view object for each kind of game layer. Every make method follows the same
 * rule. If the previous view lv is already an instance of the matching view class, it goes back
 * through update, which only rebinds it to the current Graphics2D. Otherwise a new view is built
 * on the stored ViewDrawer and Graphics2D for the given layer. A null or mismatched lv always
 * yields a fresh view. Passing back the view from the previous call is what lets a view, and any
 * state it holds, last from frame to frame.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.BlackLayer;
import net.dorneto.inceptus.logic.layer.CinematicLayer;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.logic.layer.DialogueLayer;
import net.dorneto.inceptus.logic.layer.FadeLayer;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.logic.layer.GeneratorLayer;
import net.dorneto.inceptus.logic.layer.IChingLayer;
import net.dorneto.inceptus.logic.layer.IGameLayer;
import net.dorneto.inceptus.logic.layer.ImageOverlayLayer;
import net.dorneto.inceptus.logic.layer.JournalQuestLayer;
import net.dorneto.inceptus.logic.layer.NewThingLayer;
import net.dorneto.inceptus.logic.layer.PagerLayer;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.logic.layer.PreTitleLayer;
import net.dorneto.inceptus.logic.layer.ProgressLayer;
import net.dorneto.inceptus.logic.layer.SafetyLayer;
import net.dorneto.inceptus.logic.layer.SceneTweenLayer;
import net.dorneto.inceptus.logic.layer.SelfDrawnLayer;
import net.dorneto.inceptus.logic.layer.TestLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.logic.layer.WorldLayer;
import net.dorneto.inceptus.logic.layer.menu.FancyMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.logic.layer.menu.SaveMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.TelephoneDialerLayer;
import net.dorneto.inceptus.logic.layer.menu.TileSelectMenuLayer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class LayerViewFactory implements ILayerViewFactory {
    /**
     * Every view this factory creates gets this same ViewDrawer reference.
     */
    protected ViewDrawer vd;
    /**
     * Handed to newly created views and pushed into reused ones; it changes only through
     * setGraphics.
     */
    protected Graphics2D g;

    public LayerViewFactory(ViewDrawer vd, Graphics2D g) {
        this.vd = vd;
        this.g = g;
    }

    /**
     * Call this whenever the drawing target changes and before the make methods, since views built
     * or reused afterwards take this value.
     */
    public void setGraphics(Graphics2D g) {
        this.g = g;
    }

    /**
     * The cast is unchecked: T is inferred from the caller and not tested at runtime. The assert
     * runs only with assertions enabled, and every caller has already tested lv against a specific
     * view class. A reused view keeps the layer it was built with; the layer passed to the make
     * method is not given to it.
     */
    protected <T extends IGameLayer> ILayerView<T> update(ILayerView<?> lv) {
        assert lv instanceof LayerView;
        LayerView savedView = (LayerView)lv;
        savedView.setGraphics(g);
        return savedView;
    }

    @Override
    public ILayerView<GameLayer> makeWorldLayerView(ILayerView<?> lv, WorldLayer layer) {
        // instanceof also matches subclasses of WorldLayerView and is false for null, so a null lv
        // falls through to building a new view.
        if (lv instanceof WorldLayerView) {
            return update(lv);
        } else {
            // The result is typed by GameLayer rather than WorldLayer.
            return new WorldLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<PreTitleLayer> makePreTitleLayerView(ILayerView<?> lv, PreTitleLayer layer) {
        if (lv instanceof PreTitleLayerView)
            return update(lv);
        else
            return new PreTitleLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<TestLayer> makeTestLayerView(ILayerView<?> lv, TestLayer layer) {
        if (lv instanceof TestLayerView) {
            return update(lv);
        } else {
            return new TestLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<GameLayer> makeSceneTweenLayerView(ILayerView<?> lv,
            SceneTweenLayer layer) {
        // Like the world layer view, this one is returned under the GameLayer type.
        if (lv instanceof SceneTweenLayerView) {
            return update(lv);
        } else {
            return new SceneTweenLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<TextBoxLayer> makeTextBoxLayerView(ILayerView<?> lv,
            TextBoxLayer layer) {
        if (lv instanceof TextBoxLayerView) {
            return update(lv);
        } else {
            return new TextBoxLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<MenuLayer> makeMenuLayerView(ILayerView<?> lv,
            MenuLayer layer) {
        if (lv instanceof MenuLayerView) {
            return update(lv);
        } else {
            return new MenuLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<MenuLayer> makeSaveMenuLayerView(ILayerView<?> lv,
            SaveMenuLayer layer) {
        // Returned as a MenuLayer view even though it is built for a SaveMenuLayer.
        if (lv instanceof SaveMenuLayerView) {
            return update(lv);
        } else {
            return new SaveMenuLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<TileSelectMenuLayer> makeTileSelectMenuLayerView(
            ILayerView<?> lv, TileSelectMenuLayer layer) {
        if (lv instanceof TileSelectMenuLayerView) {
            return update(lv);
        } else {
            return new TileSelectMenuLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<FadeLayer> makeFadeLayerView(ILayerView<?> lv,
            FadeLayer layer) {
        if (lv instanceof FadeLayerView) {
            return update(lv);
        } else {
            return new FadeLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<IChingLayer> makeIChingLayerView(ILayerView<?> lv,
            IChingLayer layer) {
        if (lv instanceof IChingLayerView) {
            return update(lv);
        } else {
            // IChingLayerView builds its coin sprite factory anew on every draw, so a new view
            // here carries over no sprite state.
            return new IChingLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<ProgressLayer> makeGeneratorLayerView(ILayerView<?> lv,
                                                              GeneratorLayer layer) {
        // Generator layers get a view typed by ProgressLayer.
        if (lv instanceof GeneratorLayerView) {
            return update(lv);
        } else {
            return new GeneratorLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<CreditsLayer> makeCreditsLayerView(ILayerView<?> lv,
                                                              CreditsLayer layer) {
        if (lv instanceof CreditsLayerView) {
            return update(lv);
        } else {
            return new CreditsLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<PagerLayer> makePagerLayerView(ILayerView<?> lv,
            PagerLayer layer) {
        if (lv instanceof PagerLayerView) {
            return update(lv);
        } else {
            return new PagerLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<BlackLayer> makeBlackLayerView(ILayerView<?> lv,
            BlackLayer layer) {
        if (lv instanceof BlackLayerView) {
            return update(lv);
        } else {
            return new BlackLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<PermadeathGameOverLayer> makePermadeathGameOverLayer(
            ILayerView<?> lv, PermadeathGameOverLayer layer) {
        if (lv instanceof PermadeathGameOverLayerView) {
            return update(lv);
        } else {
            return new PermadeathGameOverLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<JournalQuestLayer> makeJournalQuestLayerView(
            ILayerView<?> lv, JournalQuestLayer layer) {
        // A reused journal view keeps the MapDrawer made in its constructor, along with the
        // Graphics2D it had then; update replaces only the view's own g.
        if (lv instanceof JournalQuestLayerView) {
            return update(lv);
        } else {
            // The new view creates its MapDrawer at once, coloured with the value from
            // getPlayerPindx.
            return new JournalQuestLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<ProgressLayer> makeProgressLayerView(ILayerView<?> lv, ProgressLayer layer) {
        if (lv instanceof ProgressLayerView) {
            return update(lv);
        } else {
            return new ProgressLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<?> makeFancyMenuLayerView(ILayerView<?> lv, FancyMenuLayer layer) {
        // The result type is a wildcard, so callers learn no layer type from it.
        if (lv instanceof FancyMenuLayerView)
            return update(lv);
        else
            return new FancyMenuLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<ImageOverlayLayer> makeImageOverlayLayerView(
            ILayerView<?> lv, ImageOverlayLayer layer) {
        // A reused overlay view takes its fade timing from the layer it was built with, not from
        // the layer argument.
        if (lv instanceof ImageOverlayLayerView) {
            return update(lv);
        } else {
            return new ImageOverlayLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<CinematicLayer> makeCinematicLayerView(ILayerView<?> lv,
            CinematicLayer layer) {
        if (lv instanceof CinematicLayerView) {
            return update(lv);
        } else {
            return new CinematicLayerView(vd, g, layer);
        }
    }

    @Override
    public ILayerView<TextBoxLayer> makeDialogueLayerView(ILayerView<?> lv,
                                                               DialogueLayer layer) {
        // Dialogue views, like the new-thing views below, are returned under the TextBoxLayer
        // type.
        if (lv instanceof DialogueLayerView)
            return update(lv);
        else
            return new DialogueLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<TextBoxLayer> makeNewThingLayerView(ILayerView<?> lv,
                                                               NewThingLayer layer) {
        if (lv instanceof NewThingLayerView)
            return update(lv);
        else
            return new NewThingLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<FancyMenuLayer> makeTelephoneDialerLayerView(ILayerView<?> lv, TelephoneDialerLayer layer) {
        // A telephone dialer view is returned under the FancyMenuLayer type.
        if (lv instanceof TelephoneDialerLayerView)
            return update(lv);
        else
            return new TelephoneDialerLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<SelfDrawnLayer> makeSelfDrawnLayerView(ILayerView<?> lv, SelfDrawnLayer layer) {
        // A self-drawn layer still goes through this factory and gets its own view object.
        if (lv instanceof SelfDrawnLayerView)
            return update(lv);
        else
            return new SelfDrawnLayerView(vd, g, layer);
    }

    @Override
    public ILayerView<SafetyLayer> makeSafetyLayerView(ILayerView<?> lv, SafetyLayer layer) {
        if (lv instanceof SafetyLayerView)
            return update(lv);
        else
            return new SafetyLayerView(vd, g, layer);
    }

}
