/*
 * Runs the app's Activities and Services under Robolectric the way the system would. Activities
 * sit on a stack of ActivityControllers with the top last, and Services sit in a map keyed by
 * class name. Each step advances the main looper, then turns the intents the app started or
 * stopped into created Services and Activities and pops finished Activities, handing their results
 * to the parent. launch, signIn, click, tap and both waits all go through step, so calling them in
 * order is how a test moves the UI forward. Creating a Device shuts down the previous one's
 * Services, and find, tap and screen read what the top Activity shows.
 */
package com.cy_life.mobile.woxi.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Android system's part under Robolectric: starts the launcher Activity, brings up the
 * Activities and Services that the app starts, lets time pass, and reads what the screen shows.
 */
public class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so starting the same class again reuses its controller and only
     * delivers another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * top() reads the last element and throws IndexOutOfBoundsException before launch has added
     * anything.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Request code of each Activity on the stack that was started for a result. */
    private final Map<Activity, Integer> requests = new java.util.IdentityHashMap<>();
    /** The previous test's device: its services end as they would with the process. */
    private static Device last;

    /**
     * Only the latest Device is tracked in the static field, so each test's Services are destroyed
     * when the next test creates its Device.
     */
    public Device() {
        if (last != null) last.shutdown();
        last = this;
    }

    /**
     * Destroy failures are swallowed one by one so the remaining Services still get destroyed; the
     * half-second wait only runs when there were Services.
     */
    private void shutdown() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) { /* the old test's environment is gone */ }
        }
        // their threads (the login link) see the end and report it now, not into the next test
        if (!services.isEmpty()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) { /* go on */ }
        }
        services.clear();
    }

    /**
     * With no launcher intent in the manifest the test fails at once; otherwise the launcher
     * becomes the first stack entry.
     */
    public Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        open(launch, null);
        return top();
    }

    /** As a user: the launcher, past the guide, signs in; returns the main screen. */
    public Activity signIn() throws Exception {
        launch();
        step(1000);
        // The skip button is clicked only when it exists and is shown, so a launch that does not
        // show the guide also works.
        View skip = top().findViewById(com.cy_life.mobile.woxi.R.id.btn_skip_guide);
        if (skip != null && skip.isShown()) click(com.cy_life.mobile.woxi.R.id.btn_skip_guide);
        // a user the app still knows (an earlier test's sign-in) is logged in again without the login screen
        for (int t = 0; t < 20000 && !(top() instanceof com.brametra.mobile.ui.newmain.LoginActivity)
                && !(top() instanceof com.brametra.mobile.ui.newmain.MainActivity); t += 100) {
            // Steps of 100 ms, up to 20000 ms in all, until the login or the main screen is on
            // top.
            step(100);
        }
        // On the login screen the sure button is clicked without typing anything; MainActivity
        // then gets up to 30000 ms.
        if (top() instanceof com.brametra.mobile.ui.newmain.LoginActivity) click(com.cy_life.mobile.woxi.R.id.btn_sure);
        return waitFor(com.brametra.mobile.ui.newmain.MainActivity.class, 30000);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets fake and real time pass until an Activity of the given class is on top. */
    public Activity waitFor(Class<? extends Activity> cls, int maxMs) throws Exception {
        // Checks every 100 ms of looper time, so maxMs 3000 allows 30 steps; an Activity that is
        // finishing does not count, since step pops it.
        for (int t = 0; t < maxMs; t += 100) {
            if (cls.isInstance(top()) && !top().isFinishing()) return top();
            step(100);
        }
        throw new AssertionError("not reached: " + cls.getSimpleName() + "; on top: " + top().getClass().getName());
    }

    /** 100 ms of the main looper's time and some real time for the app's threads; follows starts. */
    public void step(int ms) throws Exception {
        // Advances the looper clock by ms and runs what falls due, then sleeps 20 ms of real time
        // so background threads can post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(20);
        Intent s;
        // Stops are handled before starts, so a stop and a start of the same class in one step end
        // with a freshly created Service.
        while ((s = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(s.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        while ((s = shadowOf(app).getNextStartedService()) != null) startService(s);
        // Start-for-result records are drained from the current top only, and each started intent
        // is matched to them by identity to find its request code.
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(top()).getNextStartedActivityForResult()) != null) forResult.add(r);
        Intent a;
        // Activities started in one step are opened in the order they were started, so the last
        // one ends up on top.
        while ((a = shadowOf(app).getNextStartedActivity()) != null) {
            Integer code = null;
            for (ShadowActivity.IntentForResult f : forResult) {
                if (f.intent == a) code = f.requestCode;
            }
            open(a, code);
        }
        // Finished Activities are popped one at a time from the top: the child is destroyed, the
        // parent restarted, the child's result delivered when it was started for one, then the
        // parent resumed with focus. The bottom Activity is never popped, even while finishing.
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
            child.pause().stop().destroy();
            ActivityController<? extends Activity> parent = stack.get(stack.size() - 1).restart();
            Integer code = requests.remove(child.get());
            if (code != null) {
                // The result is delivered between restart and resume, the same order Android uses,
                // so the parent sees it before its onResume.
                shadowOf(parent.get()).callOnActivityResult(code, shadowOf(child.get()).getResultCode(),
                        shadowOf(child.get()).getResultIntent());
            }
            parent.resume().windowFocusChanged(true);
        }
    }

    /** The first shown TextView (depth first) under v with exactly this text. */
    public static View find(View v, String text) {
        // A view that is not shown is skipped with its whole subtree; text is compared through
        // String.valueOf, so styled text matches its plain content.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the shown view with this text: its nearest clickable parent, or its row in a list. */
    public static void tap(Device device, View root, String text) throws Exception {
        View v = find(root, text);
        // On a miss the failure message lists every text shown on the top screen, collected
        // through screen.
        if (v == null) {
            List<String> texts = new ArrayList<>();
            device.screen(null, texts);
            throw new AssertionError("no \"" + text + "\" shown; on " + device.top() + ": " + texts);
        }
        // Climbs from the text view to the nearest ancestor with a click listener. If an
        // AdapterView is met first, the row is clicked as a list item at its position and id
        // instead. If no ancestor has a listener, the topmost view reached is clicked anyway.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                device.step(500);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        device.step(500);
    }

    /** Steps until the condition holds or maxMs of the app's time have passed. */
    public static void waitUntil(Device device, Callable<Boolean> c, int maxMs) throws Exception {
        // Checks before each 200 ms step and returns quietly when time runs out; maxMs 5000, for
        // example, allows 25 steps, so callers assert the condition again.
        for (int t = 0; t < maxMs && !c.call(); t += 200) device.step(200);
    }

    /**
     * Looks only on the top Activity and steps 100 ms afterwards so any Activity the click started
     * is opened.
     */
    public void click(int id) throws Exception {
        View v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
        v.performClick();
        step(100);
    }

    private void open(Intent intent, Integer requestCode) throws Exception {
        if (intent.getComponent() == null) return; // another app's screen (installer, browser...)
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only a singleTask target reuses an instance: the nearest live one of that class from the
        // top is brought forward, everything above it is destroyed, and the intent arrives through
        // onNewIntent. It is paused and resumed around the intent when already on top, otherwise
        // restarted.
        int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (int i = stack.size() - 1; i >= 0 && mode == ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
            if (stack.get(i).get().getClass() != cls || stack.get(i).get().isFinishing()) continue;
            boolean onTop = i == stack.size() - 1;
            while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
            if (onTop) stack.get(i).pause().newIntent(intent).resume();
            else stack.get(i).newIntent(intent).restart().resume();
            return;
        }
        // In every other case the current top is paused and stopped and a new Activity is set up
        // to resumed with window focus.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
        // The request code is stored against the new instance so step can return its result when
        // it finishes.
        if (requestCode != null) requests.put(top(), requestCode);
        // Finishing Activities below the new top are destroyed and dropped, for example one that
        // called finish() right after starting this one; the new top is kept even if it finished
        // during setup.
        List<ActivityController<? extends Activity>> live = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (!c.get().isFinishing() || c == stack.get(stack.size() - 1)) live.add(c);
            else c.destroy();
        }
        stack.clear();
        stack.addAll(live);
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        // Only the first start of a class creates the Service; every start then runs startCommand
        // with this intent, flags 0 and start id 1.
        if (c == null) {
            c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    /** What the top screen shows: its shown views with their texts; with png != null a screenshot. */
    public String screen(String png, List<String> texts) throws Exception {
        // texts collects every non-empty text found; with png null only the text dump is built.
        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        out.append("Activity    : ").append(activity.getClass().getName()).append('\n');
        dump(decor, 1, out, texts);
        // A screenshot is only taken once the decor view has a nonzero width, and missing parent
        // directories are created first.
        if (png != null && decor.getWidth() > 0) {
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File f = new File(png);
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            out.append("Screenshot  : ").append(f).append(" (").append(bmp.getWidth()).append('x')
                    .append(bmp.getHeight()).append(")\n");
        }
        return out.toString();
    }

    /**
     * Writes one indented line per shown view with a visible rect: class, resource entry name when
     * it resolves, global rect, quoted text, and whether an ImageView has a drawable. A view
     * without a visible rect is skipped together with its children.
     */
    private static void dump(View v, int depth, StringBuilder out, List<String> texts) {
        if (!v.isShown()) return;
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) { /* framework-internal id */ }
        }
        line.append(' ').append(r.toShortString());
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            line.append(" \"").append(t).append('"');
            if (t != null && t.length() > 0) texts.add(t.toString());
        }
        if (v instanceof ImageView) {
            line.append(((ImageView) v).getDrawable() == null ? " (no image)" : " (image)");
        }
        out.append(line).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out, texts);
        }
    }
}
