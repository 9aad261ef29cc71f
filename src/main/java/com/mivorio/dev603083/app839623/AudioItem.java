package com.mivorio.dev603083.app839623;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist: an episode of a feed, a live stream, a bundled asset or a local file.
 * The uri is the key the audio cache and the audio service know the track by.
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of track, written in the track types array by its lower-case name: "feed", "url",
   * "stream", "asset" or "file". A feed is never an item of a built playlist: the builder expands
   * it into the feed's episodes, which are urls.
   */
  public enum Type {
    FEED, URL, STREAM, ASSET, FILE;

    static Type fromCode(String code) {
      return valueOf(code.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  public Type type;
  /** Url, asset name (relative to the playlist's audio folder) or file path. */
  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String author;
  /** The date text as the feed gives it; DateParser reads it. */
  public String pubDate;
  /** In seconds; 0 when not known. */
  public int duration;

  AudioItem(Type type, String uri, String title, String description) {
    this.type = type;
    this.uri = uri;
    this.title = title;
    this.description = description;
  }

  /**
   * An item that is the same as no other item.
   */
  static AudioItem empty() {
    return new AudioItem(null, null, null, null);
  }

  static boolean isSameItem(AudioItem a, AudioItem b) {
    return a != null && a.isSameAs(b);
  }

  boolean isSameAs(AudioItem other) {
    return other != null && uri != null && uri.equals(other.uri);
  }

  /** Remote: an episode url or a live stream. */
  boolean isDownloadable() {
    return type == Type.URL || type == Type.STREAM;
  }

  /** A live stream is played from the network only, never cached. */
  boolean isCacheDisabled() {
    return type == Type.STREAM;
  }

  boolean isLocalFile() {
    return type == Type.FILE;
  }

  boolean isAsset() {
    return type == Type.ASSET;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(type == null ? null : type.name());
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(author);
    out.writeString(pubDate);
    out.writeInt(duration);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String typeName = in.readString();
      AudioItem item = new AudioItem(typeName == null ? null : Type.valueOf(typeName), in.readString(), in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      item.author = in.readString();
      item.pubDate = in.readString();
      item.duration = in.readInt();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
