package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon S3, which can't be had: keeps each uploaded object in memory by bucket and
 * key ("bucket/key"), takes path-style PUTs (aws-chunked bodies decoded), answers with the ETag
 * that the AWS SDK checks and serves objects back by GET, over plain HTTP on this machine. Like S3
 * it refuses an object larger than its maximum, with 400 EntityTooLarge.
 */
public class ImageStore {

    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /**
     * Defaults to 20 MiB, where S3 refuses a single PUT only above 5 GB.
     */
    public volatile long maxObjectBytes = 20 * 1024 * 1024;
    private final ServerSocket serverSocket;

    public ImageStore() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                    headers.put(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
                }
                String[] parts = requestLine.split(" ");
                // The bucket is only the first part of the key and the query string is dropped, so
                // no bucket needs to exist, where S3 answers NoSuchBucket.
                String key = URLDecoder.decode(parts[1].split("\\?")[0].substring(1).replace("+", "%2B"), "UTF-8");
                if (parts[0].equals("PUT")) {
                    if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                        out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                    // Neither request nor chunk signatures are checked and a missing
                    // Content-Length stores an empty object, where S3 answers 403 or 411
                    // MissingContentLength.
                    byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                    if (headers.containsKey("x-amz-decoded-content-length")) {
                        body = decodeChunks(body);
                    }
                    if (body.length > maxObjectBytes) {
                        respond(out, "400 Bad Request", "application/xml", error("EntityTooLarge", "Your proposed upload exceeds the maximum allowed size"), "");
                    } else {
                        objects.put(key, body);
                        StringBuilder md5 = new StringBuilder();
                        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                            md5.append(String.format("%02x", b));
                        }
                        respond(out, "200 OK", "text/plain", new byte[0], "ETag: \"" + md5 + "\"\r\n");
                    }
                } else if (objects.containsKey(key)) {
                    String type = URLConnection.guessContentTypeFromName(key);
                    respond(out, "200 OK", type == null ? "application/octet-stream" : type, objects.get(key), "");
                } else {
                    respond(out, "404 Not Found", "application/xml", error("NoSuchKey", "The specified key does not exist."), "");
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static byte[] decodeChunks(byte[] body) throws IOException {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        InputStream in = new java.io.ByteArrayInputStream(body);
        for (String header = line(in); header != null; header = line(in)) {
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            decoded.write(in.readNBytes(size));
            line(in);
        }
        return decoded.toByteArray();
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, String extraHeaders) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * One CRLF-ended line, without its end; null at the end of the stream.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
