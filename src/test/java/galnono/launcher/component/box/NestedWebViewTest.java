package galnono.launcher.component.box;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedWebViewTest {

    /**
     * This must exceed the touch slop, or the expected scroll would be zero or negative.
     */
    private static final int DRAG = 200;

    private NestedScrollView page;
    private NestedWebView webView;
    private long time;

    // Drags a finger up the web view by DRAG pixels and returns how far the page scrolled.
    private int dragPage(boolean nestedScrollingEnabled) {
        // Each call builds fresh views and overwrites the fields, so later steps act on the last
        // drag's views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new NestedScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        webView = new NestedWebView(activity, null);
        webView.setNestedScrollingEnabled(nestedScrollingEnabled);
        // Robolectric's WebView has no content and measures to nothing: a tall view below it makes the page tall.
        content.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 3000 px is taller than the screen, so the page has room to scroll DRAG pixels.
        content.addView(new View(activity), LayoutParams.MATCH_PARENT, 3000);
        page.addView(content);
        activity.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();

        // The web view moves up with the page: a finger at screen y is at y plus the page's scroll in the view.
        time = SystemClock.uptimeMillis();
        touch(webView, time, MotionEvent.ACTION_DOWN, 400 + page.getScrollY());
        // Part of the drag is used up crossing the touch slop. With a 16 px slop, the page scrolls
        // 184.
        touch(webView, time + 50, MotionEvent.ACTION_MOVE, 400 - DRAG / 2 + page.getScrollY());
        touch(webView, time + 100, MotionEvent.ACTION_MOVE, 400 - DRAG + page.getScrollY());
        return page.getScrollY();
    }

    private static void touch(View view, long time, int action, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, 100, y, 0);
        // This goes straight to the web view's own handling, not through the page's dispatch and
        // interception.
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragScrollsTheEnclosingPageByTheDragLessTheTouchSlop() {
        int touchSlop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();
        assertEquals(DRAG - touchSlop, dragPage(true));
    }

    @Test
    public void pageStaysWhenNestedScrollingIsDisabled() {
        assertEquals(0, dragPage(false));
    }

    @Test
    public void pageDoesNotFlingItselfWhenTheWebViewTakesTheFling() {
        int scrolled = dragPage(true);
        // Lifting at the last move's place and time leaves the upward velocity from the moves, so
        // a fling starts.
        touch(webView, time + 100, MotionEvent.ACTION_UP, 400 - DRAG + scrolled);
        // Had the page been told the fling went unconsumed, it would fling too and move on its next frame.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        page.computeScroll();
        assertEquals(scrolled, page.getScrollY());
    }
}
