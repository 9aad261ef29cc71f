package com.mivorio.dev603083.app839623;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP functions of FileDownloader.
 */
public class HttpDownloader {
  /** Told of a transfer's progress; onProgress returns true to cancel it. */
  public interface TransferListener {
    int getBufferSize();

    boolean onProgress(long bytes);

    void setTotalBytes(long totalBytes);
  }

  /**
   * An unconnected HTTP connection to url with the given Accept header (none when null) and
   * timeouts, through proxy when one is given; null when url is not an HTTP URL.
   */
  public static HttpURLConnection openConnection(String url, String accept, Proxy proxy,
                                                 int connectTimeoutMs, int readTimeoutMs) throws IOException {
    URLConnection connection = proxy != null ? new URL(url).openConnection(proxy) : new URL(url).openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      return null;
    }
    connection.setConnectTimeout(connectTimeoutMs);
    connection.setReadTimeout(readTimeoutMs);
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    return (HttpURLConnection) connection;
  }

  /** True when the response's content type (without parameters) is one of types. */
  public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return false;
    }
    int end = contentType.indexOf(';');
    return types.contains((end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase());
  }

  /**
   * Copies the response body to file. A response other than 2xx throws with its status line; a
   * transfer the listener cancels or that fails leaves no file behind.
   */
  public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener)
      throws IOException {
    int code = connection.getResponseCode();
    if (code / 100 != 2) {
      throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
    }
    listener.setTotalBytes(connection.getContentLengthLong());
    boolean complete = false;
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[listener.getBufferSize()];
      long bytes = 0;
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        bytes += n;
        if (listener.onProgress(bytes)) {
          return;
        }
      }
      complete = true;
    } finally {
      connection.disconnect();
      if (!complete) {
        file.delete();
      }
    }
  }
}
