/*
 * Runs the Android host around the app under Robolectric, so tests can drive the app as a device
 * would. start() prepares a process: it runs the startup provider, gives every media source a
 * fixed duration, and builds one uncreated instance of each manifest service, registering its
 * binder. open, follow, leave and comeBack move activities through their lifecycle and call
 * serveServices, which gives started, stopped and self-stopped services their callbacks. idle and
 * idleFor wait for the app's threads and drain the main looper. The static maps below hold running
 * services, prepared services and open controllers, so each test must call finish() last to
 * restore captured static fields and empty those maps.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.AdServerStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOfflineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.activities.ListOnlineActivity;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.AdsConstant;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ads.IntertestialAdManager;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOffline;
import com.rentezo.faresabbad.quranmp3offlinecomplete.services.ServiceOnline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, for the launcher and the tests: what Android does around the app. It gives
 * each test a fresh process, runs the startup provider, plays every media source as a one-minute track,
 * creates, starts, binds and stops the services the app asks for, and starts the activities the
 * app starts.
 */
public final class AppHost {
    /**
     * Every media source reports this duration, which is 60,000 ms or one minute, so playback
     * positions and track completion can be predicted in tests.
     */
    public static final int TRACK_MS = 60_000;
    /**
     * The mutable static fields of these classes make up the app's per-process state. The static
     * block records them and finish() writes them back, so a class with such state that is not
     * listed here keeps its values from one test to the next.
     */
    private static final Class<?>[] PROCESS_STATE = {App.class, ServiceOffline.class, ServiceOnline.class,
            ListOfflineActivity.class, ListOnlineActivity.class, IntertestialAdManager.class, ApplovinUtils.class,
            AdsConstant.class, AdServerStandIn.class};
    /**
     * Maps each recorded field to its value when AppHost was initialized, after that class's own
     * static initializer had run.
     */
    private static final Map<Field, Object> INITIAL = new HashMap<>();
    /**
     * Services that are running, keyed by class. An entry is added on the first start and removed
     * when the service is destroyed.
     */
    private static final Map<Class<? extends Service>, Service> services = new HashMap<>();
    /**
     * Services that have been built but not yet created, one per declared class, whose binders are
     * already registered for bindService. An entry moves to services on the first start.
     */
    private static final Map<Class<? extends Service>, Service> prepared = new HashMap<>();
    /**
     * Controllers opened through open(). leave and comeBack find an activity here by identity.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The last exception that no thread caught. idle() turns it into a test failure, and finish()
     * clears it.
     */
    private static Throwable crash;

    static {
        try {
            for (Class<?> type : PROCESS_STATE) {
                for (Field field : type.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    // Only static fields that are not final are captured. A final static field
                    // keeps the same object across tests, together with whatever that object
                    // contains.
                    if (Modifier.isStatic(mods) && !Modifier.isFinal(mods)) {
                        field.setAccessible(true);
                        // Reading a static field initializes its class, so the value recorded is
                        // the one that class's static initializer left.
                        INITIAL.put(field, field.get(null));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What Android does when the process starts: the startup provider runs, and media can play.
     */
    public static Application start() {
        // An exception that no thread catches ends the process; idle() reports it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // Runs androidx.startup's provider as the platform does at process start, so the
        // initializers the manifest declares run before any activity is opened.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // File-descriptor sources become DataSource keys built from their offset, for example
        // "asset@0". ShadowMediaPlayer can then match them, because the provider below accepts any
        // key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source prepares with no delay and lasts TRACK_MS, whatever its key.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        try {
            // Reads the services the manifest declares, so each has a prepared instance before the
            // app can bind to it.
            for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
                // The Intent only carries the class name through serviceClass, which loads the
                // class.
                prepare(serviceClass(new Intent().setClassName(app(), info.name)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return app();
    }

    /**
     * Ends the process: the next test's app starts with static state as at class load, as in a
     * new process. Robolectric keeps classes loaded between tests, so each test calls this last.
     */
    public static void finish() {
        try {
            for (Map.Entry<Field, Object> entry : INITIAL.entrySet()) {
                entry.getKey().set(null, entry.getValue());
            }
            // Resets the process lifecycle singleton to a state in which no activity has started,
            // with a new registry, so the next test's first activity starts the process lifecycle
            // from the beginning.
            Object owner = ProcessLifecycleOwner.get();
            set(owner, "startedCounter", 0);
            set(owner, "resumedCounter", 0);
            set(owner, "pauseSent", true);
            set(owner, "stopSent", true);
            set(owner, "registry", new LifecycleRegistry((LifecycleOwner) owner));
            // Clearing AppInitializer's singleton makes the next start() build a new one, so the
            // startup initializers run again for the new Application.
            Field initializer = AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            initializer.set(null, null);
            // FileProvider keeps each authority's folders, which lie under this process's data.
            Field sharedFolders = FileProvider.class.getDeclaredField("sCache");
            sharedFolders.setAccessible(true);
            ((Map<?, ?>) sharedFolders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        crash = null;
        services.clear();
        prepared.clear();
        activities.clear();
        FirebaseRemoteConfig.getInstance().setServerValues(null);
        AdServerStandIn.shownOver().clear();
    }

    /**
     * Looks only at fields declared by target's own class. A field inherited from a superclass
     * throws NoSuchFieldException, which finish() wraps in IllegalStateException.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Launches the LAUNCHER activity that the manifest names, as the home screen would.
     */
    public static Activity launch() {
        // Resolves the activity that has the MAIN action and the LAUNCHER category within this
        // package, as the manifest declares it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        // Makes the component explicit, because open() loads the activity class from the
        // component's name.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open(main);
    }

    /**
     * Opens the activity of the intent: created, started (with the services it starts and binds),
     * resumed and shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name an explicit component, since the class is loaded by name from
            // it.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Services are served between start() and postCreate/resume. Services started or bound
            // in onCreate or onStart are therefore created before the activity resumes, and their
            // connections are delivered by the idle() below.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start();
            serveServices();
            controller.postCreate(null).resume().visible();
            // Kept so that leave and comeBack can find this activity's controller.
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the latest of the app's own activities that it started and that is not open yet (the
     * newest first, as Robolectric lists them), past any system screen, or returns null.
     */
    public static <T extends Activity> T follow() {
        Intent next;
        // Each call removes one intent from Robolectric's queue, newest first. Intents without a
        // component or for another package are dropped for good, and the loop returns null once
        // the queue is empty.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                return open(next);
            }
        }
        return null;
    }

    /**
     * Stops the activity on top, as leaving it does; the services it bound are unbound.
     */
    public static void leave(Activity activity) {
        // Matches by identity. An activity that was not opened through open() is passed over, but
        // idle() still runs.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop();
            }
        }
        idle();
    }

    /**
     * Brings a stopped activity back to the front, as returning to the app does.
     */
    public static void comeBack(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                // Services are served between restart and resume, following the same order as
                // open().
                controller.restart();
                serveServices();
                controller.resume();
            }
        }
        idle();
    }

    /**
     * Runs the services the app started or stopped since the last call, as Android does: created,
     * then each start command, then bound.
     */
    public static void serveServices() {
        Intent started;
        // Holds the intent taken just before, so that a bind entry following its start can be
        // recognised.
        Intent previous = null;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists each bindService intent as a start too; the app binds with the
            // intent it has just started, so that second entry is the same object.
            boolean bindOnly = started == previous;
            previous = started;
            if (bindOnly) {
                continue;
            }
            Class<? extends Service> type = serviceClass(started);
            Service service = services.get(type);
            // On the first start the prepared instance is used, because its binder is the one
            // registered for bindService. It gets onCreate, then one start command, then onBind.
            // The binder onBind returns is not used.
            if (service == null) {
                service = prepared.remove(type);
                services.put(type, service);
                service.onCreate();
                service.onStartCommand(started, 0, 1);
                service.onBind(started);
            } else {
                // For a service already running, only another start command is sent, always with
                // flags 0 and startId 1.
                service.onStartCommand(started, 0, 1);
            }
        }
        Intent stopped;
        // Stops the services the app stopped through stopService.
        while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
            stopService(serviceClass(stopped));
        }
        // Iterates over a copy of the keys, because stopService removes entries from services
        // during the loop.
        for (Class<? extends Service> type : new ArrayList<>(services.keySet())) {
            // Also stops services that stopped themselves.
            if (shadowOf(services.get(type)).isStoppedBySelf()) {
                stopService(type);
            }
        }
    }

    private static void stopService(Class<? extends Service> type) {
        // Does nothing when the service is not running, so stopping it twice destroys it only
        // once.
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
            // Prepares a new instance, so the next start gets a fresh service with a newly
            // registered binder, as a recreated Android service would.
            prepare(type);
        }
    }

    /**
     * Robolectric's bindService looks up the binder when it is called, so each service the manifest
     * declares is built ahead, and the binder it will return from onBind is handed over then.
     * Connections are delivered on the main looper, after the service has been served.
     */
    private static void prepare(Class<? extends Service> type) {
        // Gives a constructed instance on which onCreate has not been called.
        Service service = Robolectric.buildService(type).get();
        prepared.put(type, service);
        for (Field field : type.getDeclaredFields()) {
            // Binder fields are read right after construction. A binder assigned later, for
            // example in onCreate, is not the one registered, and a field still null registers
            // null.
            if (IBinder.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    ComponentName name = new ComponentName(app(), type);
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, (IBinder) field.get(service));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Returns null when no service of that class is running.
        return (T) services.get(type);
    }

    /**
     * The callback of the service's media session, which a media controller's commands reach
     * through the system (Robolectric has no media session service to carry them).
     */
    public static MediaSessionCompat.Callback mediaSessionCallback(Service service) {
        try {
            // Reads the service's own private field named mediaSession, then MediaSessionCompat's
            // internal mImpl, and calls getCallback on it reflectively. If any of these is
            // missing, the error is rethrown as IllegalStateException.
            Field sessionField = service.getClass().getDeclaredField("mediaSession");
            sessionField.setAccessible(true);
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object session = impl.get(sessionField.get(service));
            return (MediaSessionCompat.Callback) session.getClass().getMethod("getCallback").invoke(session);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what is due on the main looper, once the app's own background threads (the services'
     * playlist loads, the ads SDK's start) have finished.
     */
    public static void idle() {
        // Runs three rounds, because draining the looper can start new threads or services, and
        // serving services can post more work to the looper.
        for (int i = 0; i < 3; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // App threads are picked out by their default name, Thread-N, and by this test's
                // class loader. Each is joined for at most 5 seconds, so a thread still running
                // after that is not waited for any longer.
                if (thread.getName().matches("Thread-\\d+") && thread.getContextClassLoader() == AppHost.class.getClassLoader()) {
                    try {
                        thread.join(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that join cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Checked before the looper runs, so an exception from a background thread fails the
            // test at the point where it is awaited.
            if (crash != null) {
                throw new AssertionError("the app's process crashed", crash);
            }
            shadowOf(Looper.getMainLooper()).idle();
            serveServices();
        }
    }

    /**
     * Lets time pass on the main looper.
     */
    public static void idleFor(long ms) {
        // Time advances in 100 ms steps, and services are served after each step. A request that
        // is not a multiple of 100 is rounded up: 250 gives steps at 0, 100 and 200, which is 300
        // ms. A value of 0 or less only idles.
        for (long step = 0; step < ms; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            serveServices();
        }
        idle();
    }

    /**
     * The texts of the shown views under root, one a line.
     */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone hides its whole subtree, including visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Texts come depth first, in the order of child indexes.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
