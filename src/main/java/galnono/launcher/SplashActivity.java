/*
 * Shows a themed splash screen and closes itself shortly after. It chooses the dark style when the
 * system is in night mode or when the "theme" flag in the "config" preferences is false, then
 * inflates the layout. Next it starts separate animations on the logo image and the name text, and
 * after 1500 ms it calls finish on the main thread.
 */
package galnono.launcher;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The preference defaults to true, so without a stored value only the system night mode
        // selects the dark style.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES || !getSharedPreferences("config", MODE_PRIVATE).getBoolean("theme", true);
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(dark ? R.style.Dark : R.style.Theme_GalnoNo);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView textView = findViewById(R.id.textView);
        ImageView imageView = findViewById(R.id.imageView);

        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.logo);
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.name);

        // Fill-after keeps each view at its last animation frame instead of snapping back when the
        // animation ends.
        animation1.setFillAfter(true);
        animation2.setFillAfter(true);

        imageView.startAnimation(animation1);
        textView.startAnimation(animation2);

        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
    }
}
