package com.selletor.ebook.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric as its host. Not a test (surefire's default includes
 * leave it out); run it with {@code mvn test -Dtest=AppLauncher [-Dlaunch.…]}.
 * <p>
 * System properties:
 * <ul>
 * <li>launch.activity: Activity class (default: the manifest's launcher)</li>
 * <li>launch.action, launch.data: the Intent's action and data URI</li>
 * <li>launch.extras: {@code key=value;key:int=1;key:bool=true;key:long=2}</li>
 * <li>launch.wait: milliseconds the main looper runs after the start and after each step (default 3000)</li>
 * <li>launch.steps: {@code click:idname;menu:idname;type:idname=text;key:KEYCODE_BACK;wait:ms}, in order
 *     (a platform id as {@code android:button1});
 *     an Activity that a step starts is started in turn and the next steps act on it</li>
 * <li>launch.png: where the PNG of the window goes (default target/launch.png)</li>
 * </ul>
 * As a device would, the host reports each SurfaceView's surface as created, draws the shown
 * window at each step of the looper's clock, and starts each Activity that the shown one starts.
 * Prints the visible view tree (class, id name, text), a showing dialog's tree and the last toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long waitMs = Long.getLong("launch.wait", 3000);
    private Activity shown;

    @Test
    public void launch() throws Exception {
        Intent intent = startIntent();
        if (intent == null) {
            return;
        }
        Activity activity = follow(start(intent));
        String steps = System.getProperty("launch.steps", "");
        for (String step : steps.split(";")) {
            if (step.isEmpty() || activity == null) {
                continue;
            }
            System.out.println("== step " + step);
            perform(activity, step);
            idle(waitMs);
            activity = follow(activity);
        }
        if (activity != null) {
            print(activity);
        }
    }

    /** Starts in turn each Activity that the given one starts, as a device would; returns the last. */
    private Activity follow(Activity activity) {
        while (activity != null) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("== started " + next.getComponent().getClassName());
            Activity started = start(next);
            if (started == null) {
                break;
            }
            activity = started;
        }
        return activity;
    }

    private Intent startIntent() throws Exception {
        String name = System.getProperty("launch.activity");
        Intent intent;
        if (name == null || name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent();
            intent.setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        }
        String action = System.getProperty("launch.action");
        if (action != null) {
            intent.setAction(action);
        }
        String data = System.getProperty("launch.data");
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        for (String extra : System.getProperty("launch.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] key = extra.substring(0, eq).split(":");
            String value = extra.substring(eq + 1);
            String type = key.length > 1 ? key[1] : "string";
            switch (type) {
                case "int": intent.putExtra(key[0], Integer.parseInt(value)); break;
                case "long": intent.putExtra(key[0], Long.parseLong(value)); break;
                case "bool": intent.putExtra(key[0], Boolean.parseBoolean(value)); break;
                default: intent.putExtra(key[0], value); break;
            }
        }
        return intent;
    }

    private Activity start(Intent intent) {
        String className = intent.getComponent().getClassName();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            System.out.println("== could not start " + className + ": the class is not in the build (" + e + ")");
            return null;
        }
        System.out.println("== starting " + className + " " + intent);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shown = activity;
        createSurfaces(activity.getWindow().getDecorView());
        idle(waitMs);
        return activity;
    }

    private void perform(Activity activity, String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click":
                find(activity, arg).performClick();
                break;
            case "menu":
                activity.openOptionsMenu();
                activity.getWindow().performPanelIdentifierAction(0 /* FEATURE_OPTIONS_PANEL */, id(arg), 0);
                break;
            case "type": {
                int eq = arg.indexOf('=');
                ((TextView) find(activity, arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "key": {
                int code = KeyEvent.keyCodeFromString(arg);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "wait":
                idle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private int id(String name) {
        int id = name.startsWith("android:")
                ? context.getResources().getIdentifier(name.substring(8), "id", "android")
                : context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private View find(Activity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? findIn(dialog.getWindow().getDecorView(), id(name)) : null;
        if (view == null) {
            view = findIn(activity.getWindow().getDecorView(), id(name));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + name + " on screen");
        }
        return view;
    }

    /** Robolectric gives a SurfaceView no surface: the host reports each one as created, as a device does. */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            SurfaceHolder holder = surfaceView.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /**
     * Runs the main looper and its clock for the given time in steps, letting the app's threads
     * run between them and drawing the shown window each step, as a display frame would.
     */
    /** Like findViewById, but also inside embedded windows (an ActivityGroup's tabs), shown views first. */
    private static View findIn(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findIn(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void idle(long ms) {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (shown != null && !shown.isDestroyed()) {
                View decor = shown.getWindow().getDecorView();
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void print(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getName());
        printTree(decor, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTree(dialog.getWindow().getDecorView(), 0);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("launch.png", "target/launch.png");
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== png: " + png + " (" + width + "x" + height + ")");
    }

    private void printTree(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                String pkg = context.getResources().getResourcePackageName(view.getId());
                line.append(" #").append(pkg.equals("android") ? "android:" : "")
                        .append(context.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), depth + 1);
            }
        }
    }
}
