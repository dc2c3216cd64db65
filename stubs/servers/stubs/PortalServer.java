/*
 * Stand-in for the vendor's portal (portal.vendor.example), which can't be had here. It listens on
 * 127.0.0.1:80 and answers the app's probe as the portal does: "302 Moved Temporarily" with a
 * Location on the host it was asked for. With captive set, it answers as a captive network's
 * login page in front of the portal would: 200 and a sign-in form.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PortalServer implements Runnable {

    /** Answer as a captive network's login page instead of the portal. */
    public volatile boolean captive;

    /** The redirect's Location, when set; else the portal's own address on the host asked for. */
    public volatile String location;

    private final ServerSocket serverSocket;

    private PortalServer() throws IOException {
        serverSocket = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static PortalServer start() throws IOException {
        PortalServer portal = new PortalServer();
        Thread thread = new Thread(portal, "portal-stand-in");
        thread.setDaemon(true);
        thread.start();
        return portal;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String host = "portal.vendor.example";
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                        host = line.substring(5).trim();
                    }
                }
                String response;
                if (captive) {
                    String page = "<html><body><form method=\"post\" action=\"/login\">Sign in to use this network"
                            + "<input name=\"user\"><input type=\"submit\"></form></body></html>";
                    response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                            + "\r\nConnection: close\r\n\r\n" + page;
                } else {
                    response = "HTTP/1.1 302 Moved Temporarily\r\nLocation: "
                            + (location != null ? location : "http://" + host + "/portal.jsp") + "\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n";
                }
                OutputStream out = socket.getOutputStream();
                out.write(response.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // a closed server socket ends the loop; a broken probe is dropped
            }
        }
    }
}
