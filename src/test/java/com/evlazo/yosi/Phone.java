package com.evlazo.yosi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric lacks, and no more: it creates each service that the app
 * starts and delivers its intent (an IntentService's worker runs to its end), destroys a service
 * that has stopped itself, gives a bound client the real AudioService's binder, and plays the
 * decoder's part for MediaPlayer (every data source lasts as long as the bundled tones); rotate()
 * brings back a managed dialog across a rotation, as the framework does.
 * mediaStore() mounts external storage and registers the phone's media store (authority "media"):
 * insert keeps the values and returns content://media/external/audio/media/<id>, getType answers
 * the row's mime_type and query the row itself.
 */
final class Phone {
    /**
     * Length in ms of every track, since each data source reports it as its duration.
     */
    static final int TRACK_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with every delivery, so stopSelf with an older id never matches the latest start.
     */
    private int lastStartId;

    static Phone install() {
        Phone phone = new Phone();
        // Duration TRACK_MILLIS, preparation delay 0, for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Created now so that binding and service() both reach this one instance; the app and the
        // tests see the same player.
        AudioService player = phone.service(AudioService.class);
        shadowOf(phone.app).setComponentNameAndServiceForBindService(
                new ComponentName(phone.app, AudioService.class), player.onBind(new Intent()));
        return phone;
    }

    static void mediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    static final class MediaStoreProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copied, so later changes to the caller's values leave the stored row as inserted.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            ContentValues row = row(uri);
            if (row == null) {
                return null;
            }
            // The columns are whatever keys insert received; projection, selection and order are
            // ignored.
            String[] columns = row.keySet().toArray(new String[0]);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(values);
            return cursor;
        }

        private ContentValues row(Uri uri) {
            long id = ContentUris.parseId(uri);
            // An id of 0, or one past the last insert, gives null.
            return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** The running instance of a service, created as the phone would on its first start. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only onCreate runs here; onStartCommand comes from deliver().
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every service start that the app has asked for, until it asks for no more. */
    void run() {
        idle();
        Intent intent;
        // Loops because a delivered start can ask for further starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent, true);
            idle();
        }
    }

    /** Starts one intent's service; with wait, its IntentService worker runs to its end first. */
    void deliver(Intent intent, boolean wait) {
        Class<?> serviceClass;
        try {
            // Only explicit intents can be delivered; without a component this throws.
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(serviceClass.asSubclass(Service.class));
        int startId = ++lastStartId;
        service.onStartCommand(intent, 0, startId);
        if (wait && service instanceof IntentService) {
            // An IntentService handles its intents on its own looper, so idling that looper runs
            // every queued intent.
            shadowOf(workerLooper((IntentService) service)).idle();
            // A stopSelf with the latest id ends the service. Removing it means the next start
            // creates a new instance, as on a device.
            if (shadowOf(service).getStopSelfId() == startId) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /** Runs the main thread's due work, then waits (10 s at most) until the condition holds. */
    static void settle(BooleanSupplier condition) {
        // Real time, because the condition may wait on work that runs off the main looper.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recreates the activity as a rotation does, and shows again the managed dialog that was
     * showing, which Robolectric's own showDialog does not save and restore.
     */
    static <A extends Activity> A rotate(ActivityController<A> controller) {
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        // Only a dialog that was still showing is shown again after the turn.
        boolean showing = id != null && shadowOf(controller.get()).getDialogById(id).isShowing();
        A activity = controller.recreate().get();
        if (showing) {
            activity.showDialog(id);
        }
        return activity;
    }

    static Looper workerLooper(IntentService service) {
        try {
            // This is the framework IntentService's private field; the lookup throws if that name
            // is absent.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
