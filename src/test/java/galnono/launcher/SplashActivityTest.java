/*
 * Robolectric tests that start whatever activity the app's launch intent names and check its
 * splash behaviour and chosen theme. launch() resolves that activity and runs it through create,
 * start and resume, giving a new instance on every call. The splash test pauses frames before
 * launching, then idles the main looper up to the 1500 ms mark. The theme test writes the "config"
 * preferences and adds the night qualifier between launches, so each launch sees the settings
 * written before it.
 */
package galnono.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Loads the class named in the launch intent's component; asSubclass throws ClassCastException
     * if that class is not an Activity.
     */
    private static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Fill-after keeps the view at the animation's end state, and the duration hint counts start
     * offset and repeats, so each animation ends by the time the splash finishes.
     */
    private static void assertAnimatesWithin1500ms(View view) {
        Animation animation = view.getAnimation();
        assertTrue(animation.getFillAfter());
        assertTrue(animation.computeDurationHint() <= 1500);
    }

    @Test
    public void launcherShowsAnimatedSplashAndFinishesAfter1500ms() throws Exception {
        // Frames advance the clock only when the test does, so the animations don't run it past the 1.5 s.
        ShadowChoreographer.setPaused(true);
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        assertAnimatesWithin1500ms(splash.findViewById(R.id.imageView));
        assertAnimatesWithin1500ms(splash.findViewById(R.id.textView));

        // Idling 1499 ms and then 1 ms more pins the finish to exactly 1500 ms: neither earlier
        // nor later passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void themeIsDarkWhenPrefsSayDarkOrNightModeIsOn() throws Exception {
        // With no "theme" preference stored, the default theme is used.
        assertEquals(R.style.Theme_GalnoNo, launch().getThemeResId());

        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
        config.edit().putBoolean("theme", false).commit();
        assertEquals(R.style.Dark, launch().getThemeResId());

        config.edit().putBoolean("theme", true).commit();
        // The qualifier applies only to activities launched after it, which is why it is set
        // before this launch.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(R.style.Dark, launch().getThemeResId());
    }
}
