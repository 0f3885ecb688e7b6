/*
 * Host stand-in: starts the app under Robolectric the way a phone's launcher does. It creates the
 * app from the manifest, starts the activity the intent resolves to, follows each activity the
 * app starts (handing results back to callers that asked for one) and writes a PNG of each screen
 * shown to target/screens/<n>-<Activity>.png.
 *
 *   mvn -q test -Dtest=AppStart [-Dstart.uri=talkcheez://main] [-Dstart.launches=2]
 *
 * start.uri turns the launcher intent into a VIEW intent on that URI; start.launches starts the
 * app that many times in one process, so the later starts find what the first one stored.
 * The stand-in servers run while it does; the app's log goes to standard output.
 * The user allows each permission the app asks for, unless -Dstart.permissions=deny.
 */
package com.kakao.selka.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    private static final int MAX_SCREENS = 12;

    /** The activities shown, in order, by their class names. */
    public final List<String> shown = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    private final Map<Activity, Object[]> mCallers = new HashMap<>();
    private final Set<Object> mAnswered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int mScreen;

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("start.uri");
        int launches = Integer.getInteger("start.launches", 1);
        ShadowLog.stream = System.out;
        StandInServer.start();
        try {
            for (int i = 0; i < launches; i++) {
                launch(uri == null ? launcherIntent() : viewIntent(Uri.parse(uri)));
            }
        } finally {
            StandInServer.stop();
        }
        System.out.println("shown: " + shown);
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent;
    }

    public static Intent viewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent;
    }

    /** Starts what the intent resolves to, follows the activities it starts; returns the last. */
    public Activity launch(Intent intent) throws Exception {
        Devices.install();
        return followFrom(start(intent, null, -1));
    }

    /** After the user acted on a shown screen: follows what the app starts; returns the last, or null. */
    public Activity follow() throws Exception {
        return followFrom(next());
    }

    private Activity followFrom(Activity current) throws Exception {
        Activity last = null;
        while (current != null && mScreen < MAX_SCREENS) {
            last = current;
            current = next();
        }
        return last;
    }

    private Activity start(Intent intent, Activity caller, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            throw new IllegalStateException("no activity for " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // as on a phone: the shown activity pauses, the new one comes up, then the old one stops
        List<ActivityController<? extends Activity>> covered = new ArrayList<>();
        for (ActivityController<? extends Activity> c : mControllers) {
            if (stage(c) == Stage.RESUMED) {
                c.pause();
                covered.add(c);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // as on a phone, an activity that finishes in onCreate is not started or resumed
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        mControllers.add(controller);
        for (ActivityController<? extends Activity> c : covered) {
            c.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        if (caller != null) {
            mCallers.put(activity, new Object[] {caller, requestCode, intent});
        }
        shown.add(cls.getSimpleName());
        screenshot(activity);
        return activity;
    }

    private static Stage stage(ActivityController<? extends Activity> c) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
    }

    /** Finished activities go away; when none is shown, the top one left comes back. */
    private void settle() {
        for (ActivityController<? extends Activity> c : mControllers) {
            Stage stage = stage(c);
            if (c.get().isFinishing() && stage != Stage.DESTROYED) {
                if (stage == Stage.RESUMED) {
                    c.pause();
                }
                if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
                    c.stop();
                }
                c.destroy();
            }
        }
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mControllers.get(i);
            Stage stage = stage(c);
            if (stage == Stage.RESUMED) {
                return;
            }
            if (stage == Stage.STOPPED) {
                c.restart().resume();
                return;
            }
        }
    }

    /** The next activity the app started (from any of its activities), or null. */
    private Activity next() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Map.Entry<Activity, Object[]> e : new ArrayList<>(mCallers.entrySet())) {
            if (e.getKey().isFinishing()) {
                mCallers.remove(e.getKey());
                ShadowActivity finished = shadowOf(e.getKey());
                Activity caller = (Activity) e.getValue()[0];
                shadowOf(caller).receiveResult((Intent) e.getValue()[2], finished.getResultCode(),
                        finished.getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
                // the result may finish the caller in turn, with a result for its own caller
                return next();
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            settle();
            return null;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            answerPermissions();
            return next();
        }
        // Robolectric keeps one list of requests for all activities: the caller is the top one left
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity caller = mControllers.get(i).get();
            if (caller.isFinishing()) {
                continue;
            }
            ShadowActivity shadow = shadowOf(caller);
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadow.getNextStartedActivityForResult();
                return start(next, caller, forResult.requestCode);
            }
            break;
        }
        return start(next, null, -1);
    }

    /** The user answers a permission request: allow, unless start.permissions=deny. */
    private void answerPermissions() {
        boolean allow = !"deny".equals(System.getProperty("start.permissions"));
        for (ActivityController<? extends Activity> c : mControllers) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request == null || !mAnswered.add(request)) {
                continue;
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            // as the system answers: through dispatchActivityResult, which also ends the pending
            // request, so the activity can ask again later
            Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, c.get(), "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ClassParameter.from(int.class, request.requestCode),
                    ClassParameter.from(int.class, Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, answer),
                    ClassParameter.from(String.class, "permissions answered"));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++mScreen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
