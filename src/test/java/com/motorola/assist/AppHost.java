package com.motorola.assist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.context.ContextEngineProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run, which Android and the other apps play on a device: the stand-ins of
 * the other apps and servers, services started and handed their intents, loopers run, time
 * passing, outside broadcasts delivered, alarms fired, call and context states told, what the app
 * has sent and shown, and the activity that a screen opens brought up.
 */
public final class AppHost {

    private static ShadowApplication sShadowApp;
    private static int sBroadcastsSeen;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts each run as a fresh process, registers the stand-ins of the other apps and servers
     * that the app talks to, and lets the application start (APP_STARTED loads the data file).
     */
    public static void install() {
        forgetSingletons();
        // AsyncTasks run as they are posted; their results reach the main looper as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The user has allowed the permissions that the app asks for at run time, in its
        // permission screen or the app's settings; a run without them takes them back (User.deny).
        shadowOf(app()).grantPermissions(User.RUNTIME_PERMISSIONS);

        // Context engine
        {
            com.motorola.context.ContextEngineProvider engine = Robolectric.setupContentProvider(
                    com.motorola.context.ContextEngineProvider.class,
                    com.motorola.context.ContextEngineProvider.AUTHORITY);
            // Registered under the engine's permission, as the engine guards its receiver: the app
            // sends its requests with that permission.
            RuntimeEnvironment.getApplication().registerReceiver(
                    new com.motorola.context.ContextEngineRequestReceiver(engine),
                    new android.content.IntentFilter(com.motorola.context.ContextEngineRequestReceiver.ACTION_REQUEST),
                    com.motorola.context.ContextEngineProvider.PERMISSION, null,
                    android.content.Context.RECEIVER_EXPORTED);
        }

        // Authentication service
        {
            // The authentication app: its package (with the trusted-location meta-data), its bound
            // service and its receiver of "trusted location exited", guarded by its permission.
            Application app = app();
            shadowOf(app.getPackageManager()).installPackage(
                    com.motorola.authentication.MotAuthenticationService.packageInfo());
            Intent bind = com.motorola.authentication.MotAuthenticationService.bindIntent();
            Service auth = Robolectric.buildService(
                    com.motorola.authentication.MotAuthenticationService.class, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    auth.onBind(bind));
            app.registerReceiver(new com.motorola.authentication.MotAuthenticationService.ExitReceiver(),
                    new android.content.IntentFilter(
                            com.motorola.authentication.MotAuthenticationService.ACTION_TRUSTED_LOCATION_EXITED),
                    com.motorola.authentication.MotAuthenticationService.PERMISSION, null,
                    android.content.Context.RECEIVER_EXPORTED);
        }

        // Maps web service and account service
        // The maps web service stand-in, on the address that the app's setting names.
        com.google.maps.MapsWebService.start(RuntimeEnvironment.getApplication().getString(
                com.motorola.hanashi.R.string.maps_web_service_url));
        // The account service, with no account signed in until a run signs one in.
        Robolectric.setupContentProvider(com.motorola.ccc.sso.MotorolaAccountProvider.class,
                com.motorola.ccc.sso.MotorolaAccountProvider.AUTHORITY);

        settle();
    }

    /**
     * Each test gets a new Application, but Robolectric keeps the classes, so the app's singletons
     * would still hold the previous test's context: clear them, as a new process would.
     */
    private static void forgetSingletons() {
        ClassLoader loader = AppHost.class.getClassLoader();
        for (String root : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File dir = new File(root);
            if (dir.isDirectory() && dir.getPath().endsWith("classes") && !dir.getPath().endsWith("test-classes")) {
                forgetSingletons(dir, dir.getPath().length() + 1, loader);
            }
        }
    }

    private static void forgetSingletons(File file, int prefix, ClassLoader loader) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                forgetSingletons(child, prefix, loader);
            }
            return;
        }
        String path = file.getPath();
        if (!path.endsWith(".class") || path.contains("/R$") || path.endsWith("/R.class")) {
            return;
        }
        try {
            Class<?> cls = Class.forName(path.substring(prefix, path.length() - 6).replace('/', '.'), false, loader);
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            // A class that can't be loaded here holds no singleton of this run.
        }
    }

    /**
     * Does what the platform does with pending work: starts each service that was asked for and
     * hands it its intent, delivers each broadcast that carries a MIME type, and runs every looper,
     * until nothing is left.
     */
    public static void settle() {
        Application app = app();
        ShadowApplication shadowApp = shadowOf(app);
        if (shadowApp != sShadowApp) {
            sShadowApp = shadowApp;
            sBroadcastsSeen = 0;
        }
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            List<Intent> broadcasts = shadowApp.getBroadcastIntents();
            while (sBroadcastsSeen < broadcasts.size()) {
                Intent broadcast = broadcasts.get(sBroadcastsSeen++);
                if (broadcast.getType() != null && broadcast.getComponent() == null) {
                    // Robolectric registers the manifest's receivers by their actions only, so a
                    // broadcast that carries a MIME type and names no receiver reaches none of
                    // them: each enabled manifest receiver whose filter (with its mimeType)
                    // matches gets it here.
                    deliverToManifestReceivers(app, broadcast);
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(app, intent);
                busy = true;
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    awaitWorker(looper, main);
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Waits (at most 15 s) for a worker thread's looper to run what it was given, while the main
     * looper goes on running, as on a device: a worker may wait for the main thread (a service
     * connection).
     */
    private static void awaitWorker(Looper looper, ShadowLooper main) {
        CountDownLatch done = new CountDownLatch(1);
        if (!new Handler(looper).post(done::countDown)) {
            return;
        }
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!done.await(2, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
                main.idle();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A broadcast from the platform or another app, handed as the platform hands it: to a new
     * instance of each manifest receiver that takes it, is enabled at that moment and whose
     * permission the sender holds (Robolectric's own delivery checks neither), and to each
     * receiver registered at run time; then the work it starts runs.
     */
    public static void deliver(Intent intent) {
        Application app = app();
        PackageManager pm = app.getPackageManager();
        Set<String> declared = new HashSet<>();
        try {
            for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS).receivers) {
                declared.add(receiver.name);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            throw new AssertionError(ex);
        }
        deliverToManifestReceivers(app, intent);
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (!declared.contains(wrapper.broadcastReceiver.getClass().getName())
                    && wrapper.intentFilter.matchAction(intent.getAction())) {
                wrapper.broadcastReceiver.onReceive(wrapper.context, new Intent(intent));
            }
        }
        settle();
    }

    private static void deliverToManifestReceivers(Application app, Intent broadcast) {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            String permission = info.activityInfo.permission;
            if (!enabled(app, info.activityInfo) || permission != null
                    && app.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                BroadcastReceiver receiver = Class.forName(info.activityInfo.name)
                        .asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, new Intent(broadcast));
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Whether a manifest receiver is enabled now: its set state, else its manifest's. */
    private static boolean enabled(Application app, ActivityInfo receiver) {
        int state = app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(receiver.packageName, receiver.name));
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? receiver.enabled
                : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** The enabled setting of one of the app's components (PackageManager.COMPONENT_ENABLED_STATE_*). */
    public static int componentState(Class<?> component) {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), component));
    }

    /** The broadcasts sent so far with this action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** The notification that the app shows under this id, or null. */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Lets the given time pass on the main looper (animations, delayed posts), then settles. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The pending alarms, as the alarm manager holds them. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /** The pending alarm whose broadcast has this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm manager fires the pending alarm with this action. */
    public static void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        assertNotNull("no alarm for " + action, alarm);
        fireAlarm(alarm);
    }

    /** The alarm manager fires a pending alarm. */
    public static void fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        settle();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The context engine reports a state of a publisher (config null) or of a geofence config. */
    public static void contextState(String publisher, String config, String state) {
        ContextEngineProvider.get(app()).reportState(publisher, config, state, null);
        settle();
    }

    /**
     * The phone's call state changes (TelephonyManager.CALL_STATE_*): telephony's listeners hear
     * it first, then the state is broadcast.
     */
    public static void callState(int state, String number) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, number);
        settle();
        deliver(callStateBroadcast(state, number));
    }

    /** The broadcast that telephony sends when the call state changes (TelephonyManager.CALL_STATE_*). */
    public static Intent callStateBroadcast(int state, String number) {
        String name = state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
                : TelephonyManager.EXTRA_STATE_IDLE;
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, name);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        return intent;
    }

    /** A call from the number rings, and stops ringing unanswered. */
    public static void missedCall(String number) {
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        callState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private static void startService(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException ex) {
            // Another app's service: nothing here plays it.
        }
    }

    /** Launches an activity as the launcher does, then brings up the activities it opens. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return follow(controller.get());
    }

    /**
     * Brings up each activity that the given one opens in turn, and returns the one that stays on
     * screen.
     */
    public static Activity follow(Activity activity) {
        Activity shown = activity;
        Intent next;
        while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
            ComponentName component = next.resolveActivity(shown.getPackageManager());
            if (component == null || !component.getPackageName().equals(shown.getPackageName())) {
                break;
            }
            try {
                Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                next.setComponent(component);
                shown = Robolectric.buildActivity(cls, next).setup().get();
                settle();
            } catch (ClassNotFoundException ex) {
                break;
            }
        }
        return shown;
    }

    /** The screen the last tap opened, brought up as the platform does; it must be of this type. */
    public static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from, next);
        ComponentName component = next.resolveActivity(from.getPackageManager());
        assertTrue(next + " opens " + component, component != null && type.getName().equals(component.getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, next.setComponent(component)).setup();
        settle();
        return controller;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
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
