package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, shared by a podcast screen, its episode
 * screen, its playlist manager and AudioService. Its id is the storage key of the builder; two
 * lists with the same id are the same logical list.
 */
public class Playlist {

  public enum PlaylistSource { MANUAL }

  public enum PlayOrder { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum AdvanceMode { MANUAL }

  public final String id;
  public String title;
  public String description;
  public String author;
  public String artworkUrl;
  public String homepageUrl;
  public String language;
  public String type;
  /** Asset sub-folder of the asset items; null for none. */
  public String audioFolder;
  /** Class name of the episode screen that shows this list. */
  public String ownerClassName;
  /** The part of the id before the first "/", e.g. "Podcast39962"; the owner's class name contains it. */
  public final String ownerName;
  public PlayOrder playOrder;
  public RepeatMode repeatMode;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex = -1;

  Playlist(String id, List<AudioItem> items) {
    this.id = id;
    this.items = items;
    this.ownerName = id == null ? null : id.split("/", 2)[0];
  }

  /**
   * True when a track type of the arrays is a feed: such a list is built by the playlist manager,
   * which fetches the feed.
   */
  static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    String[] types = context.getResources().getStringArray(typesArrayRes);
    String[] files = context.getResources().getStringArray(filesArrayRes);
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.FEED) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called by the screens before they compare their list with the service's. A Playlist needs no
   * shared set-up, so there is nothing to do.
   */
  static void ensureInitialized() {
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  /** -1 when no track is current. */
  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = index;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  /** The same logical list (same id), maybe another instance. */
  boolean isSameAs(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The same instance. */
  boolean isEqualTo(Playlist other) {
    return this == other;
  }

  /**
   * Moves to the previous track; from the first track to the last when all tracks repeat.
   */
  void moveToPrevious() {
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
      currentIndex = items.size() - 1;
    }
  }

  /**
   * Moves to the next track; from the last track to the first when all tracks repeat.
   */
  void advance(AdvanceMode mode) {
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
      currentIndex = 0;
    }
  }

  /**
   * Builds a Playlist from rows of the four track arrays (file, title, description, type). A
   * feed row is expanded in build(): the feed is fetched over HTTP and each of its episodes with
   * an enclosure becomes a url item. cancel() may be called from another thread.
   */
  public static class PlaylistBuilder {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    /** Becomes the id of the list, e.g. "Podcast39962/podcast_playlist_839623_603083_39962". */
    public String storageKey;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String itemClassName;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String homepageUrl;
    public String language;
    public String type;

    private final List<String[]> rows = new ArrayList<>();
    private volatile State state = State.PENDING;

    /** The context is not kept: addTracks(Context, ...) reads the arrays. */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
      this.storageKey = id;
      this.title = title;
    }

    PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
          context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
    }

    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      for (int i = 0; i < files.length; i++) {
        rows.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
      }
      return this;
    }

    /**
     * Returns the list, or null when cancelled or when a feed cannot be fetched or is no RSS feed.
     */
    Playlist build() {
      state = State.RUNNING;
      List<AudioItem> items = new ArrayList<>();
      try {
        for (String[] row : rows) {
          AudioItem.Type trackType = AudioItem.Type.fromCode(row[3]);
          if (trackType == AudioItem.Type.FEED) {
            addFeedEpisodes(row[0], items);
          } else {
            items.add(new AudioItem(trackType, row[0], row[1], row[2]));
          }
          if (isCancelled()) {
            return null;
          }
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        return null;
      }
      Playlist playlist = new Playlist(storageKey, items);
      playlist.title = title;
      playlist.description = description;
      playlist.author = author;
      playlist.artworkUrl = artworkUrl;
      playlist.homepageUrl = homepageUrl;
      playlist.language = language;
      playlist.type = type;
      playlist.ownerClassName = itemClassName;
      playlist.playOrder = playOrder;
      playlist.repeatMode = repeatMode;
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return playlist;
    }

    private void addFeedEpisodes(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
      HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
        }
        XmlPullParser parser = Xml.newPullParser();
        // Element names are matched with their prefix, e.g. "itunes:duration".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(connection.getInputStream(), null);
        if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
          throw new XmlPullParserException("not an RSS feed: " + feedUrl);
        }
        AudioItem episode = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
          String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            if ("item".equals(name)) {
              episode = new AudioItem(AudioItem.Type.URL, null, null, null);
            } else if (episode != null) {
              readEpisodeElement(parser, name, episode);
            }
          } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
            // An item without an enclosure has nothing to play.
            if (episode.uri != null) {
              items.add(episode);
            }
            episode = null;
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    private static void readEpisodeElement(XmlPullParser parser, String name, AudioItem episode) throws IOException, XmlPullParserException {
      if ("enclosure".equals(name)) {
        episode.uri = parser.getAttributeValue(null, "url");
      } else if ("title".equals(name)) {
        episode.title = parser.nextText();
      } else if ("description".equals(name)) {
        episode.description = parser.nextText();
      } else if ("pubDate".equals(name)) {
        String date = parser.nextText();
        // Only a date DateParser can read is kept, as the screens format it.
        episode.pubDate = DateParser.parse(date) != null ? date : null;
      } else if ("itunes:author".equals(name)) {
        episode.author = parser.nextText();
      } else if ("itunes:duration".equals(name)) {
        episode.duration = parseDuration(parser.nextText());
      }
    }

    /** "1:02:03", "62:03" or "3723" give 3723 seconds; text that is no duration gives 0. */
    private static int parseDuration(String text) {
      int seconds = 0;
      try {
        for (String part : text.trim().split(":")) {
          seconds = seconds * 60 + Integer.parseInt(part);
        }
      } catch (NumberFormatException e) {
        return 0;
      }
      return seconds;
    }

    void cancel() {
      state = State.CANCELLED;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    boolean isPending() {
      return state == State.PENDING;
    }

    boolean isRunning() {
      return state == State.RUNNING;
    }
  }

  /**
   * Reads and writes a Playlist as a JSON file in the app's files folder, with the time it was
   * saved. state may be set to CANCELLED from another thread.
   */
  public static class PlaylistLoader {
    public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

    public volatile State state = State.IDLE;
    /** When the loaded file was saved, in epoch milliseconds. */
    public long saveTimestamp;

    private Playlist playlist;
    private JSONObject json;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the file; a file that is no saved playlist leaves the loader failed.
     */
    void load(Context context, String fileName) throws FileNotFoundException, IOException {
      state = State.LOADING;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(fileName)) {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
          bytes.write(buffer, 0, n);
        }
      }
      if (state == State.CANCELLED) {
        return;
      }
      try {
        json = new JSONObject(bytes.toString("UTF-8"));
        saveTimestamp = json.getLong("timestamp");
        state = State.DONE;
      } catch (JSONException e) {
        state = State.FAILED;
      }
    }

    Playlist getPlaylist(Context context) throws IOException {
      try {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.optString("uri", null),
              o.optString("title", null), o.optString("description", null));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.author = o.optString("author", null);
          item.pubDate = o.optString("pubDate", null);
          item.duration = o.optInt("duration");
          items.add(item);
        }
        Playlist p = new Playlist(json.optString("id", null), items);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.artworkUrl = json.optString("artworkUrl", null);
        p.homepageUrl = json.optString("homepageUrl", null);
        p.language = json.optString("language", null);
        p.type = json.optString("type", null);
        p.audioFolder = json.optString("audioFolder", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        return p;
      } catch (JSONException | IllegalArgumentException e) {
        throw new IOException("not a saved playlist", e);
      }
    }

    void save(Context context, String fileName) throws IOException {
      state = State.SAVING;
      try {
        JSONObject o = new JSONObject();
        o.put("timestamp", System.currentTimeMillis());
        o.put("id", playlist.id);
        o.put("title", playlist.title);
        o.put("description", playlist.description);
        o.put("author", playlist.author);
        o.put("artworkUrl", playlist.artworkUrl);
        o.put("homepageUrl", playlist.homepageUrl);
        o.put("language", playlist.language);
        o.put("type", playlist.type);
        o.put("audioFolder", playlist.audioFolder);
        o.put("ownerClassName", playlist.ownerClassName);
        o.put("playOrder", playlist.playOrder.name());
        o.put("repeatMode", playlist.repeatMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("artist", item.artist).put("album", item.album)
              .put("author", item.author).put("pubDate", item.pubDate).put("duration", item.duration));
        }
        o.put("items", array);
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          out.write(o.toString().getBytes("UTF-8"));
        }
        state = State.DONE;
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      }
    }

    boolean isLoading() {
      return state == State.LOADING;
    }

    boolean isSaving() {
      return state == State.SAVING;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    boolean isFailed() {
      return state == State.FAILED;
    }
  }
}
