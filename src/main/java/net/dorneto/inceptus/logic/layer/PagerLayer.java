/*
 * Splits an IPageable's elements into pages that fit the height an ILayoutHelper reports, then
 * lets the user step through those pages by key. setupPages fills the pages, and until it runs the
 * list is empty. Once set up, tick pops the layer whenever the page index leaves the valid range.
 * Sound is paused when the layer is created, and the key that closes it unpauses it.
 */
package net.dorneto.inceptus.logic.layer;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IPageable;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class PagerLayer extends GameLayer {
    
    public static interface ILayoutHelper
    {
        int getImgHeight(String string);
        int getSpriteHeight(String s);
        int getCols();
        int getPageHeight();
        int getTextLineHeight();
    }
    
    protected IPageable paged;
    
    /**
     * Each page is a list of entries: wrapped text lines, or "img:"/"sprite:" entries kept
     * unchanged.
     */
    protected List<List<String>> pages = new ArrayList<List<String>>();
    protected boolean setup = false;
    
    protected int currentPage;
    
    public PagerLayer(GameEngine engine, IPageable paged)
    {
        super(engine);
        this.paged = paged;
        assert (paged != null);
        setup = false;
        currentPage = 0;
        sfxPause();
    }
    
    public boolean isSetup()
    {
        return setup;
    }
    
    /**
     * First, text is wrapped to getCols columns while image and sprite entries pass through. Then
     * entries are packed greedily by height: a page closes when the next entry would exceed the
     * page height, unless the page is still empty, so an oversized entry gets a page of its own.
     * For example, with a height of 100 and lines of 12, eight lines (96) fit and the ninth starts
     * a new page.
     */
    public void setupPages(ILayoutHelper helper)
    {
        // setup is set before the null check, so tick's range check applies even when there is
        // nothing to page.
        setup = true;
        if (paged == null) return;
        
        List<String> los = new ArrayList<String>();
        for (String s: paged.getElements())
        {
            if (s.startsWith("img:") || s.startsWith("sprite:"))
            {
                los.add(s);
            }
            else
            {
                los.addAll(GameDialog.wrapWords(s, helper.getCols()));
            }
        }
        List<String>curPage = new ArrayList<String>();
        int pageHeight = 0;
        while (los.size() > 0)
        {
            String s = los.remove(0);
            boolean newpage = false;
            int h;
            if (s.startsWith("img:"))
                h = helper.getImgHeight(s.substring(4));
            else if (s.startsWith("sprite:"))
                h = helper.getSpriteHeight(s.substring(7));
            else if (s.equals("--"))
            {
                h = 0;
                // A "--" line forces a page break and is not stored on any page.
                newpage = true;
            }
            else
                h = helper.getTextLineHeight();
            if (newpage || (pageHeight + h > helper.getPageHeight() &&
                    pageHeight != 0))
            {
                pages.add(curPage);
                curPage = new ArrayList<String>();
                pageHeight = 0;
            }
            if (!newpage)
            {
                curPage.add(s);
                pageHeight += h;
            }
        }
        // The last page is always added, even if empty, so a set-up pager has at least one page.
        pages.add(curPage);
    }

    /**
     * @return the pages
     */
    public List<List<String>> getPages()
    {
        return pages;
    }

    /**
     * @return the current page
     */
    public List<String> getPage()
    {
        // An index past the end yields an empty list instead of failing.
        if (pages != null && pages.size() > currentPage)
            return pages.get(currentPage);
        else
            return new ArrayList<String>();
    }

    /**
     * @return the currentPage
     */
    public int getPageIndex()
    {
        return currentPage;
    }
    
    public int getPageCount()
    {
        return pages.size();
    }

    /**
     * @return the paged
     */
    public IPageable getPaged()
    {
        return paged;
    }
    
    @Override
    public ILayerView<?> getView(ILayerViewFactory vf, ILayerView<?> parent)
    {
        return vf.makePagerLayerView(parent, this);
    }
    
    @Override
    public void tick()
    {
        super.tick();
        if (isSetup() && (getPageIndex() < 0 || getPageIndex() >= getPageCount()))
            engine.popLayer(this);
    }
    
    @Override
    public boolean onKeyDown(Key key)
    {
        if (super.onKeyDown(key)) return true;
        
        // Pause always closes the layer; cancel on the first page and confirm on the last page
        // also close it instead of turning the page.
        if (key.isPause() ||
            (key.isCancel() && getPageIndex() <= 0) ||
            (key.isConfirm() && getPageIndex() >= getPageCount() - 1))
        {
            engine.popLayer();
            sfxUnpause();
            return true;
        }
        if (key.isConfirm())
        {
            ++currentPage;
            return true;
        }
        if (key.isCancel())
        {
            --currentPage;
            return true;
        }
        // Arrow keys do not wrap; at either end they return false so the key can be handled
        // elsewhere.
        if (key.isUp() || key.isLeft())
        {
            if (getPageIndex() > 0)
            {
                --currentPage;
                return true;
            }
            else
            {
                return false;
            }
        }
        if (key.isDown() || key.isRight())
        {
            if (getPageIndex() < getPageCount()-1)
            {
                ++currentPage;
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }
    
    
}
