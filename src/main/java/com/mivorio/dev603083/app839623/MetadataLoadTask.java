package com.mivorio.dev603083.app839623;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its Shoutcast (ICY) headers, and reads the current song from
 * the first metadata block of the stream. A failure goes to the listener's onError with the
 * stream's address, then the listener gets the empty info.
 */
final class MetadataLoadTask extends TrackInfoTask<String, ShoutcastInfo> {
  /** The address answered with an HTML page in place of a stream. */
  static final int ERROR_HTML_PAGE = -1;
  /** The server could not be reached or read. */
  static final int ERROR_CONNECTION = -2;
  /** The server answered with an HTTP error status. */
  static final int ERROR_HTTP_STATUS = -3;

  private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

  private final ShoutcastInfoListener listener;
  private String uri;
  private int error;

  MetadataLoadTask(ShoutcastInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... uris) {
    uri = uris[0];
    HttpURLConnection connection = null;

    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestProperty("Icy-MetaData", "1");
      String contentType = connection.getContentType();

      if (connection.getResponseCode() >= 400) {
        error = ERROR_HTTP_STATUS;
        return null;
      }
      if ((contentType != null) && contentType.startsWith("text/html")) {
        error = ERROR_HTML_PAGE;
        return null;
      }

      ShoutcastInfo info = new ShoutcastInfo();
      info.streamStatus = 1;
      info.bitrate = connection.getHeaderFieldInt("icy-br", 0);

      // With icy-metaint n, every n bytes of audio are followed by a length byte (in 16-byte
      // units) and a block like "StreamTitle='Artist - Song';".
      int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
      if (metaInt > 0) {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        in.readFully(new byte[metaInt]);
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        Matcher title = STREAM_TITLE.matcher(new String(block, "UTF-8"));
        if (title.find()) {
          info.songTitle = title.group(1);
        }
      }
      return info;
    } catch (IOException e) {
      error = ERROR_CONNECTION;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (info == null) {
      listener.onError(uri, error);
      info = ShoutcastInfo.empty();
    }
    listener.onShoutcastInfoLoaded(info);
  }
}
