package com.selletor.ebook.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The start: runs the app under Robolectric as its host. Not a test (surefire's default includes
 * leave it out); run it with {@code mvn test -Dtest=AppLauncher [-Dlaunch.…]}.
 * <p>
 * System properties:
 * <ul>
 * <li>launch.activity: Activity class (default: the manifest's launcher)</li>
 * <li>launch.action, launch.data: the Intent's action and data URI</li>
 * <li>launch.extras: {@code key=value;key:int=1;key:bool=true;key:long=2}; in them and in launch.data,
 *     {@code {sdcard}} stands for the device's external storage folder</li>
 * <li>launch.wait: milliseconds the main looper runs after the start and after each step (default 3000)</li>
 * <li>launch.steps: in order, each on the topmost window that has its target (a platform id as
 *     {@code android:button1}); an Activity that a step starts is started in turn and the next
 *     steps act on it:
 *     <ul>
 *     <li>{@code click:id} clicks a view; {@code text:Some text} taps the shown view or list row with that text</li>
 *     <li>{@code row:id=N} taps row N (from 0) of the list, grid or gallery</li>
 *     <li>{@code menu:id} picks a shown, enabled item of the options menu; {@code menu:} lists them</li>
 *     <li>{@code type:id=text} types into the field; {@code type:=text} into the focused field of the topmost window</li>
 *     <li>{@code key:KEYCODE_BACK} presses a key on the topmost window</li>
 *     <li>{@code tap:id}, {@code tap:id@left} (or {@code @center}, {@code @right}: that third of the view),
 *         {@code tap:X,Y} (on the topmost window): a finger down and up</li>
 *     <li>{@code touch:id}: a finger held down for 100 ms; {@code longpress:id}: held past the long-press time</li>
 *     <li>{@code swipe:id=left} (or {@code right}): a finger moved across the view that way</li>
 *     <li>{@code seek:id=N}: the seek bar's thumb dragged to the value N</li>
 *     <li>{@code wait:ms} runs the main looper</li>
 *     </ul></li>
 * <li>launch.png: where the PNG of the screen goes (default target/launch.png)</li>
 * <li>launch.packages: {@code a.b.c,d.e} packages installed on the device besides the app</li>
 * <li>launch.sdcard: a folder whose files are copied onto the device's external storage (the SD card) first</li>
 * </ul>
 * As a device would, the host gives each shown SurfaceView a surface to draw on and shows its
 * last frame, runs each GLSurfaceView's renderer on the looper's frames (see HostGLSurfaceView), draws the shown windows at each step
 * of the looper's clock, keeps the app's Activities in a task (one started for a result knows its
 * caller, which gets the result when it finishes; a finished one returns to the one below), runs
 * the app's services that it starts or binds, prints each Intent that leaves the app
 * ({@code == outside: ACTION DATA}), readies the speech engine (Japanese and English voices) and
 * prints what the app speaks ({@code == spoken: text}). At the end it prints the view tree (class,
 * id name, text) of the shown Activity and of each window over it (dialogs, popups) and the last
 * toast, and saves a PNG of the screen with those windows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(context);
    private final long waitMs = Long.getLong("launch.wait", 3000);
    /** The task: the Activities shown, the top one first. */
    private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
    /** The Intent each Activity started for a result was started with. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    private final Set<ComponentName> bound = new HashSet<>();
    private final List<Object> connections = new ArrayList<>();
    private final Map<ComponentName, Integer> starts = new HashMap<>();
    private int startId;
    private TextToSpeech speech;
    private int spoken;

    @Test
    public void launch() throws Exception {
        Intent intent = startIntent();
        if (intent == null) {
            return;
        }
        prepareDevice();
        start(intent, null);
        Activity activity = follow();
        String steps = System.getProperty("launch.steps", "");
        for (String step : steps.split(";")) {
            if (step.isEmpty() || activity == null) {
                continue;
            }
            System.out.println("== step " + step);
            perform(activity, step);
            idle(waitMs);
            activity = follow();
        }
        if (activity != null) {
            print(activity);
        }
    }

    /** The installed packages, the user's files on the SD card, the speech engine's voices and the app's services. */
    private void prepareDevice() throws Exception {
        for (String name : System.getProperty("launch.packages", "").split(",")) {
            if (!name.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(context.getPackageManager()).installPackage(info);
            }
        }
        String sdcard = System.getProperty("launch.sdcard");
        if (sdcard != null) {
            Path from = new File(sdcard).toPath();
            Path to = Environment.getExternalStorageDirectory().toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            System.out.println("== sdcard: " + sdcard + " copied to " + to);
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // a binding to one of the app's services connects to the service itself, created for it
        device.setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceInfo[] declared = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            device.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
                private IBinder bind() {
                    bound.add(name);
                    return binders.computeIfAbsent(name, n -> AppLauncher.this.service(new Intent().setComponent(n)).onBind(new Intent().setComponent(n)));
                }

                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    IBinder service = bind();
                    return service == null ? null : service.queryLocalInterface(descriptor);
                }

                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    return bind().transact(code, data, reply, flags);
                }
            });
        }
    }

    /**
     * Plays the task's part after each step: starts in turn each Activity that the shown one
     * started (or prints an Intent that leaves the app), and returns from each finished one to
     * the one below it, handing over its result. Returns the Activity now shown.
     */
    private Activity follow() {
        while (!task.isEmpty()) {
            ShadowActivity.IntentForResult next = device.getNextStartedActivityForResult();
            device.getNextStartedActivity();
            if (next != null) {
                Intent intent = next.intent;
                ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
                if (intent.getComponent() == null && resolved != null) {
                    intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                }
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(context.getPackageName())) {
                    System.out.println("== outside: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent())
                            + " " + (intent.getData() != null ? intent.getData() : ""));
                } else {
                    start(intent, next.requestCode >= 0 ? intent : null);
                }
                continue;
            }
            ActivityController<? extends Activity> top = task.peek();
            if (!top.get().isFinishing()) {
                return top.get();
            }
            Activity done = top.get();
            Intent request = close(task.pop());
            if (task.isEmpty()) {
                System.out.println("== the app has no screen left");
                return null;
            }
            ActivityController<? extends Activity> below = task.peek();
            if (below.get().isFinishing()) {
                continue; // it ends in turn, unshown
            }
            if (stopped.remove(below.get())) {
                below.restart();
            }
            if (request != null) {
                shadowOf(below.get()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            below.resume();
            System.out.println("== back to " + below.get().getClass().getName());
            idle(waitMs);
        }
        return null;
    }

    /** Ends a finished Activity (onPause, onStop, onDestroy as due); returns the Intent it was started for a result with. */
    private Intent close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (!stopped.remove(activity)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        System.out.println("== finished " + activity.getClass().getName());
        return requests.remove(activity);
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
            intent.setData(Uri.parse(data.replace("{sdcard}", Environment.getExternalStorageDirectory().getPath())));
        }
        for (String extra : System.getProperty("launch.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] key = extra.substring(0, eq).split(":");
            String value = extra.substring(eq + 1).replace("{sdcard}", Environment.getExternalStorageDirectory().getPath());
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

    /**
     * Starts the Activity over the shown one, which pauses (and stops, unless the new one is a
     * floating window). As the device's task does, an Activity already in the task takes the
     * Intent as a new one where the flags or its launch mode say so (single top, clear top, single task).
     */
    private void start(Intent intent, Intent request) {
        String className = intent.getComponent().getClassName();
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = Class.forName(className).asSubclass(Activity.class);
            launchMode = context.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (ClassNotFoundException | NoClassDefFoundError | PackageManager.NameNotFoundException e) {
            System.out.println("== could not start " + className + ": the class is not in the build (" + e + ")");
            return;
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        ActivityController<? extends Activity> same = null;
        for (ActivityController<? extends Activity> c : task) {
            same = same == null && c.get().getClass() == cls && !c.get().isFinishing() ? c : same;
        }
        if (same != null && singleTop && (clearTop || same == task.peek())) {
            while (task.peek() != same) {
                task.peek().get().finish();
                close(task.pop());
            }
            System.out.println("== new intent for " + className + " " + intent);
            if (stopped.remove(same.get())) {
                same.restart();
            } else {
                same.pause();
            }
            same.newIntent(intent).resume();
            idle(waitMs);
            return;
        }
        ActivityController<? extends Activity> caller = task.peek();
        if (caller != null) {
            caller.pause();
        }
        System.out.println("== starting " + className + " " + intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (request != null) {
            shadowOf(controller.get()).setCallingActivity(caller.get().getComponentName());
            requests.put(controller.get(), request);
        }
        task.push(controller);
        controller.create();
        if (controller.get().isFinishing()) {
            stopped.add(controller.get()); // finished in onCreate: a device destroys it without starting it
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        if (caller != null && !controller.get().getWindow().isFloating()) {
            caller.stop();
            stopped.add(caller.get());
        }
        idle(waitMs);
    }

    private void perform(Activity activity, String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        int eq = arg.indexOf('=');
        String name = eq < 0 ? arg : arg.substring(0, eq);
        String value = eq < 0 ? "" : arg.substring(eq + 1);
        switch (verb) {
            case "click":
                find(activity, arg).performClick();
                break;
            case "text":
                tapText(activity, arg);
                break;
            case "row":
                tapRow((AdapterView<?>) find(activity, name), Integer.parseInt(value));
                break;
            case "menu":
                menu(activity, arg);
                break;
            case "type": {
                List<View> windows = windows(activity);
                View root = windows.get(windows.size() - 1);
                View field = !name.isEmpty() ? find(activity, name)
                        : root.findFocus() instanceof EditText ? root.findFocus() : first(root, v -> v instanceof EditText);
                ((TextView) field).setText(value);
                break;
            }
            case "key": {
                List<View> windows = windows(activity);
                View root = windows.get(windows.size() - 1);
                int code = KeyEvent.keyCodeFromString(arg);
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "tap":
            case "touch":
            case "longpress": {
                long hold = verb.equals("tap") ? 0 : verb.equals("touch") ? 100 : ViewConfiguration.getLongPressTimeout() + 100;
                String[] at = arg.split("@");
                if (at[0].matches("\\d+,\\d+")) {
                    List<View> windows = windows(activity);
                    String[] xy = at[0].split(",");
                    finger(windows.get(windows.size() - 1), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), Float.parseFloat(xy[0]), hold);
                } else {
                    View view = find(activity, at[0]);
                    String third = at.length > 1 ? at[1] : "center";
                    float x = view.getWidth() * (third.equals("left") ? 1 : third.equals("right") ? 5 : 3) / 6f;
                    finger(view, x, view.getHeight() / 2f, x, hold);
                }
                break;
            }
            case "swipe": {
                View view = find(activity, name);
                float left = view.getWidth() / 6f;
                float right = view.getWidth() * 5 / 6f;
                boolean toLeft = value.equals("left");
                finger(view, toLeft ? right : left, view.getHeight() / 2f, toLeft ? left : right, 0);
                break;
            }
            case "seek": {
                SeekBar bar = (SeekBar) find(activity, name);
                float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                int range = Math.max(1, bar.getMax() - bar.getMin());
                float from = bar.getPaddingLeft() + track * (bar.getProgress() - bar.getMin()) / range;
                float to = bar.getPaddingLeft() + track * (Integer.parseInt(value) - bar.getMin()) / range;
                finger(bar, from, bar.getHeight() / 2f, to, 0);
                break;
            }
            case "wait":
                idle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * A finger on the view's window, as the device reports it: down at (x, y) of the view, held for
     * the given time, moved to toX in steps of a frame each and lifted.
     */
    private void finger(View view, float x, float y, float toX, long hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(motion(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y));
        idle(hold);
        for (int i = 1; i <= 4 && toX != x; i++) {
            idle(25);
            root.dispatchTouchEvent(motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0] + x + (toX - x) * i / 4, at[1] + y));
        }
        root.dispatchTouchEvent(motion(down, SystemClock.uptimeMillis() + 25, MotionEvent.ACTION_UP, at[0] + toX, at[1] + y));
    }

    private static MotionEvent motion(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /** Taps the shown view with the text: a list row by its list, as a touch on the row does; another view by the clickable view that holds it. */
    private void tapText(Activity activity, String text) {
        List<View> windows = windows(activity);
        View view = null;
        for (int i = windows.size() - 1; i >= 0 && view == null; i--) {
            view = withText(windows.get(i), text);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view with the text \"" + text + "\" on screen");
        }
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        return first(view, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
    }

    /** Taps row N of the list with its own view, brought into view first as a scroll would. */
    private void tapRow(AdapterView<?> list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle(100);
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Opens the options menu of the Activity that has the keys (the one in the innermost shown
     * window, such as an ActivityGroup's tab) as a device does, and picks the item if it is shown
     * and enabled; otherwise prints the items that are.
     */
    private void menu(Activity activity, String name) {
        View content = innermost(activity.getWindow().getDecorView(), android.R.id.content);
        Activity owner = content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
                ? activityOf(((ViewGroup) content).getChildAt(0).getContext()) : null;
        Activity target = owner != null ? owner : activity;
        MenuBuilder menu = new MenuBuilder(target);
        boolean open = target.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && target.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        if (open) {
            target.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        StringBuilder shown = new StringBuilder();
        MenuItem chosen = null;
        for (int i = 0; open && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                chosen = item.isEnabled() && idName(item.getItemId()).equals(name) ? item : chosen;
                shown.append(' ').append(idName(item.getItemId())).append(" \"").append(item.getTitle()).append('"')
                        .append(item.isEnabled() ? "" : " (disabled)");
            }
        }
        if (chosen != null) {
            target.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
        } else {
            System.out.println("== menu of " + target.getClass().getSimpleName() + (name.isEmpty() ? "" : " has no enabled item " + name)
                    + ":" + (shown.length() == 0 ? " (none shown)" : shown));
        }
        if (open) {
            target.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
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

    private String idName(int id) {
        try {
            String pkg = context.getResources().getResourcePackageName(id);
            return (pkg.equals("android") ? "android:" : "") + context.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** The shown view with the id, in the topmost window that has one. */
    private View find(Activity activity, String name) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = findIn(windows.get(i), id(name));
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view with id " + name + " on screen");
    }

    /**
     * The Activity's window and the windows shown over it (dialogs, popups), bottom to top as the
     * window manager stacks them: not those of the Activities below it in the task.
     */
    private List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            Activity owner = activityOf(root.getContext());
            boolean below = false;
            for (ActivityController<? extends Activity> c : task) {
                below |= c.get() != activity && (c.get() == owner || c.get().getWindow().getDecorView() == root);
            }
            if (root != decor && root.getVisibility() == View.VISIBLE && !below) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Like findViewById, but also inside embedded windows (an ActivityGroup's tabs), shown views first. */
    private static View findIn(View view, int id) {
        return first(view, v -> v.getId() == id);
    }

    /** The shown view with the id that lies deepest (in the innermost embedded window). */
    private static View innermost(View view, int id) {
        View found = view.getId() == id && view.isShown() ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View inner = innermost(((ViewGroup) view).getChildAt(i), id);
            found = inner != null ? inner : found;
        }
        return found;
    }

    /** The first shown view, in the tree's order, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (match.test(view) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives each shown SurfaceView its surface as a device does once the window is laid out:
     * Robolectric's holder gets a buffer (see Frames) and the callbacks hear of the surface and its
     * size; the view then punches its hole in the window, over the surface. A GLSurfaceView's
     * renderer gets a frame (see HostGLSurfaceView).
     */
    private static void surfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            ShadowSurfaceView shadow = Shadow.extract(view);
            if (!(shadow.getFakeSurfaceHolder() instanceof Frames)) {
                Frames frames = new Frames();
                shadow.getFakeSurfaceHolder().getCallbacks().forEach(frames::addCallback);
                ReflectionHelpers.setField(ShadowSurfaceView.class, shadow, "fakeSurfaceHolder", frames);
            }
            Frames frames = (Frames) shadow.getFakeSurfaceHolder();
            Bitmap back = frames.back;
            if (back == null || back.getWidth() != view.getWidth() || back.getHeight() != view.getHeight()) {
                frames.back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                for (SurfaceHolder.Callback callback : new ArrayList<>(frames.getCallbacks())) {
                    if (back == null) {
                        callback.surfaceCreated(frames);
                    }
                    callback.surfaceChanged(frames, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
                ReflectionHelpers.setField(SurfaceView.class, view, "mDrawFinished", true);
            }
            if (shadow instanceof HostGLSurfaceView) {
                ((HostGLSurfaceView) shadow).frame();
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A surface: lockCanvas draws on its buffer, unlockCanvasAndPost shows the buffer as its frame. */
    private static final class Frames extends ShadowSurfaceView.FakeSurfaceHolder {
        volatile Bitmap back;
        volatile Bitmap shown;

        @Override
        public Canvas lockCanvas() {
            Bitmap b = back;
            return b == null ? null : new Canvas(b);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = back.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap b = back;
            return b == null ? null : new Rect(0, 0, b.getWidth(), b.getHeight());
        }
    }

    /** Draws the last frame of each shown surface in the window, where its view lies. */
    private static void drawFrames(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()
                && ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder() instanceof Frames) {
            Bitmap shown = ((Frames) ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder()).shown;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (shown != null) {
                canvas.drawBitmap(shown, at[0], at[1], null);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            drawFrames(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /**
     * Runs the services the app started: each is created once (onCreate) and gets each start
     * (onStartCommand, which hands an IntentService's work to its worker); a service stopped by
     * itself or by the app ends (onDestroy) unless the app has bound it.
     */
    private void services() {
        int binds = 0;
        List<?> bindings = device.getBoundServiceConnections();
        synchronized (bindings) {
            for (Object connection : bindings) {
                if (!connections.contains(connection)) {
                    connections.add(connection);
                    binds++;
                }
            }
        }
        for (Intent intent; (intent = device.getNextStartedService()) != null; ) {
            ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
            ComponentName name = intent.getComponent() != null ? intent.getComponent()
                    : resolved != null ? new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name) : null;
            if (name == null || !name.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            if (binds > 0 && intent.filterEquals(new Intent().setComponent(name))) {
                binds--; // the entry of a binding
                continue;
            }
            starts.put(name, ++startId);
            service(intent).onStartCommand(intent, 0, startId);
        }
        for (Intent intent; (intent = device.getNextStoppedService()) != null; ) {
            stopService(intent.getComponent());
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            // stopSelf(id) stops only when no later start has come
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == starts.getOrDefault(name, 0))) {
                stopService(name);
            }
        }
    }

    private Service service(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
            System.out.println("== service " + name.getClassName());
        }
        return service.get();
    }

    private void stopService(ComponentName name) {
        if (services.containsKey(name) && !bound.contains(name)) {
            services.remove(name).destroy();
            binders.remove(name);
            System.out.println("== service " + name.getClassName() + " ended");
        }
    }

    /** The speech engine connects (onInit) as a device's does; the text spoken is printed. */
    private void speech() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != speech) {
            speech = engine;
            spoken = 0;
            if (shadowOf(engine).getOnInitListener() != null) {
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        }
        List<String> said = speech == null ? List.of() : shadowOf(speech).getSpokenTextList();
        for (; spoken < said.size(); spoken++) {
            System.out.println("== spoken: " + said.get(spoken));
        }
    }

    /**
     * Runs the main looper and its clock for the given time in steps, letting the app's threads
     * run between them; each step runs the services and the speech engine and draws the shown
     * windows, their surfaces included, as a display frame would.
     */
    private void idle(long ms) {
        Bitmap frame = null;
        for (long t = 0; t < ms; t += 25) {
            Activity shown = task.isEmpty() ? null : task.peek().get();
            if (shown != null && !shown.isDestroyed()) {
                for (View root : windows(shown)) {
                    surfaces(root);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            services();
            speech();
            if (shown != null && !shown.isDestroyed()) {
                for (View root : windows(shown)) {
                    if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                        frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    }
                    root.draw(new Canvas(frame));
                }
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
        List<View> windows = windows(activity);
        System.out.println("== screen of " + activity.getClass().getName());
        for (View root : windows) {
            if (root != windows.get(0)) {
                System.out.println("== window " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
            }
            printTree(root, 0);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // the screen: the window of the Activity below a floating one, then each window in its place
        if (activity.getWindow().isFloating() && task.size() > 1) {
            windows.add(0, new ArrayList<>(task).get(1).get().getWindow().getDecorView());
        }
        String png = System.getProperty("launch.png", "target/launch.png");
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows) {
            WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) root.getLayoutParams() : new WindowManager.LayoutParams();
            Rect place = new Rect();
            Gravity.apply(lp.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, width, height), lp.x, lp.y, place);
            // the surfaces lie under their window, which shows them through the holes their views punch
            canvas.save();
            canvas.translate(place.left, place.top);
            drawFrames(root, canvas);
            Bitmap layer = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(layer));
            canvas.drawBitmap(layer, 0, 0, null);
            canvas.restore();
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
            line.append(" #").append(idName(view.getId()));
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(' ').append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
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
