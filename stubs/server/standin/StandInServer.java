/*
 * Stand-in for the maker's servers (step reports, the update check and its downloads, the apk
 * check, the face photo upload), on 127.0.0.1:8089 where the manifest and setting_apk.cfg point:
 * it serves the files of one folder and logs every request. A POST's body is kept in the folder's
 * uploads/ under a name made from the request target, and the answer is that file's URL; every
 * other path that is not a file is answered with "ok".
 * It reads the request target as everything between the method and the HTTP version, since the
 * JVM's HTTP client, unlike Android's, sends a URL's spaces as they are.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer extends Thread {
    public static final int PORT = 8089;
    private static StandInServer instance;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile File folder;
    private final ServerSocket serverSocket;

    private StandInServer() throws IOException {
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    /** The one server of this process, started on first use, now serving folder. */
    public static synchronized StandInServer serve(File folder) throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        instance.folder = folder;
        instance.requests.clear();
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(() -> answer(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            int length = 0;
            // Only a Content-Length body is read: a chunked POST, which an HTTP/1.1 server must
            // accept, would leave its body unread and be stored as an empty file.
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] posted = in.readNBytes(length);
            String request = line.substring(0, line.indexOf(' ')) + " " + target + (length > 0 ? " (" + length + " bytes)" : "");
            System.out.println("server <- " + request);
            requests.add(request);
            String path = target.replaceFirst("^\\w+://[^/]*", "");
            int query = path.indexOf('?');
            File file = new File(folder, query < 0 ? path : path.substring(0, query));
            byte[] body;
            if (request.startsWith("POST ")) {
                String name = "uploads/" + path.substring(1).replaceAll("[^A-Za-z0-9.-]", "_");
                File upload = new File(folder, name);
                upload.getParentFile().mkdirs();
                Files.write(upload.toPath(), posted);
                body = ("http://127.0.0.1:" + PORT + "/" + name).getBytes();
            } else {
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : "ok".getBytes();
            }
            OutputStream out = s.getOutputStream();
            // Every answer is 200 with the connection closed, so a client never gets keep-alive or
            // an error status here.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
