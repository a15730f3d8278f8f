/*
 * Runs the app under Robolectric with native graphics against ContentServer, as a guided walk
 * through its screens. start opens MainActivity, or the activity that a start.uri link resolves
 * to. For each label in start.taps it finds a shown view by its text or description, clicks it or
 * its nearest clickable ancestor (or touches it when there is none), and follows any in-app
 * activity that opens. After each step show waits for the screen to settle, prints its text and
 * writes a numbered PNG. launch, waitForScreen and screenText are package-visible, and the other
 * screen tests reuse them.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README: {@code mvn -q test -Dtest=Start}): starts the stand-in content server, launches
 * MainActivity (with {@code -Dstart.uri=<link>}, the activity that the link's VIEW intent opens), waits
 * until the screen has loaded, prints the text on screen and writes a screenshot to target/screens/.
 * With {@code -Dstart.taps=Skip,Harbor Lights,...} it then taps, one after the other, the views showing
 * those texts (or described so), following the screens they open, and shows each screen in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void start() throws Exception {
        Idle.freshStores();
        String uri = System.getProperty("start.uri", "");
        String name = uri.isEmpty() ? "main" : uri.replaceAll("[^A-Za-z0-9-]+", "_");
        // With no link, MainActivity is named outright; otherwise a VIEW intent on the link goes
        // through launch, which resolves it.
        Activity activity = launch(uri.isEmpty() ? new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        show(activity, name);

        int step = 0;
        // An unset property splits to one empty string, and doubled commas give more, so empty
        // entries are skipped.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            View view = find(activity, tap);
            // A label found nowhere on screen ends the run here with that label in the message.
            assertNotNull("Nothing on screen to tap named " + tap, view);
            View clickable = view;
            // Walks up from the matched view, often a TextView inside a clickable row, to the
            // first clickable ancestor. The loop ends at null when the parent is not a View, as at
            // the view root.
            while (clickable != null && !clickable.isClickable()) {
                clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
            }
            System.out.println("Tap " + tap);
            if (clickable != null) {
                clickable.performClick();
            } else {
                touch(view);
            }
            // Runs the work the click queued, so any startActivity it makes is recorded before the
            // check below.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the shadow's queue, so each one is
            // followed once. When nothing starts, or the intent leads outside the app, the same
            // activity is shown again.
            Intent next = shadowOf(activity).getNextStartedActivity();
            Activity opened = next == null ? null : launch(next);
            activity = opened != null ? opened : activity;
            // Steps count from 1, so the screenshots are name.png, then name-1.png, name-2.png and
            // so on.
            show(activity, name + "-" + ++step);
        }
    }

    /** A touch (down and up) at the view's centre, for a view that turns the page on a touch, not a click. */
    private static void touch(View view) {
        int[] at = new int[2];
        // Uses window coordinates to match events sent to the root view. For example, a view at
        // (100, 200) that is 80 by 40 is touched at (140, 220).
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share one down time, and the up comes 50 ms later, so together they form a
        // single tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the app's activity that the intent names or resolves to; null (and says so) for another app's. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // Flags 0 match any activity for the intent, not only those in the default category.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("Opens outside the app: " + intent);
            return null;
        }
        // Makes the intent explicit before it is handed to the activity that is built.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen, prints its text and writes its screenshot (with a dialog over it). */
    private static void show(Activity activity, String name) throws Exception {
        List<String> text = waitForScreen(activity);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (String line : text) {
            System.out.println("  " + line);
        }
        // For the reader, it also prints the last-read page stored for the intent's work id, or
        // null when none is stored.
        if (activity instanceof ReaderActivity) {
            String workId = activity.getIntent().getStringExtra("workId");
            ReaderStore.ReadPosition position = ReaderStore.getInstance(activity).getLastRead(workId);
            System.out.println("  (reading " + workId + " at page " + (position == null ? null : position.pageId) + ")");
        }

        Bitmap bitmap = draw(activity);
        File file = new File("target/screens", name + ".png");
        // Creates target/screens, relative to the working directory, when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    /**
     * Draws the activity's window and a dialog over it, as a frame on a device would: the host draws
     * none itself, and what scrolls into place (the drawer) moves on only when drawn.
     */
    private static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: a 1080 by 1920 window and an 800 by 600 dialog
            // shift the canvas by (140, 660).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }

    /** The first shown view, in a dialog over the activity first, whose text or description is the given one. */
    private static View find(Activity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A shown dialog is searched first, so a label present both in it and behind it resolves
        // to the dialog's view.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // The search is depth first, parent before children, so the first match in view order
        // wins. A hidden group's subtree is still walked, but isShown keeps its children from
        // matching.
        if (view.isShown() && (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, moving its clock on (animations, delayed posts) and drawing a frame each
     * step, until no progress spinner shows and the text on screen has stayed the same for a second
     * (at most 20 s); returns that text.
     */
    static List<String> waitForScreen(Activity activity) throws InterruptedException {
        List<String> text = new ArrayList<>();
        int same = 0;
        // Each round moves the looper clock 100 ms and sleeps 100 ms of real time so that other
        // threads can progress. same counts rounds in a row with unchanged text and no spinner, so
        // ten rounds (one second) end the wait, and 200 rounds cap it at 20 s. The text is
        // returned even when the cap is hit.
        for (int i = 0; i < 200 && same < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawing each round is what moves drawn-only motion, such as the drawer's, along.
            draw(activity);
            Thread.sleep(100);
            List<String> now = screenText(activity);
            // Any change in the text, or a shown spinner, resets the count to zero.
            same = now.equals(text) && !spinning(activity.getWindow().getDecorView()) ? same + 1 : 0;
            text = now;
        }
        return text;
    }

    /** The text of the shown TextViews of the activity and of a dialog over it, in view order. */
    static List<String> screenText(Activity activity) {
        List<String> text = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text;
    }

    private static void collect(View view, List<String> text) {
        // Empty TextViews are left out, and a TextView's own subtree is not visited.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static boolean spinning(View view) {
        // Only indeterminate bars count, so a determinate bar never holds the wait. Only the
        // activity's views are searched, not a dialog's.
        if (view instanceof ProgressBar && view.isShown() && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
