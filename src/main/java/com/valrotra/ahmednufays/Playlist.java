/*
 * Holds an ordered track list with a current position, which next and previous move according to
 * the repeat mode and shuffle reorders while keeping the current track. PlaylistExpander fills
 * such a list from resource arrays, fetching M3U playlist files and RSS feeds over HTTP, and build
 * copies its settings and tracks into a new Playlist. PlaylistFileIo saves a list as JSON in
 * private app storage and restores it. read must succeed before toPlaylist, which rebuilds the
 * tracks first and then restores the current index. A current index of -1 means no track is
 * current.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and its shuffle and repeat modes.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum Type { AUTOMATIC }

    enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * One generator is shared by every shuffle; prepare replaces it with a newly seeded one.
     */
    private static Random random = new Random();

    String id, title, folder, fileSuffix, artwork, trackType, description, extra, link, imageUrl,
            language;
    String ownerClassName = "";
    Type type = Type.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The methods shown keep this at -1 or at a valid index into items.
     */
    private int currentIndex = -1;

    /**
     * Starts a new shuffle sequence.
     */
    static void prepare() {
        random = new Random();
    }

    /**
     * True when an entry of the arrays is a playlist file or feed that must be fetched.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The loop goes only as far as the shorter array, and an entry with an empty file name
        // never counts, so an expandable type with no file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An invalid index, such as 5 in a three-track list, leaves no track current instead of
        // keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // The -1 guard stops "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with no uri are skipped, and the first track whose uri matches wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Lists without an id never count as the same, not even as themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same list with the same tracks in the same order.
     */
    boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // The comparison goes pair by pair by position, so the same tracks in another order do
            // not match.
            if (!items.get(i).sameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean isIdenticalTo(Playlist other) {
        // This tests reference identity, unlike isSamePlaylist and matches, which compare ids and
        // tracks.
        return this == other;
    }

    /**
     * Reorders the tracks; the current track stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // The current item is looked up again after the reorder, and its new position becomes the
        // current index.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    void previous() {
        // In a five-track list at index 0, ALL_TRACKS wraps to 4 while OFF and ONE_TRACK stay at
        // 0. From -1 the index goes to 4 in every mode.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty() && (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the track after the current one. At a track's end ONE_TRACK keeps it; at the end of
     * the list only ALL_TRACKS starts again. Returns false when there is no next track.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ended by itself; a MANUAL skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // In a three-track list at index 2, ALL_TRACKS wraps to 0 and returns true. The other
        // modes leave index 2 and return false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds lists from resource arrays, playlist files and podcast feeds.
     */
    static class PlaylistExpander {
        /**
         * The state starts PENDING. expand moves it to RUNNING and then to DONE or FAILED,
         * fromResources goes straight to DONE, and cancel sets CANCELLED at any time.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3, CANCELLED = 4;

        String id, name, folder, fileSuffix, artwork, trackType, description, extra, link, imageUrl,
                language;
        String ownerClassName = "";
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The field is volatile so that a cancel from another thread is seen by the expansion loop
         * and the feed parser.
         */
        private volatile int state = PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.name = title;
        }

        /**
         * Adds the arrays' entries as they are, without fetching anything.
         */
        PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            String[] f = r.getStringArray(files), t = r.getStringArray(titles),
                    d = r.getStringArray(descriptions), y = r.getStringArray(types);
            // The files array sets the track count. Missing titles, descriptions or types come
            // through at() as null.
            for (int i = 0; i < f.length; i++) {
                items.add(new AudioItem(f[i], at(t, i), at(d, i), AudioItem.TrackType.fromName(at(y, i))));
            }
            state = DONE;
            return this;
        }

        /**
         * Adds the entries, replacing each playlist file and feed by the tracks it lists. A
         * source that can't be fetched or read fails the whole expansion.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = RUNNING;
            try {
                // Checking the state for each entry lets cancel stop the expansion between
                // sources. Tracks added so far stay, but build then returns null.
                for (int i = 0; i < files.length && state == RUNNING; i++) {
                    AudioItem.TrackType kind = AudioItem.TrackType.fromName(at(trackTypes, i));
                    if (kind == AudioItem.TrackType.PLAYLIST) {
                        // fetch throws on HTTP 400 and above or on a network failure, which ends
                        // the loop and marks the expansion FAILED.
                        addPlaylistFile(fetch(files[i]));
                    } else if (kind == AudioItem.TrackType.PODCAST) {
                        addFeed(fetch(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), kind));
                    }
                }
                // Only RUNNING becomes DONE, so a cancel that arrived during the last entry is not
                // overwritten.
                if (state == RUNNING) {
                    state = DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = FAILED;
            }
            return this;
        }

        Playlist build() {
            // PENDING and RUNNING states still build, using whatever tracks are present.
            if (state == FAILED || state == CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Without an id the name becomes the id, and after a feed expansion that name may be
            // the channel title.
            playlist.id = id != null ? id : name;
            playlist.title = name;
            playlist.folder = folder;
            playlist.fileSuffix = fileSuffix;
            playlist.artwork = artwork;
            playlist.trackType = trackType;
            playlist.description = description;
            playlist.extra = extra;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            state = CANCELLED;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        private static String at(String[] values, int i) {
            // A null array or an index past its end gives null, so the parallel arrays may differ
            // in length.
            return values != null && i < values.length ? values[i] : null;
        }

        private static String fetch(String url) throws IOException {
            // Connecting and reading each time out after 10 s. The body is decoded as UTF-8
            // whatever charset the server declares, and the connection is released even when the
            // status check throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                return new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports its end and then closes it, so the stream passed in
            // is consumed and closed here.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }

        /**
         * An M3U file: one URL a line, each optionally after an "#EXTINF:seconds,title" line.
         */
        private void addPlaylistFile(String text) {
            // For example, '#EXTINF:123,Intro' followed by 'song.mp3' gives one URL track titled
            // 'Intro'. The title is cleared after each URL, so a later URL without its own #EXTINF
            // gets no title. Other '#' lines and blank lines are skipped, and an #EXTINF with no
            // comma clears the title.
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(line, title, null, AudioItem.TrackType.URL));
                    title = null;
                }
            }
        }

        /**
         * An RSS feed: the channel's details go onto the list, each item with an enclosure becomes
         * an episode.
         */
        private void addFeed(String text) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            // A non-null episode means the parser is inside an item. inImage marks a channel image
            // given as nested elements rather than as an href attribute.
            AudioItem episode = null;
            boolean inImage = false;
            String enclosure = null;
            // The state check lets cancel stop parsing between events.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == RUNNING; event = parser.next()) {
                // getName is null for text and other non-tag events, and null matches none of the
                // tag tests.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                        enclosure = null;
                    } else if ("image".equals(tag) && episode == null) {
                        // An image with an href attribute sets the picture directly; otherwise its
                        // nested url element supplies it.
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            imageUrl = href;
                        } else {
                            inImage = true;
                        }
                    } else if ("enclosure".equals(tag) && episode != null) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (episode != null) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next call carries on after that element.
                        String value = text(parser);
                        if ("title".equals(tag)) episode.title = value;
                        else if ("description".equals(tag)) episode.description = value;
                        else if ("pubDate".equals(tag)) episode.date = value;
                        else if ("author".equals(tag)) episode.artist = value;
                        else if ("duration".equals(tag)) episode.duration = TimeFormatter.parseDuration(value);
                    } else if (inImage) {
                        // Only the image's url element is read; its other children pass through
                        // without their text being consumed.
                        if ("url".equals(tag)) imageUrl = text(parser);
                    } else if ("title".equals(tag)) {
                        // Channel-level elements fill the list's own details. They are reached
                        // only outside items and outside an element-style image.
                        name = text(parser);
                    } else if ("description".equals(tag)) {
                        description = text(parser);
                    } else if ("link".equals(tag)) {
                        link = text(parser);
                    } else if ("language".equals(tag)) {
                        language = text(parser);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        // An item with no enclosure url, or an empty one, is dropped.
                        if (enclosure != null && enclosure.length() > 0) {
                            episode.uri = enclosure;
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
        }

        private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Reads the text of the current element and trims surrounding whitespace. nextText
            // requires the element to hold only text.
            return parser.nextText().trim();
        }
    }

    /**
     * Reads and writes a list as a JSON file in the app's private files.
     */
    static class PlaylistFileIo {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The field is volatile so that a CANCELLED set from outside is seen by read, which checks
         * for it after loading the file.
         */
        volatile LoadState loadState = LoadState.PENDING;
        /**
         * Milliseconds since the epoch at the last write, as read back from the file.
         */
        long savedTime;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistFileIo() {
            this(null);
        }

        PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        void read(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                // The whole file is loaded first. A cancel made in the meantime returns before
                // parsing and leaves json unset.
                String text = new String(PlaylistExpander.readAll(context.openFileInput(filename)), "UTF-8");
                if (loadState == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text);
                // getLong and getJSONArray throw when savedTime or items is missing, so a JSON
                // file that is not a saved list ends FAILED with an IOException naming the file.
                savedTime = json.getLong("savedTime");
                json.getJSONArray("items");
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Needs a successful read first, since it works from the parsed json.
         */
        Playlist toPlaylist(Context context) {
            Playlist p = new Playlist();
            p.id = str(json, "id");
            p.title = str(json, "title");
            p.folder = str(json, "folder");
            p.fileSuffix = str(json, "fileSuffix");
            p.artwork = str(json, "artwork");
            p.trackType = str(json, "trackType");
            p.description = str(json, "description");
            p.extra = str(json, "extra");
            p.link = str(json, "link");
            p.imageUrl = str(json, "imageUrl");
            p.language = str(json, "language");
            p.ownerClassName = json.optString("ownerClassName", "");
            // Missing names fall back to the defaults. valueOf still throws
            // IllegalArgumentException for a name that is present but unknown.
            p.type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                        AudioItem.TrackType.valueOf(o.optString("type", AudioItem.TrackType.URL.name())));
                item.album = str(o, "album");
                item.artist = str(o, "artist");
                item.year = str(o, "year");
                item.date = str(o, "date");
                // A missing duration reads as 0.
                item.duration = o.optInt("duration");
                p.items.add(item);
            }
            // The index is set after the tracks are added, so it is checked against the restored
            // list and an out-of-range value becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        void write(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // Stored as milliseconds since the epoch and read back into savedTime.
                o.put("savedTime", System.currentTimeMillis());
                // org.json drops a key whose value is null, so null fields are simply absent and
                // str reads them back as null.
                o.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("fileSuffix", playlist.fileSuffix).put("artwork", playlist.artwork)
                        .put("trackType", playlist.trackType).put("description", playlist.description)
                        .put("extra", playlist.extra).put("link", playlist.link).put("imageUrl", playlist.imageUrl)
                        .put("language", playlist.language).put("ownerClassName", playlist.ownerClassName)
                        .put("type", playlist.type.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("date", item.date)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name in the app's own
                // storage.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(o.toString().getBytes("UTF-8"));
                out.close();
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        private static String str(JSONObject o, String key) {
            // A missing key and an explicit JSON null both give null rather than a string.
            return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
        }
    }
}
