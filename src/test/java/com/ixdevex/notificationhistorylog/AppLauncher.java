/*
 * Drives real activities under Robolectric with native graphics, moving on only after idling the
 * main looper so posted work can start the next screen. show prints a screen and draws it to a
 * numbered PNG. follow takes the intent the last screen started and builds that activity. The
 * shots counter is the one state shared across calls.
 */
package com.ixdevex.notificationhistorylog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevex.notificationhistorylog.service.NotificationsListenerServicee;
import com.ixdevex.notificationhistorylog.views.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (AppController, then the launcher SplashScreenActivity) and follows
 * the screens it opens: the splash, the intro on the first run, Home after it; then a second start.
 * Prints each screen's visible texts and writes a screenshot to target/screenshots/.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Numbers the screenshots across the whole run, so file names sort in the order the screens
     * were shown.
     */
    private int shots;

    @Test
    public void launch() throws Exception {
        System.out.println("== First start");
        Activity intro = follow(show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
        // Tap through the slides to the last one
        androidx.viewpager.widget.ViewPager pager = intro.findViewById(R.id.slider_view_pager);
        // Starts at 1 because the first slide is already showing: with 4 slides, 3 clicks reach
        // the last. Idling after each click lets the work it posted finish before the next click.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            intro.findViewById(R.id.next_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        show(intro);
        // Its button opens the notification-access settings; the user switches access on and comes back
        View action = intro.findViewById(R.id.action_button);
        action.performClick();
        // getNextStartedActivity hands over the intent the click started and takes it off the
        // queue, so follow later sees only newer ones.
        Intent settings = shadowOf(intro).getNextStartedActivity();
        System.out.println("   (opens " + settings.getAction() + "; access switched on there)");
        // The settings screen is never run, so the grant is written straight into the secure
        // setting as "package/class" of the listener service.
        Settings.Secure.putString(intro.getContentResolver(), "enabled_notification_listeners",
                intro.getPackageName() + "/" + NotificationsListenerServicee.class.getName());
        // Delivers the result as if the user came back from settings, so the intro can look at its
        // access again before it is shown.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_OK, null);
        show(intro);
        // The same button, now with access on; follow picks up the screen this click opens.
        action.performClick();
        follow(intro);
        System.out.println("== Second start");
        // A fresh splash within the same test, so what the first run saved is still there for it
        // to read.
        follow(show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
    }

    /** Waits for the activity to hand on, then starts and shows the activity it opened. */
    private Activity follow(Activity from) throws Exception {
        // Advances the looper's clock by two seconds rather than sleeping, so work posted with a
        // delay of up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Nothing was started in that time; the caller gets null.
        if (intent == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs work the new activity posted while starting, before it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return show(controller.get());
    }

    private Activity show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("-- " + name + "  (title: " + activity.getTitle() + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // Measure and layout are forced at a fixed 1080 by 1920 so the decor view always draws at
        // the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Pre-increment makes the first file 1-SplashScreenActivity.png.
        File file = new File(dir, (++shots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
        return activity;
    }

    private void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
