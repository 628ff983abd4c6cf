/*
 * Serves registered images to local clients over plain HTTP on localhost, with one server for each
 * ContentSource. getUriForKey and getUriForRange record in pathMap the query to pass to the source
 * and return a URI on this server's port. The accept loop answers each GET by looking up the path,
 * reading the whole stream into memory and writing it after a minimal header. Ports come from a
 * shared counter, so a failed bind is retried on the next number.
 */
package com.evrivo.core;

import android.net.Uri;

import com.evrivo.jni.engine.TMetadataExtKey;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpServer implements Closeable{
  
  private final ServerSocketChannel serverChannel;
  /**
   * Maps an encoded request path to a source query. The URI methods write it and request runs on
   * executor threads read it.
   */
  private final ConcurrentHashMap<String, String> pathMap = new ConcurrentHashMap<String, String>();
  private final ScheduledExecutorService executor;
  private final ContentSource source;
  private final int port;
  
  /**
   * Guarded by the static synchronized methods getServer and stopAll.
   */
  private static HashMap<ContentSource, HttpServer> servers = new HashMap<ContentSource, HttpServer>();
  
  private HttpServer(ServerSocketChannel channel, ContentSource source) {
    this.source = source;
    this.executor = source.isLocal() ? 
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()) : 
          Executors.newScheduledThreadPool(1);
    // The counter starts at 4000, so the first server takes port 4001.
    this.port = nextPort();
    this.serverChannel = channel;
  }
  
  private static AtomicInteger portCounter = new AtomicInteger(4000);
  private static int nextPort() {
    return portCounter.incrementAndGet();
  }

  /**
   * Returns null if opening or binding fails, after shutting down the partly built server.
   */
  private static HttpServer createServer(ContentSource source) {
    HttpServer ret = null;
    try {
      ServerSocketChannel channel = ServerSocketChannel.open();
      ret = new HttpServer(channel, source);
      InetSocketAddress address = new InetSocketAddress("localhost", ret.port);
      ret.serverChannel.socket().bind(address);
    } catch(IOException e) {
      if (ret != null) ret.shutdown();
      ret = null;
    }   
    return ret;
  }
  
  /**
   * Keeps trying until a bind succeeds; for example, if 4001 is taken, the retry binds 4002.
   */
  public static synchronized HttpServer getServer(ContentSource source) {
    HttpServer ret = servers.get(source);
    if (null == ret) {
      // Each attempt binds to the next port number
      do {
        ret = createServer(source);
      } while(null == ret);
      
      ret.startAcceptLoop();
      servers.put(source, ret);
    }
    return ret;
  }
  
  private void shutdown() {
    executor.shutdown();
    try {
      close();
    } catch(IOException ignored) {
    }
  }
  
  public static CharSequence subSequence(CharSequence chars, int start, int end) {
    return chars.subSequence(start, end);
  }
  
  /**
   * Also moves the port counter back once per server, so servers on 4001 and 4002 leave it at
   * 4000.
   */
  public static synchronized void stopAll() {
    for (HttpServer server : servers.values()) {
      server.shutdown();
      portCounter.decrementAndGet();
    }
    servers.clear();
  }

  /**
   * The channel is in blocking mode, so each run waits in accept and serves one connection. With a
   * 1 ms fixed delay this forms a continuous accept loop whose runs never overlap.
   */
  private void startAcceptLoop() {
    executor.scheduleWithFixedDelay(new RequestHandler(), 0, 1, TimeUnit.MILLISECONDS);
  }
  
  protected class RequestHandler implements Runnable {
    private final CharsetEncoder encoder;
    private final CharsetDecoder decoder;
    
    public RequestHandler() {
      Charset charset = Charset.forName("US-ASCII");
      decoder = charset.newDecoder();
      encoder = charset.newEncoder();
    }

    /**
     * Lines end in a bare newline, not CRLF. Content-Length is the full size of the served data.
     */
    private ByteBuffer buildHeader(int size, String mime) throws IOException {
      return encoder.encode(CharBuffer.wrap(
          "HTTP/1.0 200 OK" + '\n' +
          "Content-Length: " + size + '\n' +
          "Content-Type: " + mime + '\n' +
          '\n'
      ));
    }
    /**
     * Writes only a status line with the given code and an empty header block, with no body.
     */
    void sendError(SocketChannel out, int code) throws IOException {
      out.write(encoder.encode(CharBuffer.wrap(
          "HTTP/1.0 " + code + " ERR" + '\n' +
          '\n'
      )));
    }

    /**
     * Unregistered paths and null streams both get a 404. The body is fully buffered first because
     * Content-Length must be known before the header is written.
     */
    void serveFile(SocketChannel out, String file) throws IOException {
      String realpath = pathMap.get(file);
      
      if (null == realpath) {
        sendError(out, 404);
        return;
      }
      InputStream is = source.openStream(realpath);
      if (null != is) {
        try {
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          byte buf[] = new byte[8192];
          for(;;) {
            int size = is.read(buf);
            if (size == -1)
              break;
            data.write(buf, 0, size);
          }
          out.write(this.buildHeader(data.size(), source.getContentType()));
          out.write(ByteBuffer.wrap(data.toByteArray()));
          return;
        } finally {
          is.close();
        }
      }
      sendError(out, 404);
    }

    @Override
    public void run() {
      String path = null;
      try {
        SocketChannel client = serverChannel.accept();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        try {
          while(null == path && client.read(buffer) != -1) {
            buffer.flip();
            CharBuffer chars = decoder.decode(buffer);

            // The request must begin with GET and be longer than four characters. The path runs
            // from index 4 to the first whitespace, so 'GET /img_0_10.jpg HTTP/1.0' yields
            // '/img_0_10.jpg'. Any other request gets a 404 and ends the read loop.
            if (chars.length() > 4 && subSequence(chars, 0, 3).toString().equals("GET")) {
              int end = 4;
              while (end < chars.length() && !Character.isWhitespace(chars.charAt(end)))
                ++end;
              path = subSequence(chars, 4, end).toString();
              
              serveFile(client, path);
            } else {
              sendError(client, 404);
              break;
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            client.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        // accept fails once the channel is closed, for example by close, and shutdown then stops
        // the executor.
        shutdown();
      }
    }
  }

  /**
   * The serialized key serves as both the URI file name and the source query. It is inserted
   * through the encoded-path methods, so it is not escaped.
   */
  public Uri getUriForKey(TMetadataExtKey key) {
    String key_string =  key.serialize();
    pathMap.put("/" + key_string + ".jpg", key_string);
    return new Uri.Builder().scheme("http").encodedAuthority("localhost" + ':' + port)
        .appendEncodedPath(key_string+".jpg")
        .build();
  }
  /**
   * For file 'img', offset 10 and length 200 the name is 'img_10_200.jpg'. appendPath escapes that
   * name, so the map is keyed by the encoded path and stores the name without '.jpg', here
   * 'img_10_200'.
   */
  public Uri getUriForRange(CharSequence file, int offset, int length) {
    StringBuilder path = new StringBuilder();
    path.append(file).append('_').append(offset).append('_').append(length).append(".jpg");
    Uri uri = new Uri.Builder().scheme("http")
        .authority(  "localhost" + ':' + port)
        .appendPath(path.toString())
        .build();
    pathMap.put(uri.getEncodedPath(), path.toString().substring(0, path.length()-4));
    return uri;
  }

  /**
   * Closes only the channel, and the executor keeps scheduling runs until accept fails and run
   * calls shutdown.
   */
  @Override
  public void close() throws IOException {
    serverChannel.close();
    
  }
}
