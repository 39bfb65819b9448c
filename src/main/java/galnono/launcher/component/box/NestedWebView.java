/*
 * A WebView that takes part in nested vertical scrolling. It reads drags itself and offers each
 * scroll delta to a nested-scrolling parent before and after scrolling its own content. On lift it
 * hands a fling to an OverScroller, which computeScroll advances frame by frame with the same
 * before-and-after exchange. The touch handlers, endDrag and onSecondaryPointerUp share
 * lastMotionY, activePointerId, isBeingDragged, nestedYOffset and the velocity tracker. Touch
 * scrolling uses nested-scroll type 0 and the fling uses type 1. overScrollCompat is the single
 * place where a delta is clamped and applied.
 */
package galnono.launcher.component.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.OverScroller;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Carries the nested-scrolling protocol; every NestedScrollingChild override below forwards to
     * it.
     */
    public final NestedScrollingChildHelper childHelper;

    /**
     * Index 1 of these arrays holds the y value. scrollOffset receives how far this view moved in
     * its window because a parent scrolled. scrollConsumed receives how much of a y delta the
     * parent used. Touch and fling dispatches share both arrays.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];
    public OverScroller scroller;
    public VelocityTracker velocityTracker;
    public boolean isBeingDragged = false;
    /**
     * lastScrollY is the scroller's y at the previous computeScroll frame. lastMotionY is the last
     * y of the active pointer. nestedYOffset is the window shift built up during the current
     * gesture. activePointerId of -1 means no pointer is tracked.
     */
    public int lastScrollY, lastMotionY, touchSlop, minimumVelocity, maximumVelocity, nestedYOffset, activePointerId = -1;

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.webViewStyle);
        // OVER_SCROLL_NEVER matches neither over-scroll mode tested in overScrollCompat, so the
        // allowed over-scroll on both axes collapses to 0.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.scroller = new OverScroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // The touch slop and the fling velocity limits are all scaled for screen density.
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        this.childHelper = new NestedScrollingChildHelper(this);
        // Until this is enabled, the helper's dispatch calls report nothing consumed.
        setNestedScrollingEnabled(true);
    }

    /**
     * Releases the velocity tracker and stops only the touch-type (type 0) nested scroll, so a
     * fling's type-1 nested scroll started just before keeps running.
     */
    public final void endDrag() {
        this.isBeingDragged = false;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
        stopNestedScroll();
    }

    /**
     * When the active pointer lifts, tracking moves to another pointer: index 1 if index 0 lifted,
     * otherwise index 0. lastMotionY is reset to that pointer's y so the next delta does not jump,
     * and earlier velocity samples are cleared.
     */
    public final void onSecondaryPointerUp(MotionEvent ev) {
        int actionIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (ev.getPointerId(actionIndex) == this.activePointerId) {
            int newPointerIndex = actionIndex == 0 ? 1 : 0;
            this.lastMotionY = (int) ev.getY(newPointerIndex);
            this.activePointerId = ev.getPointerId(newPointerIndex);
            if (this.velocityTracker != null) {
                this.velocityTracker.clear();
            }
        }
    }

    // Applies a scroll delta clamped to the scroll range plus the allowed over-scroll distance.
    public final boolean overScrollCompat(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY) {
        int overScrollMode = getOverScrollMode();
        boolean canScrollHorizontal = computeHorizontalScrollRange() > computeHorizontalScrollExtent();
        boolean canScrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();
        boolean overScrollHorizontal = overScrollMode == OVER_SCROLL_ALWAYS
                || (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollHorizontal);
        boolean overScrollVertical = overScrollMode == OVER_SCROLL_ALWAYS
                || (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollVertical);
        int newScrollX = scrollX + deltaX;
        if (!overScrollHorizontal) {
            maxOverScrollX = 0;
        }
        int newScrollY = scrollY + deltaY;
        if (!overScrollVertical) {
            maxOverScrollY = 0;
        }
        // Example: scrollRangeY 2000 with maxOverScrollY 0 gives y bounds [0, 2000]. From scrollY
        // 1950, deltaY 100 yields 2050, which is clamped to 2000 with clampedY true.
        int left = -maxOverScrollX;
        int right = maxOverScrollX + scrollRangeX;
        int top = -maxOverScrollY;
        int bottom = maxOverScrollY + scrollRangeY;
        boolean clampedX = false;
        if (newScrollX > right) {
            newScrollX = right;
            clampedX = true;
        } else if (newScrollX < left) {
            newScrollX = left;
            clampedX = true;
        }
        boolean clampedY = false;
        if (newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }
        // It springs back into [0, range] only when no parent is in a non-touch nested scroll.
        if (clampedY && !this.childHelper.hasNestedScrollingParent(1)) {
            this.scroller.springBack(newScrollX, newScrollY, 0, 0, 0, getScrollRange());
        }
        // The clamped position goes to onOverScrolled. Callers learn how much was actually
        // consumed by comparing getScrollY before and after this call.
        onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);
        return clampedX || clampedY;
    }

    /**
     * Serves as the upper bound for both clamping and spring-back.
     */
    public int getScrollRange() {
        return computeVerticalScrollRange();
    }

    /**
     * Advances one fling frame. Example: the scroller moves from 300 to 340, so dy is 40. The
     * parent pre-consumes 10, leaving 30. This view scrolls 20 before reaching the bottom, leaving
     * 10, which is offered to the parent. If the parent takes those 10, the fling continues; any
     * remainder aborts it.
     */
    @Override
    public final void computeScroll() {
        if (this.scroller.isFinished()) {
            return;
        }
        this.scroller.computeScrollOffset();
        int y = this.scroller.getCurrY();
        int dy = y - this.lastScrollY;
        this.lastScrollY = y;
        // The shared array may still hold a value from an earlier dispatch, which would otherwise
        // be subtracted here.
        this.scrollConsumed[1] = 0;
        this.childHelper.dispatchNestedPreScroll(0, dy, this.scrollConsumed, null, 1);
        dy -= this.scrollConsumed[1];
        if (dy != 0) {
            int oldY = getScrollY();
            // With no over-scroll allowance, the y here is clamped to [0, range].
            overScrollCompat(0, dy, getScrollX(), oldY, 0, getScrollRange(), 0, 0);
            int myConsumed = getScrollY() - oldY;
            dy -= myConsumed;
            this.scrollConsumed[1] = 0;
            this.childHelper.dispatchNestedScroll(0, 0, 0, dy, this.scrollOffset, 1, this.scrollConsumed);
            dy -= this.scrollConsumed[1];
        }
        // A leftover delta means neither this view nor a parent could take it, so the fling and
        // its type-1 nested scroll end.
        if (dy != 0) {
            this.scroller.abortAnimation();
            this.childHelper.stopNestedScroll(1);
        }
        // Schedules the next frame for as long as the scroller is still running.
        if (!this.scroller.isFinished()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return SCROLL_AXIS_VERTICAL;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // A move during an ongoing drag is taken at once, without further processing.
        if (action == MotionEvent.ACTION_MOVE && this.isBeingDragged) {
            return true;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = (int) ev.getY();
                this.activePointerId = ev.getPointerId(0);
                if (this.velocityTracker == null) {
                    this.velocityTracker = VelocityTracker.obtain();
                } else {
                    this.velocityTracker.clear();
                }
                this.velocityTracker.addMovement(ev);
                // Refreshing the scroller first means a touch that lands during a running fling
                // counts as a drag immediately.
                this.scroller.computeScrollOffset();
                this.isBeingDragged = !this.scroller.isFinished();
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive after UP or CANCEL, while no pointer is tracked, are ignored.
                if (this.activePointerId == -1) {
                    break;
                }
                int activePointerIndex = ev.findPointerIndex(this.activePointerId);
                if (activePointerIndex == -1) {
                    Log.e("NestedWebView", "Invalid pointerId=" + this.activePointerId + " in onInterceptTouchEvent");
                    break;
                }
                int y = (int) ev.getY(activePointerIndex);
                int dy = Math.abs(y - this.lastMotionY);
                if (dy > this.touchSlop && (getNestedScrollAxes() & SCROLL_AXIS_VERTICAL) == 0) {
                    this.isBeingDragged = true;
                    this.lastMotionY = y;
                    if (this.velocityTracker == null) {
                        this.velocityTracker = VelocityTracker.obtain();
                    }
                    this.velocityTracker.addMovement(ev);
                    this.nestedYOffset = 0;
                    // Once dragging starts, ancestors are asked not to intercept for the rest of
                    // the gesture.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.isBeingDragged = false;
                this.activePointerId = -1;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                // springBack returns true only when the position lies outside [0, range] and an
                // animation was started, which then needs frames.
                if (this.scroller.springBack(getScrollX(), getScrollY(), 0, 0, 0, getScrollRange())) {
                    postInvalidateOnAnimation();
                }
                stopNestedScroll();
                break;
        }
        return this.isBeingDragged;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained lazily because endDrag and requestDisallowInterceptTouchEvent
        // may have released it.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        // A copy shifted by nestedYOffset is fed to the tracker, so velocity is measured as if the
        // view had not moved with its parent. The copy is recycled at the end of the method.
        MotionEvent vtev = MotionEvent.obtain(ev);
        int actionMasked = ev.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.nestedYOffset = 0;
        }
        vtev.offsetLocation(0, this.nestedYOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a running fling stops that fling and its type-1 nested scroll,
                // and it counts as a drag straight away.
                this.isBeingDragged = !this.scroller.isFinished();
                if (this.isBeingDragged) {
                    ViewParent viewParent = getParent();
                    if (viewParent != null) {
                        viewParent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                    this.childHelper.stopNestedScroll(1);
                }
                this.lastMotionY = (int) ev.getY();
                this.activePointerId = ev.getPointerId(0);
                this.childHelper.startNestedScroll(SCROLL_AXIS_VERTICAL, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int actionIndex = ev.getActionIndex();
                this.lastMotionY = (int) ev.getY(actionIndex);
                this.activePointerId = ev.getPointerId(actionIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                int activePointerIndex = ev.findPointerIndex(this.activePointerId);
                if (activePointerIndex == -1) {
                    Log.e("NestedWebView", "Invalid pointerId=" + this.activePointerId + " in onTouchEvent");
                    break;
                } else {
                    int y = (int) ev.getY(activePointerIndex);
                    // A positive deltaY means the finger moved up. Example: lastMotionY 500 and y
                    // 480 give deltaY 20, which scrolls the content down by 20.
                    int deltaY = this.lastMotionY - y;
                    // The parent may take part of the delta first. Its window shift is added to
                    // nestedYOffset.
                    if (this.childHelper.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset, 0)) {
                        deltaY -= this.scrollConsumed[1];
                        this.nestedYOffset += this.scrollOffset[1];
                    }
                    // Crossing the slop starts the drag, and the slop is removed from the delta so
                    // the content does not jump. Example: touchSlop 16 and deltaY 25 leave 9 to
                    // scroll.
                    if (!this.isBeingDragged && Math.abs(deltaY) > this.touchSlop) {
                        ViewParent viewParent = getParent();
                        if (viewParent != null) {
                            viewParent.requestDisallowInterceptTouchEvent(true);
                        }
                        this.isBeingDragged = true;
                        if (deltaY > 0) {
                            deltaY -= this.touchSlop;
                        } else {
                            deltaY += this.touchSlop;
                        }
                    }
                    if (this.isBeingDragged) {
                        // Subtracting the window shift keeps the next delta relative to where the
                        // view now sits on screen.
                        this.lastMotionY = y - this.scrollOffset[1];
                        int oldY = getScrollY();
                        // When the scroll is clamped with no touch-type parent, velocity samples
                        // are discarded, so lifting at that edge starts no fling from earlier
                        // movement.
                        if (overScrollCompat(0, deltaY, 0, oldY, 0, getScrollRange(), 0, 0)
                                && !this.childHelper.hasNestedScrollingParent(0)) {
                            this.velocityTracker.clear();
                        }
                        // What this view actually moved is reported as consumed, and the rest of
                        // the delta goes to the parent as unconsumed.
                        int myConsumed = getScrollY() - oldY;
                        this.scrollConsumed[1] = 0;
                        this.childHelper.dispatchNestedScroll(0, myConsumed, 0, deltaY - myConsumed, this.scrollOffset, 0, this.scrollConsumed);
                        this.lastMotionY -= this.scrollOffset[1];
                        this.nestedYOffset += this.scrollOffset[1];
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // Re-reads the position of whichever pointer is now active after the hand-off.
                this.lastMotionY = (int) ev.getY(ev.findPointerIndex(this.activePointerId));
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at maximumVelocity. It is negated
                // because an upward finger velocity (negative) scrolls the content down
                // (positive).
                this.velocityTracker.computeCurrentVelocity(1000, this.maximumVelocity);
                int velocityY = (int) this.velocityTracker.getYVelocity(this.activePointerId);
                if (Math.abs(velocityY) > this.minimumVelocity) {
                    int flingVelocity = -velocityY;
                    // The parent gets the first chance at the fling. If it does not take it, this
                    // view flings with an open y range and half the view height as over-scroll,
                    // and computeScroll clamps each frame. lastScrollY is seeded so the first
                    // frame's delta starts from the current position.
                    if (!dispatchNestedPreFling(0, flingVelocity)) {
                        dispatchNestedFling(0, flingVelocity, true);
                        this.scroller.fling(getScrollX(), getScrollY(), 0, flingVelocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, getHeight() / 2);
                        this.childHelper.startNestedScroll(SCROLL_AXIS_VERTICAL, 1);
                        this.lastScrollY = getScrollY();
                        postInvalidateOnAnimation();
                    }
                } else if (this.scroller.springBack(getScrollX(), getScrollY(), 0, 0, 0, getScrollRange())) {
                    postInvalidateOnAnimation();
                }
                // endDrag stops only the type-0 nested scroll, so the fling started just above
                // keeps its type-1 scroll.
                this.activePointerId = -1;
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel, the position springs back only if a drag was in progress.
                if (this.isBeingDragged && this.scroller.springBack(getScrollX(), getScrollY(), 0, 0, 0, getScrollRange())) {
                    postInvalidateOnAnimation();
                }
                this.activePointerId = -1;
                endDrag();
                break;
        }
        // endDrag may already have released the tracker during UP or CANCEL.
        if (this.velocityTracker != null) {
            this.velocityTracker.addMovement(vtev);
        }
        vtev.recycle();
        // The event still reaches WebView's own handling; its internal scroll requests arrive
        // through overScrollBy.
        return super.onTouchEvent(ev);
    }

    /**
     * These NestedScrollingChild overrides pass type 0 (touch) to the helper. The fling path calls
     * the helper directly with type 1.
     */
    @Override
    public final boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public final void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }

    @Override
    public final boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0);
    }

    @Override
    public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, 0);
    }

    @Override
    public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * During a drag, scroll requests arriving here are ignored, so vertical movement comes only
     * from onTouchEvent's own overScrollCompat calls. The method returns true in every case.
     */
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (!this.isBeingDragged) {
            overScrollCompat(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY);
        }
        return true;
    }

    @Override
    public final boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Releasing the tracker here is safe because onTouchEvent obtains a new one when it needs it.
     */
    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept && this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
