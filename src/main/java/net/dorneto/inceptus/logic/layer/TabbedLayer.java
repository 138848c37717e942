/*
 * Provides a tabbed menu layer built from nested widgets: the layer holds a tabs page plus one
 * active page, ticks and draws both, and routes key presses to them. Pages keep lists of child
 * widgets with at most one selected, move that selection with the direction keys by a geometric
 * search, and scroll so the selection stays in view. Every widget draws through the enclosing
 * layer's shared graphics, clipped to its rectangle and translated so its children use coordinates
 * relative to its content and scroll offset. A subclass must call setTabs before tab keys arrive,
 * because those keys are handed straight to the tabs page.
 */
package net.dorneto.inceptus.logic.layer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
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

public abstract class TabbedLayer extends SelfDrawnLayer {

    /**
     * Contract shared by pages and their children: a rectangle in the parent's content
     * coordinates, a per-tick update, drawing, key handlers that return true when they consume the
     * key, and the selected and selectable flags that pages use for navigation.
     */
    public interface IWidget {
        Rect2I rect();
        void tick();
        void draw();
        boolean onKeyDown(Key k, int flags);
        boolean onKeyUp(Key k, int flags);
        boolean isSelected();
        void setSelected(boolean selected);
        boolean isSelectable();
        void setSelectable(boolean selectable);
    }
        /**
         * As an inner class it draws with the enclosing layer's graphics, palette and font. The
         * selectable flag starts false, so page navigation skips a plain widget until
         * setSelectable(true) is called.
         */
        public class Widget implements IWidget {
        protected Rect2I rect;
        
        protected int backgroundColor, foregroundColor;
        private boolean selected, selectable;
        /**
         * Offset subtracted from the content position while drawing; a page changes it to scroll
         * its children.
         */
        protected Vec2I scroll;
        private boolean translated;

        public Widget(Rect2I rect_)
        {
            rect = rect_;
            backgroundColor = 0x555;
            selected = false;
            scroll = new Vec2I(0,0);
        }
        
        @Override
        public Rect2I rect() {
            return rect;
        }
        
        protected void setBackgroundColor(int color) {
            backgroundColor = color;
        }
        
        protected void setForegroundColor(int color) {
            foregroundColor = color;
        }

        protected IPindxed textColor(int color) {
            return Pindxed.opposingTextColor(color);
        }
        protected IPindxed backgroundTextColor() {
            return textColor(backgroundColor);
        }
        protected IPindxed foregroundTextColor() {
            return textColor(foregroundColor);
        }
        
        /**
         * Selected widgets fill with the foreground colour and unselected ones with the background
         * colour; textColor() follows the same choice so text contrasts with whichever fill is
         * used.
         */
        protected int fillColor() {
            if (isSelected()) {
                return foregroundColor;
            } else {
                return backgroundColor;
            }
        }
        
        protected IPindxed textColor() {
            if (isSelected()) {
                return foregroundTextColor();
            } else {
                return backgroundTextColor();
            }
        }

        @Override
        public void tick() {
        }

        public int width() {
            return rect.w;
        }
        
        public int height() {
            return rect.h;
        }

        /**
         * clipRect intersects with any clip a parent page already set, so a child never draws
         * outside its page. The translation makes drawImpl work in local coordinates shifted by
         * scroll, and the finally block restores transform and clip even if drawImpl throws, so
         * sibling widgets are not drawn in the wrong space.
         */
        @Override
        public void draw() {
            Shape oldClip = graphics.getClip();
            graphics.clipRect(rect.x, rect.y, rect.w, rect.h);
            AffineTransform oldTrans = graphics.getTransform();
            graphics.translate(rect.x - scroll.x, rect.y - scroll.y);
            translated = true;
            try {
                drawImpl();
            } finally {
                graphics.setTransform(oldTrans);
                graphics.setClip(oldClip);
                translated = false;
            }
        }
        
        protected void drawImpl() {
        }
        
        protected void drawBackground() {
        }
        
        protected void drawForeground(Rect2I contentRect) {
        }

        @Override
        public boolean onKeyUp(Key k, int flags) {
            return false;
        }

        /**
         * CONFIRM1 counts as handled only when activate returns true; the base activate returns
         * false, so a plain widget passes every key on.
         */
        @Override
        public boolean onKeyDown(Key k, int flags) {
            if (k == Key.CONFIRM1 && activate(flags)) {
                sfxConfirm();
                return true;
            }
            return false;
        }

        @Override
        public boolean isSelectable() {
            return selectable;
        }

        @Override
        public void setSelectable(boolean selectable_) {
            selectable = selectable_;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public void setSelected(boolean selected_) {
            selected = selected_;
        }

        public boolean activate(int flags) {
            return false;
        }
        
    }
        /**
         * Child rectangles live in the page's scrolled content space, and the page keeps one
         * selected child whose highlight follows whether the page itself is selected.
         */
        public abstract class Page extends Widget {

        protected List<IWidget> widgets = new ArrayList<IWidget>();
        private IWidget selectedWidget;
        
        /**
         * Union of all child rectangles, used by moveSelection to wrap around the edges. Union
         * only grows it, so removeWidget rebuilds the list to shrink it again.
         */
        private Rect2I boundBox = new Rect2I(0,0,0,0);
        
        /**
         * Margin kept between a newly revealed selection and the page edge.
         */
        protected Vec2I scrollPad;
        
        /**
         * Horizontal position of the scroll arrows, derived from the page width so they sit near
         * its centre.
         */
        protected int scrollIndicatorX;

        protected Picture background;
        
        public Page(Rect2I rect_) {
            super(rect_);
            scrollPad = new Vec2I(8,8);
            scrollIndicatorX = rect_.w/2-4;
        }
        
        protected void setBackground(Picture picture) {
            background = picture;
        }
        
        /**
         * Colours reach only children that are Widget instances; other IWidget implementations
         * keep their own colours.
         */
        protected void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            for (IWidget widget : widgets) {
                if (widget instanceof Widget)
                    ((Widget)widget).setBackgroundColor(color);
            }
        }
        
        protected void setForegroundColor(int color) {
            super.setForegroundColor(color);
            for (IWidget widget : widgets) {
                if (widget instanceof Widget)
                    ((Widget)widget).setForegroundColor(color);
            }
        }

        /**
         * Goes through addWidget so the bounding box and the selection are recomputed entry by
         * entry.
         */
        protected void setWidgets(List<IWidget> widgetList) {
            widgets = new ArrayList<IWidget>();
            for (IWidget w : widgetList) {
                addWidget(w);
            }
        }
        
        /**
         * The first widget replaces the placeholder box outright; each later one grows it by
         * union. Every addition re-checks the selection, so the first selectable widget becomes
         * selected if none was.
         */
        protected void addWidget(IWidget widget) {
            if (widgets.size() == 0) {
                boundBox = widget.rect();
            } else {
                boundBox = boundBox.union(widget.rect());
            }
            widgets.add(widget);
            normalizeSelectedWidget();
        }
        
        /**
         * Unknown widgets are ignored. The list is rebuilt to re-derive the bounding box, which
         * may pick the first selectable widget, and the remembered selection is then restored if
         * it is still present and selectable.
         */
        protected void removeWidget(IWidget widget) {
            if (!widgets.contains(widget))
                return;
            IWidget keep = selectedWidget;
            widgets.remove(widget);
            setWidgets(widgets);
            if (widgets.contains(keep) && keep.isSelectable())
                setSelection(keep);
        }
        
        /**
         * The old selection is dropped without setSelected(false), and boundBox stays as it was
         * until the next widget is added.
         */
        protected void clearWidgets() {
            widgets.clear();
            selectedWidget = null;
        }
        
        /**
         * Keeps the rule that the selection is null or a selectable member of the list: a stale or
         * unselectable selection is cleared, then the first selectable widget in list order is
         * taken. If no widget is selectable the selection stays null.
         */
        protected void normalizeSelectedWidget() {
            if (!widgets.contains(selectedWidget) || selectedWidget != null && !selectedWidget.isSelectable()) {
                setSelection(null);
            }
            if (selectedWidget == null && widgets.size() > 0) {
                for (IWidget widget : widgets) {
                    if (widget.isSelectable()) {
                        setSelection(widget);
                        break;
                    }
                }
            }
        }
        
        public IWidget selectedWidget() {
            return selectedWidget;
        }

        /**
         * The old widget is always unhighlighted, but the new one is highlighted only if the page
         * is selected, so an inactive page remembers its choice without showing it. The view then
         * scrolls to the new selection.
         */
        protected void setSelection(IWidget widget) {
            if (selectedWidget != null)
                selectedWidget.setSelected(false);
            selectedWidget = widget;
            if (selectedWidget != null)
                selectedWidget.setSelected(isSelected());
            scrollSelectionIntoView();
        }
        
        /**
         * Matches by identity and returns -1 when there is no selection.
         */
        protected int getSelectionIndex() {
            int n = 0;
            for (IWidget widget : widgets) {
                if (widget == selectedWidget)
                    return n;
                ++n;
            }
            return -1;
        }

        @Override
        public void tick() {
            for (IWidget widget : widgets) {
                widget.tick();
            }
        }

        /**
         * The picture is recoloured through a four-entry palette derived from the foreground
         * colour, with darker shades when selected. Drawing it at the scroll offset cancels the
         * scroll translation, so the picture stays fixed while the children move.
         */
        @Override
        protected void drawBackground() {
            if (background == null) {
                super.drawBackground();
                return;
            }
            Pindxed pindxed;
            if (isSelected()) {
                pindxed = new Pindxed(
                    Pindxed.darken(Pindxed.darken(foregroundColor)),
                    Pindxed.darken(foregroundColor),
                    foregroundColor,
                    backgroundColor);
            } else {
                pindxed = new Pindxed(
                    Pindxed.darken(foregroundColor),
                    foregroundColor,
                    Pindxed.lighten(foregroundColor),
                    backgroundColor);
            }
            palette.drawPicture(graphics, background, 
                scroll.x, scroll.y, pindxed);
        }

        /**
         * Children are drawn after the background so they sit on top. Any child that starts above
         * the visible top or ends below the visible bottom sets the flag for the matching scroll
         * arrow.
         */
        @Override
        protected void drawImpl() {
            drawBackground();
            
            boolean more_above = false, more_below = false;
        
            for (IWidget widget : widgets) {
                widget.draw();
                if (widget.rect().y < scroll.y)
                    more_above = true;
                if (widget.rect().bottom() > scroll.y+rect.h)
                    more_below = true;
            }

            // Bit 3 of the tick count flips every 8 ticks, so the arrows blink 8 ticks on and 8
            // off. Adding scroll to their positions pins them to the visible top and bottom of the
            // page.
            if ((viewDrawer.getTickNum() & 8) == 0) {
                if (more_above) {
                    palette.drawString(graphics, font, "^",
                        scrollIndicatorX+scroll.x, scroll.y, 
                        backgroundTextColor());
                }
                if (more_below) {
                    palette.drawString(graphics, font, "_", 
                        scrollIndicatorX+scroll.x, rect.h-12+scroll.y, 
                        backgroundTextColor());
                }
            }
        }

        @Override
        public boolean onKeyUp(Key k, int flags) {
            if (selectedWidget != null) {
                if (selectedWidget.onKeyUp(k, flags)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The selected child sees the key first. Cancel closes the whole layer, and the four
         * directions report the key handled even when no widget could be reached; anything else
         * falls back to the confirm handling in Widget.
         */
        @Override
        public boolean onKeyDown(Key k, int flags) {
            if (selectedWidget != null) {
                if (selectedWidget.onKeyDown(k, flags)) {
                    return true;
                }
            }
            
            if (k.isCancel()) {
                sfxConfirm();
                close();
                return true;
            }

            if (k.isLeft()) {
                moveSelection(Direction.W);
                return true;
            }
            if (k.isUp()) {
                moveSelection(Direction.N);
                return true;
            }
            if (k.isRight()) {
                moveSelection(Direction.E);
                return true;
            }
            if (k.isDown()) {
                moveSelection(Direction.S);
                return true;
            }
            
            return super.onKeyDown(k, flags);
        }
        
        /**
         * Normalizing first ensures a valid child when one exists, and that child then takes the
         * page's state, so selecting a page lights its selected child and deselecting it dims that
         * child.
         */
        @Override
        public void setSelected(boolean selected_) {
            super.setSelected(selected_);
            normalizeSelectedWidget();
            if (selectedWidget != null)
                selectedWidget.setSelected(selected_);
        }
        
        /**
         * Each axis moves only as far as needed to show the selection plus scrollPad. For example,
         * with a page 100 high at scroll.y 0 and a selection whose bottom is at 130, scroll.y
         * becomes 130 - 100 + 8 = 38. If the widget is bigger than the page, the far-edge check
         * runs last and decides.
         */
        protected void scrollSelectionIntoView() {
            if (selectedWidget == null)
                return;
            if (scroll.x > selectedWidget.rect().x) {
                scroll = new Vec2I(selectedWidget.rect().x - scrollPad.x,
                                   scroll.y);
            }
            if (scroll.x + rect().w < selectedWidget.rect().right()) {
                scroll = new Vec2I(selectedWidget.rect().right() - rect().w
                                    + scrollPad.x,
                                   scroll.y);
            }
            if (scroll.y > selectedWidget.rect().y) {
                scroll = new Vec2I(scroll.x,
                                   selectedWidget.rect().y - scrollPad.y);
            }
            if (scroll.y + rect().h < selectedWidget.rect().bottom()) {
                scroll = new Vec2I(scroll.x,
                                   selectedWidget.rect().bottom() - rect().h
                                    + scrollPad.y);
            }
        }
        
        /**
         * Squared distance in which the component across the direction of travel is scaled by
         * 1.725, so sideways drift costs more than distance ahead. With dir (1, 0), an offset of
         * (12, 0) scores 144 and (10, 4) scores 100 + 6.9² ≈ 147.6, so the straight-ahead widget
         * wins even though it is farther away.
         */
        protected double heuristicDist(Vec2D v, Direction dir) {
            double x,y;
            x = v.x;
            y = v.y;
            if (dir.x == 0)
                x *= 1.725;
            if (dir.y == 0)
                y *= 1.725;
            return x*x + y*y;
        }
        /**
         * Three searches run in turn, and the first one that finds a selectable candidate decides.
         * Nothing happens when there is still no selection after normalizing.
         */
        protected void moveSelection(Direction dir) {
            normalizeSelectedWidget();
            if (selectedWidget == null)
                return;
            Vec2D selPos = selectedWidget.rect().midPoint();
            double heuristic;
            
            /* First, search for candidates to which we're the closest
             * option: We won't bother with anything to our 'upside'...
             */
            double bestHeuristic = Double.MAX_VALUE;
            IWidget bestCandidate = null;
            for (IWidget widget : widgets) {
                if (widget == selectedWidget || !widget.isSelectable())
                    continue;
                // A positive dot product with the direction keeps only widgets whose midpoint lies
                // ahead of the selection's midpoint.
                Vec2D offset = widget.rect().midPoint().subtract(selPos);
                if (offset.x * dir.x + offset.y * dir.y <= 0)
                    continue;
                heuristic = heuristicDist(offset, dir);
                if (heuristic < bestHeuristic) {
                    bestHeuristic = heuristic;
                    bestCandidate = widget;
                }
            }
            
            if (bestCandidate != null) {
                setSelection(bestCandidate);
                return;
            }
            
            /* Then, search for candidates which
             * align better with the axis of motion, even if the 
             * midpoint is 'upside'.
             */
            for (IWidget widget : widgets) {
                if (widget == selectedWidget || !widget.isSelectable())
                    continue;
                Vec2D wPos = widget.rect().midPoint();
                Vec2D offset = wPos.subtract(selPos);
                double repeatX = offset.x;
                double repeatY = offset.y;
                // A widget behind the selection is shifted by one bounding-box size along the
                // direction, which wraps it past the far edge. Moving with dir (1, 0) in a box 200
                // wide, a widget at x 30 seen from x 150 has offset -120 and becomes 230 - 150 =
                // 80 ahead.
                if (offset.x * dir.x + offset.y * dir.y < 0) {
                    offset = wPos.add(boundBox.w*dir.x, boundBox.h*dir.y)
                            .subtract(selPos);                    
                    repeatX = offset.x;
                    repeatY = offset.y;
                }
                // Only candidates whose larger offset component lies on the axis of movement are
                // kept, so a widget that sits mostly off to the side is not picked.
                if ((Math.abs(repeatX) > Math.abs(repeatY)) != 
                    (Math.abs(dir.x) > Math.abs(dir.y)))
                    continue;
                heuristic = heuristicDist(offset, dir);
                if (heuristic < bestHeuristic) {
                    bestHeuristic = heuristic;
                    bestCandidate = widget;
                }
            }
            
            if (bestCandidate != null) {
                setSelection(bestCandidate);
                return;
            }
            
            /* If we can't even find that, draw a line along the axis
             * of motion and search for the widget that sits on it.
             */
            for (IWidget widget : widgets) {
                if (widget == selectedWidget || !widget.isSelectable())
                    continue;
                Vec2D wPos = widget.rect().midPoint();
                Vec2D offset = wPos.subtract(selPos);
                if (offset.x * dir.x + offset.y * dir.y < 0) {
                    offset = wPos.add(boundBox.w*dir.x, boundBox.h*dir.y)
                            .subtract(selPos);                    
                }
                // For a horizontal direction this leaves offset.y, and for a vertical one
                // offset.x. Only widgets whose midpoint lies exactly on the line of motion pass,
                // and the nearest of them by plain length wins.
                double off = offset.x * (1-Math.abs(dir.x)) + 
                             offset.y * (1-Math.abs(dir.y));
                if (off != 0)
                    continue;
                heuristic = offset.magnitude();
                if (heuristic < bestHeuristic) {
                    bestHeuristic = heuristic;
                    bestCandidate = widget;
                }
            }

            if (bestCandidate != null) {
                setSelection(bestCandidate);
                return;
            }
        }
        
    }
        
    /**
     * Selectable from construction, it shows wrapped text and leaves what confirm does to
     * subclasses through activate.
     */
    public abstract class TextButton extends Widget {
        
        protected String text;
        protected Vec2I textOffset;
        protected boolean alignRight;
        
        public TextButton(Rect2I rect_, String label)
        {
            super(rect_);
            text = label;
            textOffset = new Vec2I(0,0);
            setSelectable(true);
        }

        public abstract boolean activate(int flags);
        
        @Override
        protected void drawForeground(Rect2I contentRect) {
            nine(Pindxed.filled(Pindxed.lighten(foregroundColor)))
                .draw(graphics, contentRect);
        }
        
        @Override
        protected void drawImpl() {
            // When selected, the whole widget area gets the lighter foreground highlight before
            // the text is drawn over it.
            if (isSelected())
                drawForeground(new Rect2I(0,0,rect.w,rect.h));
            
            // The line width in characters is what fits after the text offset and a 4-pixel
            // margin: a button 100 wide with no offset and 8-pixel characters allows 96 / 8 = 12
            // characters per line.
            int widthInChars = (rect.w - textOffset.x - 4)/font.getCharW();
            List<String> wrapped = GameDialog.wrapWords(text, widthInChars);
            int maxStringLength = 0;
            for (String s : wrapped) {
                maxStringLength = Math.max(maxStringLength, s.length());
            }
            String joined = StringUtil.join("\n", wrapped);
            // Right alignment derives x from the longest wrapped line, for example 100 - 4 - (10 *
            // 16) / 2 = 16 for a 10-character line in a button 100 wide; otherwise x is the
            // button's horizontal middle.
            if (alignRight) {
                int x = rect.w - 4 - (maxStringLength * 16)/2;
                palette.drawString(graphics, font, joined, 
                        x + (textOffset.x), 
                        3 + textOffset.y, 
                        textColor());
            } else {
                palette.drawString(graphics, font, joined, 
                        rect.w/2 + (textOffset.x), 
                        3 + textOffset.y, 
                        textColor(), true);
            }
        }
        
    }
    
    /**
     * The tab keys move one tab either way through switchTab, and subclasses map a widget to its
     * tab in selectTabFor.
     */
    public abstract class TabsPage extends Page {
        
        public TabsPage(Rect2I rect_) {
            super(rect_);
        }

        protected abstract void selectTabFor(IWidget widget);
        protected abstract void switchTab(int offset);

        @Override
        public boolean onKeyDown(Key k, int flags) {
            if (k == Key.TAB_LEFT) {
                switchTab(-1);
                return true;
            }
            if (k == Key.TAB_RIGHT) {
                switchTab(1);
                return true;
            }
            return super.onKeyDown(k,flags);
        }
        
    }
        /**
         * Pairs a title with the widget used as the page while this tab is active; isEmpty here
         * always reports false.
         */
        public class Tab {
        
        public String title;
        public IWidget page;

        public Tab(String title_, IWidget page_)
        {
            title = title_;
            page = page_;
        }
        
        public void tick() { }

        public boolean isEmpty() {
            return false;
        }
        
    }
    
    protected List<Tab> tabs = new ArrayList<Tab>();

    protected TabsPage tabsPage;
    /**
     * Receives keys before the base layer and is drawn above the tabs page; setActivePage keeps it
     * the only page marked selected.
     */
    protected IWidget activePage;
    
    /**
     * Stays false until the first tick, so draw does nothing before every page has ticked once.
     */
    protected boolean readyToDraw;

    public TabbedLayer(GameEngine engine_) {
        super(engine_);
    }
    
    /**
     * Delegates to the tabs page's selectTabFor with the widget.
     */
    public void selectTabFor(IWidget widget, int offset) {
        tabsPage.selectTabFor(widget);
    }
    
    protected abstract TabsPage createTabsPage(List<Tab> tabsList, Rect2I rect);
    
    /**
     * The list must not be empty, since get(0) throws IndexOutOfBoundsException on an empty list.
     * The tabs page is built before the first tab's page becomes active, so tab keys have a
     * target.
     */
    protected void setTabs(List<Tab> tabsList, Rect2I rect) {
        tabs = tabsList;
        tabsPage = createTabsPage(tabsList, rect);
        setActivePage(tabsList.get(0).page);
    }
    
    /**
     * Page.setSelected passes the change on, so the old page's selected child is dimmed and the
     * new page's is lit.
     */
    protected void setActivePage(IWidget page) {
        if (activePage != null)
            activePage.setSelected(false);
        activePage = page;
        if (activePage != null)
            activePage.setSelected(true);
    }

    @Override
    public void tick() {
        super.tick();
        
        if (tabsPage != null)
            tabsPage.tick();
        if (activePage != null)
            activePage.tick();
        
        readyToDraw = true;
    }
    
    /**
     * Layer background first, then the tabs page, then the active page on top.
     */
    @Override
    public void draw(LayerView<?> view) {
        super.draw(view);
        if (!readyToDraw)
            return;
        drawBackground();
        if (tabsPage != null)
            tabsPage.draw();
        if (activePage != null)
            activePage.draw();
    }
    
    protected void drawBackground() {
    }
    
    /**
     * Page calls this on cancel; it plays the unpause sound and removes this layer from the
     * engine.
     */
    public void close() {
        sfxUnpause();
        engine.popLayer(this);
    }
    
    /**
     * Tab keys skip the active page and go only to the tabs page; other keys try the active page
     * before the base layer.
     */
    @Override
    public boolean onKeyUp(Key k, int flags) {
        if (k != Key.TAB_LEFT && k != Key.TAB_RIGHT) {
            if (activePage != null &&
                    activePage.onKeyUp(k, flags)) {
                return true;
            }
            return super.onKeyUp(k, flags);
        } else {
            return tabsPage.onKeyUp(k, flags);
        }
    }

    @Override
    public boolean onKeyDown(Key k, int flags) {
        if (k != Key.TAB_LEFT && k != Key.TAB_RIGHT) {
            if (activePage != null &&
                    activePage.onKeyDown(k, flags)) {
                return true;
            }
            return super.onKeyDown(k, flags);
        } else {
            return tabsPage.onKeyDown(k, flags);
        }
    }
    
}
