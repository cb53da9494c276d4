/*
 * Sequences the pages of one playlist element across two FrameLayouts. One frame shows the current
 * page while the other is filled in advance, hidden, with the next page, and each timer tick swaps
 * them. ShowPage is called for the first page and on every tick: when nothing is prepared it
 * builds the current page directly, otherwise it reveals the prepared frame through a page
 * animation or SwapPages. The page index wraps to 0 at the end unless the playlist runs only once.
 * Template elements are cloned, and page values are written into their matching fields by
 * reflection before each element is placed.
 */
package com.galletor.galletor;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.PageElementValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlaylistPageCreator {
    /**
     * Holds the list object built by PlaylistElement itself, so it reflects whatever was parsed
     * there.
     */
    private List<Page> _playlistElementPages;
    /**
     * Both frame references are exchanged in SwapPages, so which PlaylistElement frame each one
     * points to changes on every swap.
     */
    private FrameLayout _currentShownPage;
    private FrameLayout _nextPageToShow;

    /**
     * Index of the page to prepare or reveal next; it can equal the list size after the last page,
     * and ShowPage and PrepareNextPage wrap it to 0 when they read it.
     */
    private int _currentPageIndex = 0;
    private List<Element> _currentPlacedElements = new ArrayList<>();
    private List<Element> _nextPlacedElements = new ArrayList<>();
    private List<Timers.DateTimeObject> _currentPlacedDateTimeObjects = new ArrayList<>();
    /**
     * Holds the TransitionEffectToNext of the page before the one being revealed, so the
     * transition into a page uses its predecessor's effect; empty means a swap without animation.
     * PrepareNextPage also uses it to place the hidden frame off-screen.
     */
    private String _currentPageTransitionEffect = "";
    private PlaylistElement _plElement;

    public PlaylistPageCreator(FrameLayout currentPage, FrameLayout nextPage, List<Page> elementPages, PlaylistElement plElement) {
        _currentShownPage = currentPage;
        _nextPageToShow = nextPage;
        _playlistElementPages = elementPages;
        _plElement = plElement;
    }

    /**
     * Example with three pages that loop: the first call finds the hidden frame empty, places page
     * 0, sets the index to 1 and prepares page 1. Later ticks reveal pages 1 and 2, each preparing
     * the page after it, and page 0 is prepared after page 2 by wrapping. At the next tick, index
     * 3 wraps to 0 and page 0 is revealed. With UsePlaylistDuration, page 0 is not prepared again
     * and that tick stops the playlist instead.
     */
    public void ShowPage(Context context) {
        if(_currentPageIndex >= _playlistElementPages.size()) {
            // A run-once playlist ends here: the timer is stopped, both frames are cleared and the
            // view is hidden before control passes to PageCreator.ShowPage.
            if(_plElement.UsePlaylistDuration) {
                // stop playlist
                _plElement.StopShowPageTimer();
                PageCreator.ShowPage(context);
                return;
            }
            else {
                _currentPageIndex = 0;
            }
        }

        if (_nextPageToShow.getChildCount() > 0) {
            // next page is already prepared: show it
            if (_playlistElementPages.size() > 0) {
                Page page = _playlistElementPages.get(_currentPageIndex);
                _nextPageToShow.setVisibility(View.VISIBLE);
                // A non-empty stored effect hands the reveal to PageAnimations; otherwise the
                // frames are swapped at once without animation.
                if (!_currentPageTransitionEffect.isEmpty()) {
                    PageAnimations.CreatePageAnimation(context, page, _currentPageTransitionEffect);
                } else {
                    // Set before SwapPages because SwapPages calls PrepareNextPage, which places
                    // the new hidden frame according to this effect.
                    _currentPageTransitionEffect = page.TransitionEffectToNext;
                    SwapPages(context, page, false);
                }
                // After the reveal, the stored effect becomes this page's own, used for the
                // transition into the page after it.
                _currentPageTransitionEffect = page.TransitionEffectToNext;
            } else {
                _plElement.StopShowPageTimer();
                PageCreator.ShowPage(context);
            }
        } else {
            // No frame is prepared yet, as on the very first call, so the page is built straight
            // into the shown frame.
            if (_playlistElementPages.size() > 0) {
                if(_currentPageIndex >= _playlistElementPages.size()) {
                    _currentPageIndex = 0;
                }

                Page page = _playlistElementPages.get(_currentPageIndex);

                _currentPageTransitionEffect = page.TransitionEffectToNext;
                // The one-shot countdown starts before the elements are placed, so placement time
                // counts toward the page's display time.
                _plElement.StartShowPageTimer(context, page.Duration);

                ElementCreator elementCreator = new ElementCreator(context, (MainActivity) MainActivity.GetCtx());

                // Only the first template whose name equals the page's TemplateName is used; if
                // none matches, nothing is placed, but the index still advances and the timer
                // still runs.
                for (Template template : Presentation.get().Templates) {
                    if (template.getName().equals(page.TemplateName)) {
                        Log.w("TEOSLOGGING", "Placing template " + page.TemplateName);
                        // Ids for the shown frame start at 0 and ids for the prepared frame at
                        // 200; both stay under the 1000 bound that the two RemoveElementsFrom
                        // methods use while a template has fewer than 800 elements.
                        int elementId = 0;

                        for (com.galletor.galletor.Element ele : template.getElements()) {
                            // page values go to a copy, never to the shared template, as in PageCreator
                            ele = (Element) ele.clone();
                            // Every value whose TargetElement equals the clone's Name is applied
                            // in list order, so a later value for the same attribute overwrites an
                            // earlier one.
                            for (PageElementValue pageElementValue : page.PageElementValues) {
                                if (ele.Name.equals(pageElementValue.TargetElement)) {
                                    Log.w("TEOSLOGGING", "overruling template element from page: " + pageElementValue.TargetElement);
                                    // overrule properties
                                    for (Field field : ele.getClass().getDeclaredFields()) {
                                        if (pageElementValue.AttributeName.equals(field.getName())) {
                                            // Conversion follows the field type: int and double
                                            // values are parsed, a String is taken as is and
                                            // boolean is handled below; a parse or access failure
                                            // is logged and the template value stays.
                                            if (field.getType() == int.class) {
                                                int newPropVal = 0;
                                                try {
                                                    newPropVal = Integer.parseInt(pageElementValue.AttributeValue);
                                                    field.set(ele, newPropVal);
                                                } catch (Exception ex) {
                                                    Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                                }
                                            } else if (field.getType() == String.class) {
                                                String newPropVal = "";
                                                try {
                                                    newPropVal = pageElementValue.AttributeValue;
                                                    field.set(ele, newPropVal);
                                                } catch (Exception ex) {
                                                    Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                                }
                                            } else if (field.getType() == double.class) {
                                                double newPropVal = 0;
                                                try {
                                                    newPropVal = Double.parseDouble(pageElementValue.AttributeValue);
                                                    field.set(ele, newPropVal);
                                                } catch (Exception ex) {
                                                    Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                                }
                                            } else if (field.getType() == boolean.class) {
                                                boolean newPropVal = true;
                                                try {
                                                    // Besides true and false, 1 and 0 are accepted; any
                                                    // other lowercased text gives true only when it is
                                                    // "true", so "TRUE" gives true and "yes" gives
                                                    // false.
                                                    String attrVal = pageElementValue.AttributeValue.toLowerCase();
                                                    if (attrVal.equals("1")) {
                                                        newPropVal = true;
                                                    } else if (attrVal.equals("0")) {
                                                        newPropVal = false;
                                                    } else {
                                                        newPropVal = Boolean.parseBoolean(attrVal);
                                                    }
                                                    field.set(ele, newPropVal);
                                                } catch (Exception ex) {
                                                    Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                                }
                                            } else {
                                                // Fields of any other type, such as float or long,
                                                // are left unchanged.
                                                Log.e("TEOSLOGGING", "Page element property " + field.getName() + " has incompatible type: " + field.getType());
                                            }
                                        }
                                    }
                                }
                            }

                            Log.w("TEOSLOGGING", "Placing element " + ele.Name);
                            // Placed into the shown frame; the third argument is false here and
                            // true in PrepareNextPage.
                            elementCreator.PlaceElement(ele, elementId, false, _currentShownPage, this._plElement);
                            elementId++;
                        }

                        break;
                    }
                }

                // The index now points past the placed page, so PrepareNextPage fills the hidden
                // frame with the following page, or with page 0 when this was the last.
                _currentPageIndex++;
                PrepareNextPage(context);
            }
            else {
                _plElement.StopShowPageTimer();
                PageCreator.ShowPage(context);
            }
        }
    }

    /**
     * page is the page being revealed, and its Duration sets the next tick; the null branch makes
     * the same swap with a fixed 10-second timer and always prepares a next page.
     */
    public void SwapPages(Context _context, Page page, boolean animated){
        if(page != null) {
            // The outgoing frame is emptied first, which the frame check below relies on, since
            // afterwards only the prepared frame has children.
            RemoveElementsFromCurrentPage();

            _nextPageToShow.setVisibility(View.VISIBLE);
            _nextPageToShow.invalidate();
            // Putting the revealed frame above the outgoing one keeps it on top whatever order the
            // two were added to PlaylistElement.
            _nextPageToShow.setTranslationZ(2f);
            _currentShownPage.setTranslationZ(1f);

            _plElement.StartShowPageTimer(_context, page.Duration);

            _currentPageIndex++;
            // The element records of the prepared page move over to the shown page.
            _currentPlacedElements.addAll(_nextPlacedElements);

            // clear elements from old next (future current) page
            _nextPlacedElements.clear();

            // The roles are worked out again from PlaylistElement's own frames: the one that still
            // has children holds the page just revealed and becomes current, and the emptied one
            // becomes the frame to prepare.
            if(_plElement.NextPage.getChildCount() > 0) {
                _currentShownPage = _plElement.NextPage;
                _nextPageToShow = _plElement.CurrentPage;
            }
            else {
                _currentShownPage = _plElement.CurrentPage;
                _nextPageToShow = _plElement.NextPage;
            }

            // play element animations now that the page is shown
            ElementAnimations.PlayAllElementAnimations(_context);

            // In run-once mode nothing is prepared after the last page, so the next ShowPage finds
            // the index equal to the size and ends the playlist.
            if(!_plElement.UsePlaylistDuration || _currentPageIndex != _playlistElementPages.size()) {
                // prepare next page
                PrepareNextPage(_context);
            }
        }
        else {
            RemoveElementsFromCurrentPage();

            _nextPageToShow.setVisibility(View.VISIBLE);
            _nextPageToShow.invalidate();
            _nextPageToShow.setTranslationZ(2f);
            _currentShownPage.setTranslationZ(1f);

            // The interval is in seconds, so the next tick comes after 10 s.
            _plElement.StartShowPageTimer(_context, 10);

            _currentPageIndex++;
            _currentPlacedElements.addAll(_nextPlacedElements);

            // clear elements from old next (future current) page
            _nextPlacedElements.clear();

            if(_plElement.NextPage.getChildCount() > 0) {
                _currentShownPage = _plElement.NextPage;
                _nextPageToShow = _plElement.CurrentPage;
            }
            else {
                _currentShownPage = _plElement.CurrentPage;
                _nextPageToShow = _plElement.NextPage;
            }

            // prepare next page
            PrepareNextPage(_context);
        }
    }

    public void PrepareNextPage(Context _context) {
        // Kept hidden until a later swap or animation shows it, so elements can be placed without
        // appearing early.
        _nextPageToShow.setVisibility(View.INVISIBLE);

        if (_playlistElementPages.size() > 0) {
            int pageIndex = _currentPageIndex;

            // Only the local pageIndex wraps; _currentPageIndex stays at the size, so ShowPage can
            // still detect the end of a run-once playlist.
            if(_currentPageIndex >= _playlistElementPages.size()) {
                pageIndex = 0;
            }

            Page page = _playlistElementPages.get(pageIndex);

            // if transitioneffect = slide, place things out of view
            if(_currentPageTransitionEffect.equals("SlideLeft")) {
                _nextPageToShow.setX(Presentation.get().Width); // set range to the right
            }
            if(_currentPageTransitionEffect.equals("SlideDown")) {
                _nextPageToShow.setY(-Presentation.get().Height); // set range above
            }

            ElementCreator elementCreator = new ElementCreator(_context, (MainActivity) MainActivity.GetCtx());
            for (Template template : Presentation.get().Templates) {
                if (template.getName().equals(page.TemplateName)) {
                    Log.w("TEOSLOGGING", "Placing template " + page.TemplateName);
                    int elementId = 200;

                    for (com.galletor.galletor.Element ele : template.getElements()) {
                        ele = (Element) ele.clone();
                        for (PageElementValue pageElementValue : page.PageElementValues) {
                            if (ele.Name.equals(pageElementValue.TargetElement)) {
                                Log.w("TEOSLOGGING", "overruling template element from page: " + pageElementValue.TargetElement);

                                // overrule properties
                                for (Field field : ele.getClass().getDeclaredFields()) {
                                    if (pageElementValue.AttributeName.equals(field.getName())) {
                                        if (field.getType() == int.class) {
                                            int newPropVal = 0;
                                            try {
                                                newPropVal = Integer.parseInt(pageElementValue.AttributeValue);
                                                field.set(ele, newPropVal);
                                            } catch (Exception ex) {
                                                Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                            }
                                        } else if (field.getType() == String.class) {
                                            String newPropVal = "";
                                            try {
                                                newPropVal = pageElementValue.AttributeValue;
                                                field.set(ele, newPropVal);
                                            } catch (Exception ex) {
                                                Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                            }
                                        } else if (field.getType() == double.class) {
                                            double newPropVal = 0;
                                            try {
                                                newPropVal = Double.parseDouble(pageElementValue.AttributeValue);
                                                field.set(ele, newPropVal);
                                            } catch (Exception ex) {
                                                Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                            }
                                        } else if (field.getType() == boolean.class) {
                                            boolean newPropVal = true;
                                            try {
                                                String attrVal = pageElementValue.AttributeValue.toLowerCase();
                                                if (attrVal.equals("1")) {
                                                    newPropVal = true;
                                                } else if (attrVal.equals("0")) {
                                                    newPropVal = false;
                                                } else {
                                                    newPropVal = Boolean.parseBoolean(attrVal);
                                                }
                                                field.set(ele, newPropVal);
                                            } catch (Exception ex) {
                                                Log.e("TEOSLOGGING", "Page " + page.PageId + ", element '" + ele.Name + "' could not set integer property " + field.getName() + ": Value: " + newPropVal);
                                            }
                                        } else {
                                            Log.e("TEOSLOGGING", "Page element property " + field.getName() + " has incompatible type: " + field.getType());
                                        }
                                    }
                                }
                            }
                        }

                        Log.w("TEOSLOGGING", "Placing element " + ele.Name);
                        // Placed into the hidden frame, with ids starting at 200.
                        elementCreator.PlaceElement(ele, elementId, true, _nextPageToShow, _plElement);
                        elementId++;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Called for the outgoing frame on each swap and by StopShowPageTimer; it also empties the
     * placed-element records kept for the shown frame.
     */
    public void RemoveElementsFromCurrentPage(){
        // stop and remove placed elements (ids below 1000), then clear the rest
        for (int i = 0; i < _currentShownPage.getChildCount(); i++) {
            View element = _currentShownPage.getChildAt(i);

            if(element != null && element.getId() < 1000) {
                if(element instanceof VideoView){
                    ((VideoView) element).stopPlayback();
                }

                _currentShownPage.removeView(element);
            }
        }

        _currentShownPage.removeAllViews();
        _currentPlacedElements.clear();
    }

    /**
     * Used by StopShowPageTimer, so a stopped playlist leaves no prepared page or video in the
     * hidden frame.
     */
    public void RemoveElementsFromNextPage(){
        // stop and remove placed elements (ids below 1000), then clear the rest
        for (int i = 0; i < _nextPageToShow.getChildCount(); i++) {
            View element = _nextPageToShow.getChildAt(i);

            if(element != null && element.getId() < 1000) {
                if(element instanceof VideoView){
                    ((VideoView) element).stopPlayback();
                }

                _nextPageToShow.removeView(element);
            }
        }

        _nextPageToShow.removeAllViews();
        _nextPlacedElements.clear();
    }
}
