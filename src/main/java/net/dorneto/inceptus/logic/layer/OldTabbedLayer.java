/*
 * A self-drawn menu layer shows a column of tab titles (a TabsPage) next to the page of the
 * highlighted tab. Every widget draws into the layer's shared graphics, clipped to its own rect
 * and shifted by its scroll offset. Keys go from the layer to activePage, then to that page's
 * selected child, and arrow keys a page does not consume move its selection by geometry. Selecting
 * a TabWidget only sets selectedPage, which the layer ticks and draws; activating it gives that
 * page key focus, and cancel on the page hands focus back to the tabs. setTabs must run before
 * tabs appear, and draw paints nothing until the first tick.
 */
package net.dorneto.inceptus.logic.layer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pindxed;

public class OldTabbedLayer extends SelfDrawnLayer {
    
    /**
     * Used by updateTabs so that tabs reporting isEmpty get no TabWidget.
     */
    private static Predicate<Tab> notEmpty = new Predicate<Tab>() {
        public boolean query(Tab t) {return !t.isEmpty();}
    };
    
    /**
     * Key handlers return true when they consume the key, which stops the caller from passing it
     * on.
     */
    public static interface IWidget {
        Rect2I rect();
        void tick();
        void draw();
        boolean onKeyDown(Key key, int acceleration);
        boolean onKeyUp(Key key, int acceleration);
        boolean isSelected();
        void setSelected(boolean isSelected);
        boolean isSelectable();
        void setSelectable(boolean isSelectable);
    }
    
    /**
     * Holds a rect in its parent's coordinates, two palette colour indices, selection flags and a
     * scroll offset that is applied only while drawing.
     */
    public class Widget implements IWidget {
        
        protected Rect2I rect;
        
        protected int backgroundColor;
        protected int foregroundColor;
        
        private boolean selected;
        private boolean selectable;
        
        protected Vec2I scroll;
        private boolean translated;
        
        public Widget(Rect2I rect) {
            this.rect = rect;
            // foregroundColor is not set here, so it stays 0 until setForegroundColor is called.
            backgroundColor = 0x555;
            selected = false;
            scroll = new Vec2I(0, 0);
        }
        
        public Rect2I rect() {
            return rect;
        }
        
        protected void setBackgroundColor(int c) {
            backgroundColor = c;
        }
        
        protected void setForegroundColor(int c) {
            foregroundColor = c;
        }
        
        protected IPindxed textColor(int back) {
            return Pindxed.opposingTextColor(back);
        }
        
        protected IPindxed backgroundTextColor() {
            return textColor(backgroundColor);
        }
        
        protected IPindxed foregroundTextColor() {
            return textColor(foregroundColor);
        }
        
        /**
         * A selected widget fills with the foreground colour and others with the background
         * colour; textColor() mirrors this so the text always contrasts with the fill.
         */
        protected int fillColor() {
            if (isSelected())
                return foregroundColor;
            return backgroundColor;
        }
        
        protected IPindxed textColor() {
            if (isSelected())
                return foregroundTextColor();
            return backgroundTextColor();
        }
        
        public void tick() {
            // noop
        }
        
        public int width() {
            return rect.w;
        }
        
        public int height() {
            return rect.h;
        }
        
        /**
         * The clip and transform are saved, the drawing is clipped to rect, and the origin is
         * shifted so that content point (scroll.x, scroll.y) lands on the rect's top-left corner.
         * For example, rect.x=10 with scroll.x=5 translates by 5. The finally block restores both
         * even if drawImpl throws, so sibling widgets never draw in this widget's space.
         */
        public void draw() {
            Shape clip = graphics.getClip();
            graphics.clipRect(rect.x, rect.y, rect.w, rect.h);
            AffineTransform origXform = graphics.getTransform();
            graphics.translate(rect.x - scroll.x, rect.y - scroll.y);
            translated = true;
            
            try {
                drawImpl();
            } finally {
                graphics.setTransform(origXform);
                graphics.setClip(clip);
                translated = false;
            }
        }
        
        protected void drawImpl() {
            // no base implementation
        }
        
        /**
         * Inside draw(), the origin is shifted by -scroll, so the fill starts at the scroll offset
         * to cover the visible rect. Outside draw(), it uses the rect's own position.
         */
        protected void drawBackground() {
            graphics.setColor(palette.getColor(backgroundColor));
            graphics.fillRect(translated  ? scroll.x : rect.x,
                              translated  ? scroll.y : rect.y,
                              rect.w, rect.h);
        }
        
        /**
         * The parameter hides the field, and its coordinates are in whatever space is current when
         * it is called.
         */
        protected void drawForeground(Rect2I rect) {
            graphics.setColor(palette.getColor(foregroundColor));
            graphics.fillRect(rect.x, rect.y, rect.w, rect.h);
        }
        
        public boolean onKeyUp(Key key, int acceleration) {
            return false;
        }

        /**
         * Only CONFIRM1 triggers activate, and the sound plays only if activate reports success.
         * The base activate returns false, so a plain Widget never consumes keys.
         */
        public boolean onKeyDown(Key key, int acceleration) {
            if (key == Key.CONFIRM1 && activate(acceleration)) {
                sfxConfirm();
                return true;
            }
            return false;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean isSelectable) {
            selectable = isSelectable;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean isSelected) {
            selected = isSelected;
        }
        
        public boolean activate(int acceleration) {
            return false;
        }
        
    }
    
    /**
     * A selectable button that draws word-wrapped text; subclasses decide what activate does.
     */
    public abstract class TextButton extends Widget {
        
        protected String text;
        protected Vec2I textOffset;
        
        protected boolean alignRight;

        public TextButton(Rect2I rect, String text) {
            super(rect);
            this.text = text;
            textOffset = new Vec2I(0,0);
            setSelectable(true);
        }
        
        /**
         * drawImpl runs in translated space, so a foreground rect at 0,0 covers the whole button.
         */
        protected void drawImpl() {
            if (isSelected())
                drawForeground(new Rect2I(0, 0, rect.w, rect.h));
            
            // The wrap width in characters is the width left after textOffset and a 4px margin.
            // For example, w=100, offset 0 and a char width of 8 give 12 characters.
            int chars = (rect.w - textOffset.x - 4) / font.getCharW();
            List<String> wrapped = GameDialog.wrapWords(text, chars);
            
            // wd is the length of the longest wrapped line, which sets the x position of
            // right-aligned text.
            int wd = 0;
            for (String s: wrapped) wd = Math.max(wd, s.length());
            
            String str = StringUtil.join("\n", wrapped);
            
            // The whole block starts at one x, computed from the longest line's length, so shorter
            // lines start at the same x rather than being aligned one by one.
            if (alignRight) {
                int x = rect.w - 4 - (wd*16 / 2);
                palette.drawString(graphics, font, str, x + textOffset.x,
                                   3 + textOffset.y, textColor());
            } else {
                palette.drawString(graphics, font, str, 4 + textOffset.x,
                                   3 + textOffset.y, textColor());
            }
        }

        public abstract boolean activate(int acceleration);
        
    }
    
    /**
     * A container that lays out child widgets in its own content coordinates, keeps at most one
     * selected child, and scrolls so that child stays visible.
     */
    public abstract class Page extends Widget {
        
        protected List<IWidget> widgets;
        
        private IWidget selectedWidget;
        
        /**
         * The union of all child rects; moveSelection uses its size to wrap around.
         */
        private Rect2I boundBox;
        
        /**
         * The margin left between the selected widget and the page edge after scrolling.
         */
        protected Vec2I scrollPad;
        
        protected int scrollIndicatorX;
        
        protected Picture background;

        public Page(Rect2I rect) {
            super(rect);
            widgets = new ArrayList<IWidget>();
            boundBox = new Rect2I(0, 0, 0, 0);
            scrollPad = new Vec2I(8, 8);
            scrollIndicatorX = rect.w / 2 - 4;
        }
        
        protected void setBackground(Picture background) {
            this.background = background;
        }
        
        /**
         * Colour changes reach only children that are Widgets, and only those present now; other
         * IWidget implementations keep their own colours.
         */
        protected void setBackgroundColor(int c) {
            super.setBackgroundColor(c);
            for (IWidget w: widgets)
                if (w instanceof Widget)
                    ((Widget) w).setBackgroundColor(c);
        }
        
        protected void setForegroundColor(int c) {
            super.setForegroundColor(c);
            for (IWidget w: widgets)
                if (w instanceof Widget)
                    ((Widget) w).setForegroundColor(c);
        }
        
        /**
         * The list is rebuilt from scratch through addWidget, which also recomputes boundBox. The
         * loop reads the object that was passed in, so passing the current list works, because the
         * field already points to a new list.
         */
        protected void setWidgets(List<IWidget> widgets) {
            this.widgets = new ArrayList<IWidget>();
            for (IWidget w: widgets)
                addWidget(w);
        }
        
        /**
         * The first child's rect becomes boundBox directly, so the initial empty rect at the
         * origin is never unioned in. Each add re-checks the selection, so the first selectable
         * child gets selected.
         */
        protected void addWidget(IWidget w) {
            if (widgets.size() == 0)
                boundBox = w.rect();
            else
                boundBox = boundBox.union(w.rect());
            widgets.add(w);
            normalizeSelectedWidget();
        }
        
        /**
         * The selection is saved because setWidgets normalizes it back to the first selectable
         * child; it is restored afterwards if it is still present and selectable. Removing a
         * widget that is not on the page does nothing.
         */
        protected void removeWidget(IWidget w) {
            if (!widgets.contains(w))
                return;
            IWidget sel = selectedWidget;
            widgets.remove(w);
            setWidgets(widgets);
            if (widgets.contains(sel) && sel.isSelectable())
                setSelection(sel);
        }
        
        /**
         * The selection is cleared if the widget is gone or no longer selectable, and then the
         * first selectable child in list order is chosen. It stays null when no child is
         * selectable.
         */
        protected void normalizeSelectedWidget() {
            if (!widgets.contains(selectedWidget) || 
                (selectedWidget != null && !selectedWidget.isSelectable()))
                setSelection(null);
            
            if (selectedWidget == null && widgets.size() > 0) {
                for (IWidget w: widgets)
                    if (w.isSelectable()) {
                        setSelection(w);
                        break;
                    }
            }
        }
        
        public IWidget selectedWidget() {
            return selectedWidget;
        }
        
        /**
         * The new child copies the page's own selected state, so children look highlighted only
         * while their page is selected. Each change of selection also scrolls it into view.
         */
        protected void setSelection(IWidget w) {
            if (selectedWidget != null)
                selectedWidget.setSelected(false);
            selectedWidget = w;
            if (selectedWidget != null)
                selectedWidget.setSelected(isSelected());
            
            scrollSelectionIntoView();
        }
        
        public void tick() {
            for (IWidget w: widgets)
                w.tick();
        }
        
        /**
         * Without a picture this falls back to a flat fill. With a picture, it builds a four-entry
         * Pindxed ramp from the foreground and background colours, and a selected page uses a ramp
         * one darkening step lower than an unselected one.
         */
        protected void drawBackground() {
            if (background == null) {
                super.drawBackground();
                return;
            }
            
            Pindxed p;
            if (isSelected()) {
                p = new Pindxed(Pindxed.darken(Pindxed.darken(foregroundColor)),
                                Pindxed.darken(foregroundColor),
                                foregroundColor,
                                backgroundColor);
            } else {
                p = new Pindxed(Pindxed.darken(foregroundColor),
                                foregroundColor,
                                Pindxed.lighten(foregroundColor),
                                backgroundColor);
            }
            // The picture is drawn at the scroll offset, so it stays fixed on screen while the
            // children scroll.
            palette.drawPicture(graphics, background, scroll.x, scroll.y, p);
        }
        
        /**
         * A child lying partly above or below the visible window turns on the matching scroll
         * indicator.
         */
        protected void drawImpl() {
            drawBackground();
            
            boolean scrollU = false;
            boolean scrollD = false;
            for (IWidget w: widgets) {
                w.draw();
                if (w.rect().y < scroll.y)
                    scrollU = true;
                if (w.rect().bottom() > scroll.y + rect.h)
                    scrollD = true;
            }
            
            // Testing one bit of the tick counter makes the indicators blink: they are shown for 8
            // ticks, then hidden for 8.
            if ((viewDrawer.getTickNum() & 8) == 0) {
                if (scrollU) {
                    palette.drawString(graphics, font, "^",
                                       scrollIndicatorX + scroll.x, scroll.y,
                                       backgroundTextColor());
                }
                if (scrollD) {
                    // Adding the scroll offset undoes the translation, so the arrows sit at fixed
                    // screen places: "^" at the top and "_" 12px above the bottom edge.
                    palette.drawString(graphics, font, "_",
                                       scrollIndicatorX + scroll.x, 
                                       rect.h - 12 + scroll.y,
                                       backgroundTextColor());
                }
            }
        }
        
        public boolean onKeyUp(Key key, int acceleration) {
            if (selectedWidget != null)
                if (selectedWidget.onKeyUp(key, acceleration))
                    return true;
            return false;
        }
        
        /**
         * Handling order: the selected child first, then cancel returns focus to the tabs page,
         * then arrows move the selection, and last the inherited confirm handling. Arrow keys are
         * always consumed, even when the selection cannot move.
         */
        public boolean onKeyDown(Key key, int acceleration) {
            if (selectedWidget != null)
                if (selectedWidget.onKeyDown(key, acceleration))
                    return true;
            
            if (key == Key.CANCEL1) {
                sfxConfirm();
                setActivePage(tabsPage);
                return true;
            }
            
            if (key.isLeft()) {
                moveSelection(Direction.W);
                return true;
            }
            if (key.isUp()) {
                moveSelection(Direction.N);
                return true;
            }
            if (key.isRight()) {
                moveSelection(Direction.E);
                return true;
            }
            if (key.isDown()) {
                moveSelection(Direction.S);
                return true;
            }
            
            return super.onKeyDown(key, acceleration);
        }
        
        /**
         * The selection is normalized first, so a page that becomes selected has a selected child
         * to pass the state to.
         */
        public void setSelected(boolean isSelected) {
            super.setSelected(isSelected);
            normalizeSelectedWidget();
            if (selectedWidget != null)
                selectedWidget.setSelected(isSelected);
        }
        
        /**
         * Each axis is adjusted only when the selected rect overflows it, with the padding added
         * on the side scrolled toward. For example, with h=100, scroll.y=0, a widget bottom of 130
         * and a pad of 8, scroll.y becomes 130-100+8=38.
         */
        protected void scrollSelectionIntoView() {
            if (selectedWidget == null) return;
            
            if (scroll.x > selectedWidget.rect().x) {
                scroll = new Vec2I(selectedWidget.rect().x - scrollPad.x,
                                   scroll.y);
            }
            if (scroll.x + rect().w < selectedWidget.rect().right()) {
                scroll = new Vec2I(selectedWidget.rect().right() - 
                                   rect().w + scrollPad.x,
                                   scroll.y);
            }
            if (scroll.y > selectedWidget.rect().y) {
                scroll = new Vec2I(scroll.x,
                                   selectedWidget.rect().y - scrollPad.y);
            }
            if (scroll.y + rect().h < selectedWidget.rect().bottom()) {
                scroll = new Vec2I(scroll.x,
                                   selectedWidget.rect().bottom() -
                                   rect().h + scrollPad.y);
            }
        }
        
        /**
         * Three passes run in turn, and each runs only if the one before found nothing: straight
         * ahead, then within the diagonal cone, then straight ahead wrapped around. If all three
         * fail, the selection stays where it is.
         */
        protected void moveSelection(Direction d) {
            normalizeSelectedWidget();
            if (selectedWidget == null) return;
            
            Vec2D center = selectedWidget.rect().midPoint();
            
            // First find the closest widget straight in that direction
            double minDist = Double.MAX_VALUE;
            IWidget minWidget = null;
            for (IWidget c: widgets) {
                if (c == selectedWidget || !c.isSelectable()) continue;
                Vec2D dxy = c.rect().midPoint().subtract(center);
                // check orientation of vec2d along d
                if (dxy.x*d.x + dxy.y*d.y < 0) continue;
                // check collinearity with d
                if (dxy.x*(1-Math.abs(d.x)) +
                    dxy.y*(1-Math.abs(d.y)) != 0) continue;
                double dist = dxy.magnitude();
                if (dist < minDist) {
                    minWidget = c;
                    minDist = dist;
                }
            }
            
            if (minWidget != null) {
                setSelection(minWidget);
                return;
            }
            
            // OK, nothing straight ahead. See if there's anything diagonal.
            for (IWidget c: widgets) {
                if (c == selectedWidget || !c.isSelectable()) continue;
                Vec2D cc = c.rect().midPoint();
                Vec2D dxy = cc.subtract(center);
                double dx = dxy.x, dy = dxy.y;
                // Candidates behind are moved forward by one boundBox span along d, as if the
                // layout repeated, so they compete as wrap-around targets.
                if (dxy.x*d.x + dxy.y*d.y < 0) {
                    dxy = cc.add(d.x*boundBox.w, d.y*boundBox.h).subtract(center);
                    dx = dxy.x; dy = dxy.y;
                }
                // A candidate is kept only if its offset's larger axis matches d's larger axis.
                // For example, moving east, an offset of (30,10) is kept and (10,30) is dropped.
                if ((Math.abs(dx)>Math.abs(dy)) != (Math.abs(d.x)>Math.abs(d.y)))
                    continue;
                double dist = dxy.magnitude();
                if (dist < minDist) {
                    minWidget = c;
                    minDist = dist;
                }
            }
            
            if (minWidget != null) {
                setSelection(minWidget);
                return;
            }
            
            // Bummer, nothing diagonal. Try to wrap around.
            for (IWidget w: widgets) {
                if (w == selectedWidget || !w.isSelectable()) continue;
                Vec2D cc = w.rect().midPoint();
                Vec2D dxy = cc.subtract(center);
                // widgets behind are shifted forward by the bounding box size
                if (dxy.x*d.x + dxy.y*d.y < 0)
                    dxy = cc.add(d.x*boundBox.w, d.y*boundBox.h).subtract(center);
                
                // check collinearity with d
                if (dxy.x*(1-Math.abs(d.x)) +
                    dxy.y*(1-Math.abs(d.y)) != 0) continue;
                // then compute distance
                double dist = dxy.magnitude();
                if (dist < minDist) {
                    minWidget = w;
                    minDist = dist;
                }
            }
            
            if (minWidget != null) {
                setSelection(minWidget);
                return;
            }
        }
        
    }
    
    /**
     * Pairs a title with the widget shown for it; tick and isEmpty are hooks, and the base tab
     * never reports empty.
     */
    public class Tab {
        
        public String title;
        public IWidget page;
        
        public Tab(String title, IWidget page) {
            this.title = title;
            this.page = page;
        }
        
        public void tick() {
            // noop
        }
        
        public boolean isEmpty() {
            return false;
        }
        
    }
    
    /**
     * A right-aligned title button. Selecting it previews its tab's page through selectedPage, and
     * activating it also gives that page key focus.
     */
    public class TabWidget extends TextButton {
        
        protected Tab tab;
        
        public TabWidget(Rect2I rect) {
            super(rect, "");
            alignRight = true;
        }
        
        public void setTab(Tab tab) {
            this.tab = tab;
            text = tab.title;
        }
        
        public void setSelected(boolean isSelected) {
            super.setSelected(isSelected);
            if (tab != null && isSelected)
                selectedPage = tab.page;
        }
        
        public boolean activate(int acceleration) {
            if (tab == null)
                return false;
            selectedPage = tab.page;
            setActivePage(tab.page);
            return true;
        }
        
    }
    
    /**
     * Keeps one TabWidget for each non-empty tab in the layer's tabs list, in list order.
     */
    public class TabsPage extends Page {
        
        protected List<TabWidget> tabWidgets;

        public TabsPage(Rect2I rect) {
            super(rect);
            initTabs();
        }

        /**
         * The selected tab is highlighted again even while the tabs page is being deselected, so
         * the current tab stays marked while its page has focus. This needs a selected child, so
         * at least one selectable tab must exist.
         */
        public void setSelected(boolean isSelected) {
            super.setSelected(isSelected);
            selectedWidget().setSelected(true);
        }
        
        protected void initTabs() {
            updateTabs();
        }
        
        /**
         * The widget list grows or shrinks to the number of non-empty tabs, with new widgets
         * placed at row i+1 (the third at y=48), 16px tall and inset 8px. Titles are then rebound
         * by index, so a tab that becomes empty shifts the later titles up one row. Each non-empty
         * tab is ticked along the way.
         */
        public void updateTabs() {
            if (tabWidgets == null)
                tabWidgets = new ArrayList<TabWidget>();
            
            List<Tab> nonempty = CollectionUtil.filtered(tabs, notEmpty);
            
            for (int i = tabWidgets.size(); i < nonempty.size(); i++) {
                TabWidget tw = 
                    new TabWidget(new Rect2I(8, 16*(i+1), rect.w-16, 16));
                tabWidgets.add(tw);
                addWidget(tw);
            }
            
            while (tabWidgets.size() > nonempty.size()) {
                // Surplus widgets are taken from the end of the list.
                removeWidget(tabWidgets.remove(nonempty.size()));
            }
            
            for (int i = 0; i < nonempty.size(); i++) {
                Tab tab = nonempty.get(i);
                tab.tick();
                tabWidgets.get(i).setTab(tab);
            }
        }
        
        /**
         * The tabs are synced first, so the highlight and the child ticks apply to the current
         * widgets.
         */
        public void tick() {
            updateTabs();
            IWidget sel = selectedWidget();
            if (sel != null)
                ((TabWidget)sel).setSelected(true);
            
            super.tick();
        }
        
        /**
         * Cancel closes the whole layer. Left, as well as confirm, activates the selected tab.
         */
        public boolean onKeyDown(Key key, int acceleration) {
            if (key.isCancel()) {
                close();
                return true;
            }
            
            if (key.isLeft() && selectedWidget() instanceof TabWidget &&
                ((TabWidget)selectedWidget()).activate(acceleration))
                return true;
            
            return super.onKeyDown(key, acceleration);
        }
        
    }
    
    /**
     * The layer's list, which TabsPage reads directly when it syncs its widgets.
     */
    protected List<Tab> tabs;
    
    protected IWidget tabsPage;
    
    /**
     * activePage receives keys, while selectedPage is ticked and drawn beside tabsPage; the two
     * differ while the tabs page has focus.
     */
    protected IWidget activePage;
    protected IWidget selectedPage;
    
    /**
     * Set by the first tick, so draw skips any frame before the widgets have been ticked.
     */
    protected boolean readyToDraw;
    
    public OldTabbedLayer(GameEngine engine) {
        super(engine);
        tabs = new ArrayList<Tab>();
    }
    
    /**
     * Selects and activates the TabWidget whose tab holds page w, and does nothing if none
     * matches. tabsPage must be a TabsPage.
     */
    public void selectTabFor(IWidget w, int accel) {
        TabsPage tabs = (TabsPage) tabsPage;
        for (TabWidget tab: tabs.tabWidgets) {
            if (tab.tab.page == w) {
                tabs.setSelection(tab);
                tab.activate(accel);
                break;
            }
        }
    }
    
    /**
     * A hook for subclasses; the base ignores the tabs argument because TabsPage reads the layer's
     * field instead.
     */
    protected IWidget createTabsPage(List<Tab> tabs, Rect2I area) {
        return new TabsPage(area);
    }
    
    /**
     * The list is assigned before the page is created, because the TabsPage constructor builds its
     * widgets from this.tabs.
     */
    protected void setTabs(List<Tab> tabs, Rect2I area) {
        this.tabs = tabs;
        tabsPage = createTabsPage(tabs, area);
        setActivePage(tabsPage);
    }
    
    /**
     * Selecting a Page cascades to its selected child, and deselecting the old one clears its
     * child's highlight.
     */
    protected void setActivePage(IWidget page) {
        if (activePage != null)
            activePage.setSelected(false);
        activePage = page;
        if (activePage != null)
            activePage.setSelected(true);
    }
    
    public void tick() {
        super.tick();
        
        if (tabsPage != null)
            tabsPage.tick();
        if (selectedPage != null)
            selectedPage.tick();
        
        readyToDraw = true;
    }
    
    /**
     * The tabs page is drawn first, so the selected page lands on top where the two overlap.
     */
    public void draw(LayerView<?> c) {
        super.draw(c);
        if (!readyToDraw) return;
        
        drawBackground();
        if (tabsPage != null)
            tabsPage.draw();
        if (selectedPage != null)
            selectedPage.draw();
    }
    
    protected void drawBackground() {
        // noop
    }
    
    public void close() {
        sfxUnpause();
        engine.popLayer(this);
    }
    
    public boolean onKeyUp(Key key, int acceleration) {
        if (activePage != null)
            if (activePage.onKeyUp(key, acceleration))
                return true;
        
        return super.onKeyUp(key, acceleration);
    }
    
    /**
     * The active page gets the first chance at the key; only what it leaves goes to the base
     * layer.
     */
    public boolean onKeyDown(Key key, int acceleration) {
        if (activePage != null)
            if (activePage.onKeyDown(key, acceleration))
                return true;
        
        return super.onKeyDown(key, acceleration);
    }
        
}
