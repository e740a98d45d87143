package com.melvaren.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here (not a test): README's start runs it. Like Android, it creates the
 * Application from the manifest, opens the launcher activity, delivers the services the app starts
 * or binds, and opens each activity the app itself starts next. For each screen it prints the
 * activity and its visible texts and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String LAUNCHER = "com.melvaren.app.ui.splash.SplashActivity";
    private static final int MAX_SCREENS = Integer.getInteger("host.screens", 8);
    private static final long WAIT_MS = Long.getLong("host.wait", 8000);

    private final List<ActivityController<?>> open = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[host] application " + app.getClass().getName());
        bindServices(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, LAUNCHER));
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            Class<? extends Activity> cls = activityClass(intent.getComponent().getClassName());
            if (cls == null) {
                System.out.println("[host] stops: " + intent.getComponent().getClassName() + " is not in the build yet");
                return;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            open.add(controller);
            Intent next = waitForNext(app);
            print(screen, controller.get(), new File(dir, screen + "-" + cls.getSimpleName() + ".png"));
            if (next == null) {
                System.out.println("[host] the app opens no further screen by itself; it stays on " + cls.getSimpleName());
            }
            intent = next;
        }
    }

    /** Runs the main looper and the services the app starts until it opens an activity or the wait is over. */
    private Intent waitForNext(Application app) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock goes with the wait, so the app's delayed posts run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                startService(service);
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("[host] service " + cls.getSimpleName() + " " + intent.getAction());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] service not in the build yet: " + intent.getComponent());
        }
    }

    /** Bound services of the manifest answer bindService, as the system would. */
    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) throws Exception {
        PackageManager pm = app.getPackageManager();
        ServiceInfo[] services = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (services == null) {
            return;
        }
        for (ServiceInfo info : services) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
                Intent intent = new Intent(app, cls);
                Service service = Robolectric.buildService(cls, intent).create().get();
                IBinder binder = service.onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
                }
            } catch (Throwable e) {
                // a started-only service, or one not in the build yet
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void print(int screen, Activity activity, File png) throws Exception {
        System.out.println("[host] screen " + screen + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("[host]   " + text);
        }
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host]   saved " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
