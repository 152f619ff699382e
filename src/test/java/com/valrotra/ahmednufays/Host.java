/*
 * Moves the app forward by hand so that tests run in a fixed order. The constructor clears static
 * state, starts the shared server once, registers the duration and tags of every asset and served
 * audio file, and binds the two services. Afterwards everything goes through step, which until,
 * tick, settle and advance all call: it hands queued starts to onStartCommand, drains the main
 * looper and destroys IntentServices that have finished. A media source is keyed either by its URL
 * or by a digest of its first 4096 bytes, so a file maps to one entry however the app opens it.
 */
package com.valrotra.ahmednufays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: started services are delivered
 * to the app's service classes (an IntentService that stopped itself after its last request is
 * destroyed), bound services hand their binders to the screens, media sources and their tags are
 * made known to the shadows, and the loopers are idled. The start and the tests share it.
 */
public final class Host {
    /**
     * The paths are relative to the working directory the tests run in; the audio folder under WWW
     * backs the localhost URLs registered below.
     */
    static final File WWW = new File("stubs/www"), ASSETS = new File("src/main/assets");
    /**
     * It is static, so one server on the fixed port serves every Host in the JVM.
     */
    private static StubServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, created on first use, so binds and starts reach the
     * same object until step destroys it.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Stores the last start id given to each service, so that step can tell whether stopSelf named
     * the latest request.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
    private final Map<String, Integer> durations = new HashMap<String, Integer>();
    /**
     * Counts up across all services, like the ids that onStartCommand receives.
     */
    private int startId;

    Host() throws IOException {
        freshProcess();
        if (server == null) {
            server = new StubServer(8765, WWW);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric names a descriptor source with this string, so an asset opened by descriptor
        // matches the fd: key registered below from the same bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd:" + digest(read(fd, offset)));
        for (File file : ASSETS.listFiles()) {
            know("fd:" + digest(Files.readAllBytes(file.toPath())), Files.readAllBytes(file.toPath()));
        }
        for (File file : new File(WWW, "audio").listFiles()) {
            know("http://localhost:8765/audio/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // Binding creates each service now, so a bindService for one of these actions hands out
        // the same instance that step later starts.
        bind(AudioService.class, "com.valrotra.ahmednufays.audio.action.START", "com.valrotra.ahmednufays.audio.action.PLAY");
        bind(AudioCacheService.class, "com.example.app.AudioCache.action.START");
    }

    /**
     * Each test runs as a new process of the app would: the singletons it kept are dropped.
     */
    private static void freshProcess() {
        try {
            for (String[] field : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                    {AudioService.class.getName(), "instance"}, {AudioCacheService.class.getName(), "cacheMaps"},
                    {Audio270714_PlaylistManager.class.getName(), "currentPlaylist"},
                    {Podcast30573_PlaylistManager.class.getName(), "currentPlaylist"},
                    {Audioplayer_1585685471_97331a3e01_PlaylistManager.class.getName(), "loadedPlaylist"}}) {
                // Every field is static, so set(null, null) clears it on the class; a missing
                // field makes the constructor throw IllegalStateException.
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    StubServer server() {
        return server;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Only create is run here, because step delivers started intents itself.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Delivers the services started so far and runs what the main looper holds.
     */
    boolean step() {
        boolean busy = false;
        // Drains every queued start, including starts issued by a delivered one, before the looper
        // runs; any delivery marks the step as busy.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                lastStartId.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Work pending on the looper also counts as busy, and it is read before idle runs that
        // work.
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // The values are copied to an array because the loop removes entries from the map.
        for (Service service : services.values().toArray(new Service[0])) {
            // A service is destroyed only if its stopSelf id equals the last id it was given, so a
            // later start keeps it alive; once removed, the next start creates a fresh instance.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && lastStartId.get(service) != null && shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                service.onDestroy();
                services.remove(service.getClass());
                lastStartId.remove(service);
            }
        }
        return busy;
    }

    /**
     * Runs the app until the condition holds; fails after ten seconds.
     */
    void until(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time, and each tick sleeps 10 ms, so roughly a
        // thousand ticks run before the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            tick();
        }
        // A final step delivers whatever the last tick started, even when the condition held at
        // once.
        step();
    }

    /**
     * Ten milliseconds pass, on the main looper's clock and in real time.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        step();
        pause(10);
    }

    /**
     * Runs the app until nothing has happened for a quarter of a second.
     */
    void settle() {
        long quietSince = System.currentTimeMillis();
        // Only this loop's own step resets the timer, and the step inside tick is ignored, so the
        // loop ends 250 ms of wall time after the last busy step seen here.
        while (System.currentTimeMillis() - quietSince < 250) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            tick();
        }
    }

    /**
     * Lets playback time pass.
     */
    void advance(long ms) {
        // The clock moves in 100 ms slices with no real sleep: 1200 runs 12 slices and 1250 runs
        // 13.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
        }
    }

    /**
     * Opens the audio screen and waits for its list.
     */
    ActivityController<Audio270714> openAudio() {
        ActivityController<Audio270714> controller = Robolectric.buildActivity(Audio270714.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits only for a first row; a test that needs the full list waits for it separately.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller;
    }

    /**
     * Lays the screen out at the given size, as the window would.
     */
    static void layout(Activity activity, int width, int height) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs make the root take the given size, whatever its layout params are.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /**
     * Opens the activity the app started last, as Android would.
     */
    Activity openStartedActivity() {
        // Takes the next start from the shadow's queue and builds that activity with its intent,
        // so the activity receives the intent's extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Duration from the WAV header, and the ID3v1 tag at the end of the file.
     */
    private void know(String source, byte[] file) {
        // Bytes 28 to 30 are read as a little-endian byte rate, and the audio is taken to be the
        // file minus the 44-byte header and the 128-byte tag: 88,372 bytes at 44,100 per second
        // give 88,200 * 1000 / 44,100 = 2000 ms.
        int byteRate = (file[28] & 255) | (file[29] & 255) << 8 | (file[30] & 255) << 16;
        durations.put(source, (int) ((file.length - 44 - 128) * 1000L / byteRate));
        // ISO-8859-1 maps each byte to one char, so the char offsets below are byte offsets.
        String tag = new String(file, file.length - 128, 128, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (tag.startsWith("TAG")) {
            DataSource ds = DataSource.toDataSource(source);
            // ID3v1 stores title, artist and album in 30 bytes each after the three-byte marker,
            // then the year in 4 bytes.
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, field(tag, 3, 30));
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(tag, 33, 30));
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(tag, 63, 30));
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, field(tag, 93, 4));
        }
    }

    private static String field(String tag, int start, int length) {
        // Unused bytes in a fixed-width field are NULs or spaces, and both are removed.
        return tag.substring(start, start + length).replace("\0", "").trim();
    }

    /**
     * Live streams last an hour; files are read for their length; anything else can't be played.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name;
        try {
            // The key is private, so reflection reads the string the source was built from: a URL,
            // a path or an fd: digest.
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            name = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (name.endsWith("/stream")) {
            return new ShadowMediaPlayer.MediaInfo(3600000, 50);
        }
        if (!durations.containsKey(name)) {
            // An unknown source is read once and cached by know; if it cannot be opened, the
            // method returns null, which marks the source as unplayable.
            try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
                know(name, Playlist.PlaylistExpander.readAll(in));
            } catch (IOException e) {
                return null;
            }
        }
        return new ShadowMediaPlayer.MediaInfo(durations.get(name), 50);
    }

    private static byte[] read(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(4096, channel.size() - offset));
            channel.read(buffer, offset);
            return buffer.array();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An asset's descriptor points into the app's package, so sources are told apart by their
     * first bytes.
     */
    private static String digest(byte[] data) {
        // Only the first 4096 bytes are hashed, so a whole asset read from disk and a descriptor
        // read from its start give the same key.
        data = java.util.Arrays.copyOf(data, Math.min(4096, data.length));
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
