package com.mivorio.dev603083.app839623;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: episode URI to CacheItem, least recently used first. When
 * more than capacity URIs are held, the eldest is dropped and its kept file deleted. Shared
 * between AudioCacheService and the loader, saver and updater threads, so every access locks.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String destFilename, boolean result);
  }

  static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

  public AudioCacheApi.StatusListener statusListener;
  public DeleteListener deleteListener;

  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
          return false;
        }
        CacheItem item = eldest.getValue();
        if (item.retained && item.fileName != null && item.fileName.length() > 0) {
          String path = getDirectory() + "/" + item.fileName;
          boolean result = new File(path).delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, result);
          }
        }
        return true;
      }
    };
  }

  /** The item of the key, added when missing. */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  public void setState(String key, CacheItem.CacheState state) {
    setPosition(key, getPosition(key), state);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.retained;
  }

  public synchronized void setCached(String key, boolean cached) {
    item(key).retained = cached;
  }

  public synchronized int getPosition(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.position : -1;
  }

  public synchronized void setPosition(String key, int position) {
    item(key).position = position;
  }

  /** Sets both; a change of state is told to statusListener. */
  public void setPosition(String key, int position, CacheItem.CacheState state) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      changed = item.state != state;
      item.position = position;
      item.state = state;
    }
    AudioCacheApi.StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  /** Folder of the downloaded files: the app's folder on the external storage. */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/"
        + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_PODCASTS).getPath();
  }

  /** A file name for the URI's download, e.g. "1f2e3d4c_episode.mp3". */
  public String createFileName(String uri) {
    return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
  }

  public synchronized void setFileName(String key, String fileName) {
    item(key).fileName = fileName;
  }

  public synchronized String getFileName(String key) {
    CacheItem item = items.get(key);
    return item != null && item.fileName != null ? item.fileName : "";
  }

  /** Full path of the key's file, "" when it has none. */
  public String getFilePath(String key) {
    String fileName = getFileName(key);
    return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
  }

  /** Takes in every item of other; other's items win. */
  public void merge(AudioCacheMap other) {
    LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), entry.getValue().copy());
      }
    }
    synchronized (this) {
      items.putAll(copies);
    }
  }

  /** Writes every item: count, then key, state, position, retained, file name. */
  public synchronized void write(OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.state.name());
      data.writeInt(item.position);
      data.writeBoolean(item.retained);
      data.writeUTF(item.fileName != null ? item.fileName : "");
    }
    data.flush();
  }

  /** Reads the items write wrote. */
  public synchronized void read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    for (int i = data.readInt(); i > 0; --i) {
      CacheItem item = item(data.readUTF());
      item.state = CacheItem.CacheState.valueOf(data.readUTF());
      item.position = data.readInt();
      item.retained = data.readBoolean();
      item.fileName = data.readUTF();
    }
  }
}
