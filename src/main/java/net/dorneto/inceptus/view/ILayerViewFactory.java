/*
 * One creation method per logic layer class, each taking a parent view of any type and the layer,
 * and returning an ILayerView whose type argument fixes what layer() yields. Several methods type
 * that result by a different layer class than the one passed in, so code holding the view gets
 * layer() back as that class.
 */
package net.dorneto.inceptus.view;

import net.dorneto.inceptus.logic.layer.BlackLayer;
import net.dorneto.inceptus.logic.layer.CinematicLayer;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.logic.layer.DialogueLayer;
import net.dorneto.inceptus.logic.layer.FadeLayer;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.logic.layer.GeneratorLayer;
import net.dorneto.inceptus.logic.layer.IChingLayer;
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

public interface ILayerViewFactory {

	/**
	 * Takes a WorldLayer but is typed by GameLayer, so layer() on the result returns a GameLayer.
	 */
	ILayerView<GameLayer> makeWorldLayerView(ILayerView<?> parent, WorldLayer layer);
	ILayerView<PreTitleLayer> makePreTitleLayerView(ILayerView<?> parent, PreTitleLayer layer);
	ILayerView<TestLayer> makeTestLayerView(ILayerView<?> parent, TestLayer layer);
	/**
	 * Typed by GameLayer like the world view, rather than by SceneTweenLayer.
	 */
	ILayerView<GameLayer> makeSceneTweenLayerView(ILayerView<?> parent, SceneTweenLayer layer);
	ILayerView<TextBoxLayer> makeTextBoxLayerView(ILayerView<?> parent, TextBoxLayer layer);
	ILayerView<MenuLayer> makeMenuLayerView(ILayerView<?> parent, MenuLayer layer);
	/**
	 * Returned as a MenuLayer view, the same type that makeMenuLayerView gives.
	 */
	ILayerView<MenuLayer> makeSaveMenuLayerView(ILayerView<?> parent, SaveMenuLayer layer);
	ILayerView<TileSelectMenuLayer> makeTileSelectMenuLayerView(ILayerView<?> parent, TileSelectMenuLayer layer);
	ILayerView<FadeLayer> makeFadeLayerView(ILayerView<?> parent, FadeLayer layer);
	ILayerView<IChingLayer> makeIChingLayerView(ILayerView<?> parent, IChingLayer layer);
	/**
	 * Takes a GeneratorLayer but is typed by ProgressLayer, as makeProgressLayerView is.
	 */
	ILayerView<ProgressLayer> makeGeneratorLayerView(ILayerView<?> parent, GeneratorLayer layer);
	ILayerView<CreditsLayer> makeCreditsLayerView(ILayerView<?> parent, CreditsLayer layer);
	ILayerView<PagerLayer> makePagerLayerView(ILayerView<?> parent, PagerLayer layer);
	ILayerView<BlackLayer> makeBlackLayerView(ILayerView<?> parent, BlackLayer layer);
	/**
	 * Unlike its neighbours, the name lacks the View suffix, though it returns a layer view like
	 * them.
	 */
	ILayerView<PermadeathGameOverLayer> makePermadeathGameOverLayer(ILayerView<?> parent, PermadeathGameOverLayer layer);
	ILayerView<JournalQuestLayer> makeJournalQuestLayerView(ILayerView<?> parent, JournalQuestLayer layer);
	ILayerView<ProgressLayer> makeProgressLayerView(ILayerView<?> parent, ProgressLayer layer);
	/**
	 * The only method that returns a wildcard view, so callers learn nothing about what layer()
	 * gives back.
	 */
	ILayerView<?> makeFancyMenuLayerView(ILayerView<?> parent, FancyMenuLayer layer);
	ILayerView<ImageOverlayLayer> makeImageOverlayLayerView(ILayerView<?> parent, ImageOverlayLayer layer);
	ILayerView<CinematicLayer> makeCinematicLayerView(ILayerView<?> parent, CinematicLayer cinematicLayer);
	/**
	 * This method and makeNewThingLayerView are typed by TextBoxLayer, the same as
	 * makeTextBoxLayerView.
	 */
	ILayerView<TextBoxLayer> makeDialogueLayerView(ILayerView<?> parent, DialogueLayer dialogueLayer);
	ILayerView<TextBoxLayer> makeNewThingLayerView(ILayerView<?> parent, NewThingLayer newThingLayer);
	/**
	 * Typed by FancyMenuLayer, though makeFancyMenuLayerView itself returns only a wildcard view.
	 */
	ILayerView<FancyMenuLayer> makeTelephoneDialerLayerView(ILayerView<?> parent, TelephoneDialerLayer dialerLayer);
	ILayerView<SelfDrawnLayer> makeSelfDrawnLayerView(ILayerView<?> parent, SelfDrawnLayer selfDrawnLayer);
	ILayerView<SafetyLayer> makeSafetyLayerView(ILayerView<?> parent, SafetyLayer safetyLayer);

}
