/*
 * Builds a navigable menu layer from a named JSON config and handles its selection, scrolling,
 * typing and in/out transitions. On first use, Layout substitutes the root parameters into the
 * "root" tree, expands instance, foreach and container macros, and gives every component an
 * absolute position and rect inside a 256x192 screen. It then flattens the tree, drops components
 * whose predicate fails, and sorts the selectable ones by selectionPriority. The layer keeps an
 * index into that sorted list. Key events, per-tick held-key polling and repeat timing move that
 * index or fire the selected component's action through handleAction. Timed transitions suppress
 * input, and transitionOut pops the layer once its transition ends.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.logic.layer.EscapableGameLayer;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONTemplate;
import net.dorneto.json.JSONUtil;

public class FancyMenuLayer extends EscapableGameLayer implements IGameControls.TypingListener {
    /**
     * Parent rect for the root layout, so top-level "topright" and "topcenter" origins resolve
     * against this 256x192 area.
     */
    private static final Rect2I SCREEN = new Rect2I(0,0,256,192);

    /**
     * Merged menu config; every later lookup (constants, templates, root, windowRegion, keyRepeat
     * values, music) reads from it.
     */
    private JSON config;
    private Layout layout;
    private Rect2I windowRegion;
    /**
     * Vertical scroll offset in pixels; updateScroll changes only its y component.
     */
    Vec2I scrollPos;
    /**
     * Index into the sorted selectables list, not into components(); an out-of-range value makes
     * selection() return null.
     */
    private int selection;
    private boolean typeListening;
    /**
     * Set after the first layout, so later rebuilds by refresh() do not re-apply the "selected"
     * flag.
     */
    private boolean laidOut;
    /**
     * Maps each held key to the time in milliseconds after which it may next auto-repeat;
     * onKeyDown inserts, onKeyUp removes.
     */
    private EnumMap<Key, Long> keysDown;

    private JSON transitionConfig;
    /**
     * Three states: null when no transition runs, true while transitioning in, false while
     * transitioning out.
     */
    private Boolean transitionIn;
    private double transitionProgress;
    private long transitionStart;
    /**
     * Set only by transitionOut; updateTransition runs it once when the out transition completes,
     * then clears it.
     */
    private Runnable afterTransition;

    /**
     * Static accessors over component JSON. Getters fall back to defaults (origin "topleft", zero
     * position and size), and setters return the updated JSON, which callers always assign back.
     */
    public static class Component {
        public static Vec2I position(JSON component) {
            return component.get(JSONUtil.cVec2I, "position", new Vec2I(0, 0));
        }

        public static JSON setPosition(JSON component, Vec2I pos) {
            return component.put("position", JSONUtil.cVec2I.toJSON(pos));
        }

        public static Vec2I size(JSON component) {
            return component.get(JSONUtil.cVec2I, "size", new Vec2I(0, 0));
        }

        public static JSON setSize(JSON component, Vec2I size) {
            return component.put("size", JSONUtil.cVec2I.toJSON(size));
        }

        public static String origin(JSON component) {
            return component.getString("origin", "topleft");
        }

        public static JSON setOrigin(JSON component, String origin) {
            return component.put("origin", new JSON(origin));
        }

        public static Rect2I rect(JSON component) {
            return component.get(JSONUtil.cRect2I, "rect");
        }

        public static JSON setRect(JSON component, Rect2I rect) {
            return component.put("rect", JSONUtil.cRect2I.toJSON(rect));
        }

        /**
         * A component that is not selectable has no actions. A selectable one without
         * "actionTypes" responds only to "confirm".
         */
        public static List<String> actionTypes(JSON component) {
            if (!component.getBoolean("selectable", false))
                return Arrays.asList();
            return component.get(JSON.cList(JSON.cString), "actionTypes", Arrays.asList("confirm"));
        }
    }

    /**
     * Holds the constants and templates from the config and turns a root layout tree into a flat,
     * positioned list of components. It also keeps the sorted selectables and the bounding box of
     * all rects.
     */
    private class Layout {
        private JSON constants;
        private JSON templates;
        private List<JSON> components;
        private List<JSON> selectables;
        private Rect2I boundBox;

        public Layout(JSON constants, JSON templates) {
            this.constants = constants;
            this.templates = templates;
            this.components = new ArrayList<>();
            this.boundBox = new Rect2I(0,0,0,0);
        }

        public List<JSON> components() {
            return components;
        }

        public List<JSON> selectables() {
            return selectables;
        }

        /**
         * Predicates are checked only after placement, so a component that is filtered out still
         * moves the anchor that later "previous" components are placed from.
         */
        public void layout(JSON rootLayout, JSON rootParams) {
            components.clear();
            // placeRelative() works on a list, so the macro-expanded root is wrapped
            // in one and the single placed result is taken back out with [0].
            components.addAll(filterPredicates(flattenTree(placeRelative(SCREEN, Arrays.asList(
                    expandMacros(sub(rootLayout, rootParams)))).get(0))));
            // Only components flagged "selectable" become cursor targets; the others are just
            // drawn.
            selectables = CollectionUtil.filtered(components, new Predicate<JSON>() {
                @Override public boolean query(JSON t) {
                    return t.getBoolean("selectable", false);
                }
            });
            // Collections.sort is stable, so selectables with equal selectionPriority (default 0)
            // keep their document order.
            Collections.sort(selectables, new Comparator<JSON>() {
                @Override
                public int compare(JSON jsonA, JSON jsonB) {
                    return jsonA.getInt("selectionPriority", 0) - jsonB.getInt("selectionPriority", 0);
                }
            });
            updateBoundBox();
        }

        /**
         * Covers both corners of every component rect. moveSelection uses the width and height of
         * this box as the wrap-around distance.
         */
        private void updateBoundBox() {
            Set<Vec2I> points = new HashSet<>();
            for (JSON comp : components) {
                Rect2I rect = Component.rect(comp);
                points.add(rect.topLeft());
                points.add(rect.bottomRight());
            }
            boundBox = Rect2I.boundingBox(points);
        }

        /**
         * Recursively inlines nested arrays, which expandForeach produces, so placeRelative sees a
         * single flat sequence of components.
         */
        private List<JSON> flattenArray(List<JSON> values) {
            List<JSON> result = new ArrayList<>();
            for (JSON value : values) {
                if (value.isArray()) {
                    result.addAll(flattenArray(value.asList()));
                } else {
                    result.add(value);
                }
            }
            return result;
        }

        /**
         * Parameters overwrite constants of the same name before template substitution, so a
         * caller's parameter takes precedence over a global constant.
         */
        protected JSON sub(JSON j, JSON params) {
            return JSONTemplate.substitute(j, constants.overwrite(params));
        }

        /**
         * Each entry is checked on its own, so dropping a container's entry does not drop its
         * children, which are separate entries after flattening.
         */
        protected List<JSON> filterPredicates(List<JSON> components) {
            List<JSON> result = new ArrayList<>();
            for (JSON component: components) {
                if (component.has("predicate") && !checkPredicate(component.getString("predicate")))
                    continue;
                result.add(component);
            }
            return result;
        }

        /**
         * Depth-first and pre-order: a container's own entry is added before the entries of its
         * descendants.
         */
        protected List<JSON> flattenTree(JSON layoutTree) {
            List<JSON> result = new ArrayList<>();
            if (layoutTree.isArray()) {
                for (JSON node : layoutTree.iterateArray()) {
                    result.addAll(flattenTree(node));
                }
                return result;
            } else if ("container".equals(layoutTree.optString("type"))) {
                // The value added here comes from remove("children"), and the loop below still
                // reads the children from layoutTree itself.
                result.add(layoutTree.remove("children"));
                for (JSON child : layoutTree.getList("children")) {
                    result.addAll(flattenTree(child));
                }
            } else {
                result.add(layoutTree);
            }
            return result;
        }

        /**
         * Rect size per type: containers use "size", text uses character metrics, meters use a
         * grid of heart units, hr is one pixel tall, and sprites have no extent. Any other type
         * throws.
         */
        protected Rect2I computeRect(JSON component) {
            String type = component.getString("type");
            Vec2I position = Component.position(component);
            if (type.equals("container")) {
                return Rect2I.fromExtremes(position, position.add(Component.size(component)));
            } else if (type.equals("text")) {
                int charW = constants.get("text").getInt("charWidth");
                int charH = constants.get("text").getInt("charHeight");
                // A named font from the BitmapFontRegistry replaces the default charWidth and
                // charHeight taken from the "text" constants.
                if (component.has("font")) {
                    BitmapFontRegistry fonts = Assets.getInstance().getRegistry(BitmapFontRegistry.class);
                    BitmapFont font = fonts.get(component.getString("font"));
                    charW = font.getCharW();
                    charH = font.getCharH();
                }
                // Width counts characters after GameDialog.stripTextDirectives. For example, five
                // remaining characters at charWidth 8 give a width of 40 unless an explicit
                // "width" is set.
                return Rect2I.fromExtremes(position, position.add(
                        component.getInt("width", charW * GameDialog.stripTextDirectives(component.getString("text")).length()),
                        component.getInt("height", charH)));
            } else if (type.equals("meter")) {
                JSON config = constants.get("meter");
                int unitW = config.getInt("heartWidth");
                int unitH = config.getInt("heartHeight");
                // These are integer divisions. A width of 40 with 8-pixel hearts gives 5 columns,
                // and a maximum of 12 then gives 3 rows, the last one partly filled.
                int numColumns = component.getInt("width") / unitW;
                int numRows = (component.getInt("maximum") + numColumns - 1) / numColumns;
                return Rect2I.fromExtremes(position, position.add(
                        unitW * numColumns,
                        unitH * numRows));
            } else if (type.equals("hr")) {
                return Rect2I.fromExtremes(position, position.add(
                        component.getInt("width"), 1));
            } else if (type.equals("sprite")) {
                // Sprites get a zero-size rect, so they add only their position to the bound box.
                return new Rect2I(position.x, position.y, 0, 0);
            } else {
                // An unknown type fails the whole layout rather than being skipped.
                throw new JSONException("Cannot compute bound box for component type " + type);
            }
        }

        /**
         * Converts each relative component into root coordinates and stores its rect. It threads
         * an anchor through siblings so that "previous" items stack after the one placed before
         * them, and it recurses into children using the parent's computed rect.
         */
        protected List<JSON> placeRelative(Rect2I parent, List<JSON> components) {
            // Anchor for "previous" components. It starts at the parent's top-left corner and is
            // moved after each topleft, topright or topcenter component.
            Vec2I position = parent.min();
            String lastOrigin = "topleft";
            List<JSON> result = new ArrayList<>();
            for (JSON rel : flattenArray(components)) {
                assert !rel.isArray();
                Vec2I relativePosition = Component.position(rel);
                String origin = Component.origin(rel);
                JSON toRoot;
                // "absolute" is positioned like "topleft" but matches none of the adjustment
                // branches below, so it leaves the anchor where it was.
                if (origin.equals("absolute") || origin.equals("topleft")) {
                    toRoot = Component.setPosition(rel, relativePosition.add(parent.min()));
                } else if (origin.equals("topright")) {
                    toRoot = Component.setPosition(rel, parent.topRight().add(relativePosition));
                } else if (origin.equals("topcenter")) {
                    toRoot = Component.setPosition(rel, relativePosition.add(
                            new Vec2D(parent.topLeft().add(parent.topRight())).multiply(0.5).floor()));
                } else if (origin.equals("previous")) {
                    toRoot = Component.setOrigin(Component.setPosition(rel, position.add(relativePosition)), lastOrigin);
                    origin = lastOrigin;
                } else {
                    throw new JSONException("Unknown origin: " + origin);
                }
                Rect2I rect = computeRect(toRoot);
                // For example, a topleft item whose rect spans y 0 to 8 moves the anchor to its
                // bottom-left corner, so a following "previous" item at position (0,2) lands 2
                // pixels below it.
                if (origin.equals("topleft")) {
                    position = rect.bottomLeft();
                } else if (origin.equals("topright")) {
                    // For topright, the position marks the right edge, so the rect is shifted left
                    // by its own width and the stored position is moved to match.
                    rect = rect.translate(-rect.w, 0);
                    toRoot = Component.setPosition(toRoot, rect.topLeft());
                    position = rect.bottomRight();
                } else if (origin.equals("topcenter")) {
                    // For topcenter, the rect is shifted left by half its width (integer
                    // division), and the anchor becomes the floored midpoint of its bottom edge.
                    rect = rect.translate(-rect.w / 2, 0);
                    toRoot = Component.setPosition(toRoot, rect.topLeft());
                    position = new Vec2D(rect.bottomLeft().add(rect.bottomRight())).multiply(0.5).floor();
                }
                toRoot = Component.setRect(toRoot, rect);
                lastOrigin = origin;
                // Children are placed against this component's final rect, so nested offsets are
                // relative to the container rather than to the screen.
                if (toRoot.has("children")) {
                    toRoot = toRoot.put("children", JSON.array(placeRelative(
                            Component.rect(toRoot), toRoot.getList("children"))));
                }
                result.add(toRoot);
            }
            return result;
        }

        /**
         * Recursively expands macros; instance takes precedence over foreach, and foreach over
         * container. Other objects are returned unchanged, so their fields are not searched for
         * macros.
         */
        protected JSON expandMacros(JSON json) {
            if (json.isArray()) {
                return JSON.array(CollectionUtil.mapped(json.asList(), new UnaryFunction<JSON,JSON>() {
                    @Override
                    public JSON run(JSON element) {
                        return expandMacros(element);
                    }
                }));
            }
            if (json.has("instance")) {
                return expandInstance(json);
            } else if (json.has("foreach")) {
                return expandForeach(json);
            } else if ("container".equals(json.optString("type"))) {
                return expandContainer(json);
            }

            return json;
        }

        /**
         * Substitutes the instance's "parameters" into the named template, then applies
         * "overrides" on top. The result is expanded again, so templates may themselves contain
         * instances or loops.
         */
        protected JSON expandInstance(JSON inst) {
            JSON tmpl = templates.get(inst.getString("instance"));
            JSON nparams = sub(tmpl, inst.get("parameters"));
            if (inst.has("overrides")) {
                nparams = nparams.overwrite(inst.get("overrides"));
            }
            return expandMacros(nparams);
        }

        /**
         * A string is iterated one character at a time, while an array is iterated by element.
         * Each pass binds "var" and substitutes it into "body", and the resulting array is
         * flattened later by placeRelative.
         */
        protected JSON expandForeach(JSON foreach) {
            JSON result = JSON.array();
            JSON on = foreach.get("foreach");
            if (on.isString()) {
                for (char c : on.asString().toCharArray()) {
                    JSON overrides = JSON.object(foreach.getString("var"), Character.toString(c));
                    result = result.add(expandMacros(sub(foreach.get("body"), overrides)));
                }
            } else {
                assert on.isArray();
                for (JSON item : on.iterateArray()) {
                    JSON overrides = JSON.object(foreach.getString("var"), item);
                    result = result.add(expandMacros(sub(foreach.get("body"), overrides)));
                }
            }
            return result;
        }

        /**
         * Only the children are expanded; the container's own fields are kept as they are.
         */
        protected JSON expandContainer(JSON container) {
            JSON result = JSON.array();
            for (JSON child : container.getList("children")) {
                result = result.add(expandMacros(child));
            }
            return container.put("children", result);
        }
    }

    /**
     * Loads the named config through the JSONLoader. If it has "inherit", the named base config is
     * overwritten with its own keys, and the base's own "inherit" is not followed.
     */
    public FancyMenuLayer(GameEngine engine, String name) {
        super(engine);
        JSONLoader jsonLoader = Assets.getInstance().getLoader(JSONLoader.class);
        config = jsonLoader.get(name);
        if (config.has("inherit")) {
            config = jsonLoader.get(config.getString("inherit")).overwrite(config);
        }

        scrollPos = new Vec2I(0, 0);

        keysDown = new EnumMap<>(Key.class);
        transitionConfig = config.opt("transition");
    }

    @Override
    public void onAdded() {
        super.onAdded();

        // Without a "transition" entry the layer starts fully shown, and input is never blocked by
        // a transition.
        if (transitionConfig != null) {
            transitionIn = true;
            transitionProgress = 0.0;
            transitionStart = new Date().getTime();
        }
    }

    /**
     * Progress is elapsed seconds divided by "duration"; for example, a 0.5 duration after 250 ms
     * gives 0.5. Reaching 1.0 resets the state and fires any pending afterTransition.
     */
    protected void updateTransition() {
        if (transitionIn == null)
            return;
        double dur = new Date().getTime() - transitionStart;
        dur /= 1000.0;
        transitionProgress = dur / transitionConfig.getDouble("duration");
        if (transitionProgress >= 1.0) {
            transitionIn = null;
            transitionProgress = 0.0;
            transitionStart = 0;
            // The callback is cleared after running, so a completed out transition pops the layer
            // only once.
            if (afterTransition != null) {
                afterTransition.run();
                afterTransition = null;
            }
        }
    }

    public boolean isTransitioning() {
        return transitionIn != null;
    }

    /**
     * True only during the in transition; during the out transition transitionIn is false, so this
     * returns false while isTransitioning() stays true.
     */
    public boolean isTransitioningIn() {
        return transitionIn != null && transitionIn.booleanValue();
    }

    public double getTransitionProgress() {
        return transitionProgress;
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Pairs with the listener registration done lazily in tick().
        engine.getControls().removeTypingListener(this);
    }

    public JSON config() {
        return config;
    }

    /**
     * Minimum milliseconds between auto-repeats of a held direction key; defaults to 100.
     */
    protected long keyRepeatPeriod() {
        return config().getLong("keyRepeatPeriod", 100);
    }

    protected long keyRepeatDelay() {
        return config().getLong("keyRepeatDelay", 500);
    }

    /**
     * Builds the layout lazily on first access. Callers such as tick(), selection() and
     * components() all go through here, so the layout exists before any input is handled.
     */
    private Layout layout() {
        if (layout == null) {
            layout = new Layout(config.get("constants"), config.get("templates"));
            layout.layout(config.get("root"), rootParameters());
            // "selected" places the cursor only when the menu is first built; if several
            // selectables carry it, the last one in sorted order wins. refresh() leaves the cursor
            // at the same list position.
            for (int i = 0; i < layout.selectables().size() && !laidOut; i++) {
                if (layout.selectables().get(i).getBoolean("selected", false)) {
                    selection = i;
                }
            }
            laidOut = true;
        }
        return layout;
    }

    /**
     * Forces the layout and window region to be rebuilt from config, for example after the values
     * returned by rootParameters() or checkPredicate() have changed.
     */
    public void refresh() {
        layout = null;
        windowRegion = null;
        layout();
        windowRegion();
    }

    public Rect2I windowRegion() {
        if (windowRegion == null) {
            // Cached after the first read; refresh() clears the cache.
            windowRegion = config.get(JSONUtil.cRect2I, "windowRegion");
        }
        return windowRegion;
    }

    public Vec2I scrollPos() {
        return scrollPos;
    }

    public boolean shouldDraw() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();

        // Called first so that the selection and key handling below never see an unbuilt layout.
        layout();

        updateTransition();

        // Polls held direction keys every tick. If the selected component accepts a matching
        // direction action, the action fires on every tick while the key stays down.
        JSON selected = selection();
        if (selected != null) {
            IGameControls controls = engine.getControls();
            List<String> actionTypes = Component.actionTypes(selected);
            if (controls.isControlDown(Key.LEFT) ||
                    controls.isControlDown(Key.MENU_LEFT)) {
                if (actionTypes.contains("left")) {
                    chooseSelection("left");
                    // Removing the key from keysDown stops repeatKey from also moving the cursor
                    // while the key is being used as an action.
                    keysDown.remove(Key.LEFT);
                    keysDown.remove(Key.MENU_LEFT);
                }
            }
            if (controls.isControlDown(Key.RIGHT) ||
                    controls.isControlDown(Key.MENU_RIGHT)) {
                if (actionTypes.contains("right")) {
                    chooseSelection("right");
                    keysDown.remove(Key.RIGHT);
                    keysDown.remove(Key.MENU_RIGHT);
                }
            }
            if (controls.isControlDown(Key.UP) ||
                    controls.isControlDown(Key.MENU_UP)) {
                if (actionTypes.contains("up")) {
                    chooseSelection("up");
                    keysDown.remove(Key.UP);
                    keysDown.remove(Key.MENU_UP);
                }
            }
            if (controls.isControlDown(Key.DOWN) ||
                    controls.isControlDown(Key.MENU_DOWN)) {
                if (actionTypes.contains("down")) {
                    chooseSelection("down");
                    keysDown.remove(Key.DOWN);
                    keysDown.remove(Key.MENU_DOWN);
                }
            }
        }
        // Each physical and menu direction key repeats on its own schedule.
        repeatKey(Key.UP, Direction.N);
        repeatKey(Key.RIGHT, Direction.E);
        repeatKey(Key.DOWN, Direction.S);
        repeatKey(Key.LEFT, Direction.W);
        repeatKey(Key.MENU_UP, Direction.N);
        repeatKey(Key.MENU_RIGHT, Direction.E);
        repeatKey(Key.MENU_DOWN, Direction.S);
        repeatKey(Key.MENU_LEFT, Direction.W);

        updateScroll();

        // Registers for typed characters once, on the first tick after the layer is added;
        // onRemoved unregisters it.
        if (!typeListening) {
            engine.getControls().addTypingListener(this);
            typeListening = true;
        }
    }

    /**
     * A held key fires moveSelection only when more than one period has passed since its stored
     * time. That time starts in the future (press time plus keyRepeatDelay), which produces an
     * initial delay.
     */
    private void repeatKey(Key key, Direction dir) {
        if (!keysDown.containsKey(key))
            return;
        long when = now();
        long period = keyRepeatPeriod();
        if (keysDown.containsKey(key)) {
            // With the defaults, a key pressed at t=0 stores 500, so the first repeat comes after
            // about 600 ms and later ones roughly every 100 ms.
            if (when - keysDown.get(key) > period) {
                moveSelection(dir);
                keysDown.put(key, when);
            }
        }
    }


    /**
     * Hook for subclasses to supply values substituted into the root layout; the base class gives
     * an empty object.
     */
    protected JSON rootParameters() {
        return JSON.object();
    }

    public List<JSON> components() {
        return layout().components();
    }

    /**
     * Returns null when the index is out of range, including when there are no selectables, and
     * callers treat null as "nothing selected".
     */
    public JSON selection() {
        List<JSON> sels = layout().selectables();
        if (selection < sels.size() && selection >= 0)
            return sels.get(selection);
        else return null;
    }

    public int getSelectionIndex() {
        return selection;
    }

    /**
     * The value is not checked; an out-of-range index simply makes selection() return null.
     */
    public void setSelectionIndex(int value) {
        selection = value;
    }

    /**
     * The base layer knows no actions, so any action reaching here throws; subclasses must
     * override this to make menu items do anything.
     */
    protected void handleAction(String type, JSON action) {
        throw new JSONException("Unhandled action: " + action.repr());
    }

    /**
     * With the base implementation, every component carrying a "predicate" is filtered out of the
     * layout.
     */
    protected boolean checkPredicate(String pred) {
        return false;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory layerViewFactory, ILayerView<?> current) {
        return layerViewFactory.makeFancyMenuLayerView(current, this);
    }

    /**
     * The point used for directional navigation: the floored rect center when the config says
     * "center", otherwise the placed top-left position.
     */
    private Vec2I selectionPosition(JSON component) {
        if (config().getString("selectionPosition", "topleft").equals("center"))
            return Component.rect(component).center().floor();
        return Component.position(component);
    }

    /**
     * Picks the next selectable in direction dir in up to three passes, each used only if the one
     * before found nothing. It chooses the nearest candidate straight along dir, then the nearest
     * mostly along dir's axis with wrap-around, then the nearest on dir's row or column with
     * wrap-around.
     */
    protected void moveSelection(Direction dir) {
        JSON selected = selection();
        // With no valid selection, any direction press selects the first selectable in priority
        // order.
        if (selected == null) {
            selection = 0;
            scrollSelectionIntoView();
            return;
        }

        Vec2I fromPos = selectionPosition(selected);
        double bestDist = Double.MAX_VALUE;
        int bestIndex = -1;

        // The layout field is non-null here because selection() above went through layout().
        List<JSON> selectables = layout.selectables();

        // Find closest selectable that sits on ray from current selection in direction "dir"
        for (int i = 0; i < selectables.size(); i++) {
            JSON toSel = selectables.get(i);
            if (toSel != selected) {
                Vec2I toPos = selectionPosition(toSel);
                Vec2I delta = toPos.subtract(fromPos);
                // The first test requires the candidate to be ahead or level; the second requires
                // it to have zero offset perpendicular to dir. For E (1,0), the second test
                // reduces to delta.y == 0, meaning the same row.
                if (delta.x * dir.x + delta.y * dir.y >= 0 &&
                        delta.x * (1-Math.abs(dir.x)) + delta.y * (1-Math.abs(dir.y)) == 0) {
                    double dist = delta.magnitude();
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
        }
        if (bestIndex != -1) {
            selection = bestIndex;
            scrollSelectionIntoView();
            return;
        }

        // Find closest selectable lying mostly along the axis of "dir", with wrapping
        for (int i = 0; i < selectables.size(); i++) {
            JSON toSel = selectables.get(i);
            if (toSel != selected) {
                Vec2I toPos = selectionPosition(toSel);
                Vec2I delta = toPos.subtract(fromPos);
                int deltaX = delta.x, deltaY = delta.y;
                if (delta.x * dir.x + delta.y * dir.y < 0) {
                    // toSel is behind the current selection: shift it one full layout
                    // width/height in direction 'dir' so it is reached by wrapping around.
                    delta = toPos.add(dir.x*layout().boundBox.w, dir.y*layout().boundBox.h)
                            .subtract(fromPos);
                    deltaX = delta.x;
                    deltaY = delta.y;
                }
                // For example, moving E from (100,50) to a candidate at (20,60) gives delta
                // (-80,10). With a bound box 200 wide it becomes (120,10), which is mostly
                // horizontal, so it is accepted at distance about 120.4.
                boolean ortho = Math.abs(deltaX) > Math.abs(deltaY);
                boolean dirOrtho = Math.abs(dir.x) > Math.abs(dir.y);
                if (ortho == dirOrtho) {
                    double dist = delta.magnitude();
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
        }
        if (bestIndex != -1) {
            selection = bestIndex;
            scrollSelectionIntoView();
            return;
        }

        // Find closest selectable on the line of "dir", with wrapping
        for (int i = 0; i < selectables.size(); i++) {
            JSON toSel = selectables.get(i);
            if (toSel != selected) {
                Vec2I toPos = selectionPosition(toSel);
                Vec2I delta = toPos.subtract(fromPos);
                if (delta.x * dir.x + delta.y * dir.y < 0) {
                    delta = toPos.add(dir.x*layout().boundBox.w, dir.y*layout().boundBox.h)
                            .subtract(fromPos);
                }
                // Catches same-row or same-column candidates that the second pass rejects, such as
                // one whose wrapped offset along dir is zero.
                if (delta.x * (1-Math.abs(dir.x)) + delta.y * (1-Math.abs(dir.y)) == 0) {
                    double dist = delta.magnitude();
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
        }
        if (bestIndex != -1) {
            selection = bestIndex;
            scrollSelectionIntoView();
            return;
        }

    }

    /**
     * Empty hook called after every selection change; updateScroll already follows the selection
     * on each tick.
     */
    protected void scrollSelectionIntoView() {
    }

    /**
     * The window region shrunk by "windowPadding" on every side; the selection is kept inside this
     * inner rect.
     */
    protected Rect2I getWindowRect() {
        int borderWidth = config.getInt("windowPadding");
        return Rect2I.fromExtremes(
                windowRegion().topLeft().add(borderWidth, borderWidth),
                windowRegion().bottomRight().add(-borderWidth, -borderWidth));
    }

    /**
     * Moves scrollPos.y towards the selected rect by at most SCROLL_RATE pixels per tick, or four
     * times that when the gap exceeds 64. Math.min stops it from overshooting the edge.
     */
    protected void updateScroll() {
        if (selection() == null)
            return;
        Rect2I selectedRect = Component.rect(selection());
        Rect2I window = getWindowRect();
        if (selectedRect.bottom() > window.bottom() + scrollPos.y) {
            int scrollRate = SCROLL_RATE;
            // For example, a selected bottom at 300, a window bottom at 180 and a scroll of 0 give
            // a gap of 120, so the scroll steps by 16 this tick.
            if (selectedRect.bottom() - window.bottom() - scrollPos.y > 64)
                scrollRate *= 4;
            scrollPos = scrollPos.add(0, Math.min(scrollRate, selectedRect.bottom() - window.bottom() - scrollPos.y));
        }
        if (selectedRect.top() < window.top() + scrollPos.y) {
            int scrollRate = SCROLL_RATE;
            if (selectedRect.top() - window.top() - scrollPos.y < -64)
                scrollRate *= 4;
            scrollPos = scrollPos.add(0, -Math.min(scrollRate, window.top() + scrollPos.y - selectedRect.top()));
        }
    }

    /**
     * Silently ignores a missing selection or a selectable that has no "action" entry.
     */
    protected void chooseSelection(String actionType) {
        JSON selected = selection();
        if (selected == null)
            return;
        if (!selected.has("action"))
            return;
        handleAction(actionType, selected.get("action"));
    }

    /**
     * Pixels scrolled per tick when the selection is near the window edge.
     */
    private static final int SCROLL_RATE = 4;

    /**
     * True while the selected component lists "typing" among its action types; this routes
     * characters to it and blocks cancel from closing the layer.
     */
    protected boolean currentlyTyping() {
        JSON selected = selection();
        if (selected != null) {
            return Component.actionTypes(selected).contains("typing");
        }
        return false;
    }

    private long now() {
        return new Date().getTime();
    }

    /**
     * Hook that lets subclasses change which keys count as confirm.
     */
    protected boolean isConfirm(Key key) {
        return key.isConfirm();
    }

    @Override
    public boolean onKeyDown(Key key) {
        // The repeat time is set in the future by keyRepeatDelay. It is recorded even during
        // transitions, so a key held through a transition can start repeating once the transition
        // ends.
        keysDown.put(key, now() + keyRepeatDelay());
        // Every key is swallowed during both in and out transitions.
        if (transitionIn != null)
            return true;
        JSON selected = selection();
        if (selected != null) {
            List<String> actionTypes = Component.actionTypes(selected);
            if (isConfirm(key) && actionTypes.contains("confirm")) {
                chooseSelection("confirm");
                return true;
            } else if (key.isLeft() && actionTypes.contains("left")) {
                return true;
            } else if (key.isRight() && actionTypes.contains("right")) {
                return true;
            } else if (key.isUp() && actionTypes.contains("up")) {
                return true;
            } else if (key.isDown() && actionTypes.contains("down")) {
                return true;
            }
        }
        if (key.isLeft()) {
            moveSelection(Direction.W);
            return true;
        } else if (key.isUp()) {
            moveSelection(Direction.N);
            return true;
        } else if (key.isRight()) {
            moveSelection(Direction.E);
            return true;
        } else if (key.isDown()) {
            moveSelection(Direction.S);
            return true;
        }
        // Cancel closes the layer only when nothing is being typed and isCancelable() allows it;
        // otherwise the key goes to the superclass.
        if (!currentlyTyping() && isCancelable() && key.isCancel()) {
            close();
            return true;
        }
        return super.onKeyDown(key);
    }

    @Override
    public void close() {
        // Closing always goes through transitionOut, so a configured out transition plays before
        // the layer is popped.
        transitionOut(null);
    }

    @Override
    public boolean onKeyUp(Key key) {
        // Direction releases can fire the "-release" actions, for example to end an effect started
        // by a held direction.
        keysDown.remove(key);
        if (transitionIn != null)
            return true;
        JSON selected = selection();
        if (selected != null) {
            List<String> actionTypes = Component.actionTypes(selected);
            if (key.isLeft() && actionTypes.contains("left-release")) {
                chooseSelection("left-release");
                return true;
            } else if (key.isRight() && actionTypes.contains("right-release")) {
                chooseSelection("right-release");
                return true;
            } else if (key.isUp() && actionTypes.contains("up-release")) {
                chooseSelection("up-release");
                return true;
            } else if (key.isDown() && actionTypes.contains("down-release")) {
                chooseSelection("down-release");
                return true;
            }
        }
        return super.onKeyUp(key);
    }

    @Override
    public String getMusic() {
        // Returns the optional "music" entry from the config.
        return config().optString("music");
    }

    @Override
    public void onType(char typed, int keyCode) {
        // Typed input is dropped while the engine is unfocused, during transitions, while
        // getTimeElapsed() is below 0.2, or when the selection does not accept typing.
        if (!engine.hasFocus()) {
            return;
        }
        if (transitionIn != null)
            return;
        if (getTimeElapsed() < 0.2)
            return;
        if (!currentlyTyping())
            return;
        JSON selected = selection();
        // A zero char means the key produced no printable character, so the raw key code is sent
        // instead, paired with the component's action.
        if (typed != (char)0) {
            handleAction("typing", JSON.array(selected.get("action"), Character.toString(typed)));
        } else {
            handleAction("typing", JSON.array(selected.get("action"), Integer.valueOf(keyCode)));
        }
    }

    /**
     * With a transition configured, this starts the out transition and defers popping the layer
     * and calling onDone until updateTransition completes it. Without one, it does both
     * immediately.
     */
    public void transitionOut(final Runnable onDone) {
        if (transitionConfig != null) {
            transitionIn = false;
            transitionProgress = 0.0;
            transitionStart = new Date().getTime();
            afterTransition = new Runnable() {
                @Override
                public void run() {
                    // The layer is popped before onDone runs, so onDone sees the engine without
                    // this layer.
                    engine.popLayer(FancyMenuLayer.this);
                    if (onDone != null)
                        onDone.run();
                }
            };
        } else {
            engine.popLayer(this);
            if (onDone != null)
                onDone.run();
        }
    }
}
