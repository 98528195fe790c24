/*
 * Stand-in for Roku devices on the local network (a device, not rebuilt here), on this machine
 * only. It answers the SSDP search for roku:ecp on loopback UDP port 1900, one answer a device,
 * and serves each device's HTTP on its own loopback address at port 8060: GET / gives the device
 * description with its friendlyName, GET /query/apps answers 200, POST /keypress/KEY answers
 * 200 and records KEY.
 *
 * Run: java -cp target/classes roku.FakeRoku NAME ADDRESS [NAME ADDRESS ...]
 */
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FakeRoku {

    /** One device: its name, its loopback address and the keys it has received. */
    public static class Device {
        public final String name;
        public final String address;
        public final String serial;
        public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
        private HttpServer server;

        Device(String name, String address) {
            this.name = name;
            this.address = address;
            this.serial = "FAKE" + address.replace(".", "");
        }
    }

    public final List<Device> devices = new ArrayList<Device>();
    private DatagramSocket ssdp;

    /** Devices as pairs of name and address, e.g. "Living Room", "127.0.0.1". */
    public FakeRoku(String... namesAndAddresses) {
        for (int i = 0; i + 1 < namesAndAddresses.length; i += 2) {
            devices.add(new Device(namesAndAddresses[i], namesAndAddresses[i + 1]));
        }
    }

    public Device device(String address) {
        for (Device d : devices) {
            if (d.address.equals(address)) {
                return d;
            }
        }
        return null;
    }

    public void start() throws IOException {
        for (Device d : devices) {
            serve(d);
        }
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        Thread t = new Thread(this::answerSearches, "fake-roku-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        ssdp.close();
        for (Device d : devices) {
            d.server.stop(0);
        }
    }

    private void answerSearches() {
        byte[] buf = new byte[1024];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !request.contains("roku:ecp")) {
                    continue;
                }
                for (Device d : devices) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                            + "LOCATION: http://" + d.address + ":8060/\r\n"
                            + "USN: uuid:roku:ecp:" + d.serial + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("fake Roku SSDP: " + e);
            }
        }
    }

    private void serve(final Device d) throws IOException {
        d.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(d.address), 8060), 0);
        d.server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/")) {
                // The description carries only deviceType, friendlyName and serialNumber, fewer
                // fields than a real Roku reports, such as manufacturer and modelName.
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<device>\n"
                        + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n"
                        + "<friendlyName>" + escape(d.name) + "</friendlyName>\n"
                        + "<serialNumber>" + d.serial + "</serialNumber>\n</device>\n</root>\n");
            } else if (method.equals("GET") && path.equals("/query/apps")) {
                // A real Roku lists its installed channels here as app elements; this one always
                // answers with an empty list.
                reply(exchange, 200, "<apps></apps>\n");
            } else if (method.equals("POST") && path.startsWith("/keypress/") && path.length() > 10) {
                String key = URLDecoder.decode(path.substring(10), "UTF-8");
                d.keys.add(key);
                System.out.println(d.name + " (" + d.address + "): " + key);
                reply(exchange, 200, "");
            } else {
                // Other ECP requests a real Roku serves, such as /keydown, /keyup, /launch or
                // /query/device-info, get 404 here.
                reply(exchange, 404, "");
            }
        });
        d.server.start();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length % 2 != 0) {
            System.err.println("usage: FakeRoku NAME ADDRESS [NAME ADDRESS ...]");
            System.exit(2);
        }
        FakeRoku roku = new FakeRoku(args);
        roku.start();
        for (Device d : roku.devices) {
            System.out.println("fake Roku \"" + d.name + "\" at http://" + d.address + ":8060/ (serial " + d.serial + ")");
        }
    }
}
