/*
 * Stand-in for the cloud server and the LAN gateway of the app: a server that
 * commands other machines, and a device, which are not rebuilt here. It is no part of the app
 * (a test source root) and answers exactly as the app's callers send and parse.
 *
 * Cloud: HTTPS on 127.0.0.1:443 for www.sensorhub.example, demo.sensorhub.example and
 * www.cloudhost.example (stubs/hosts maps them, stubs/standin.p12 is key store and trust store):
 * POST /c (form), GET /chart (camera page), WebSocket /wsc?gw=<MAC>.
 * LAN gateway: plain HTTP on 127.0.0.1:80, POST /c.
 * Data: stubs/server/standin-data.json (or the file named by -Dstandin.data).
 */
package standin;

import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start it with {@link #start()} (once per JVM; later calls return the running one) or run
 * {@link #main(String[])}. Its state is held in java.util types only, so that a copy of this class
 * in another class loader (a second Robolectric sandbox) reaches the same servers and data.
 */
public final class StandIn {

    /** The LAN gateway's MAC; on the LAN its service is named "talvalio-gw\\032" followed by this MAC. */
    public static final String LAN_GATEWAY_MAC = "B827EB0A1C09";
    /** Raw sensor types the app shows as switches: canonical 3 (raw 4, 25), 14 (16), 15 (17), 59 (62). */
    private static final Set<Integer> SWITCH_TYPES = Set.of(4, 25, 16, 17, 62);
    /**
     * All times in this class are epoch milliseconds; expressions like t / MINUTE * MINUTE round a
     * time down to the start of its minute.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /** SecurityUtility's APT_KEY and APT_IV. */
    private static final byte[] APT_KEY = "REPLACE_WITH_32_BYTE_AES_KEY_123".getBytes(StandardCharsets.US_ASCII);
    /**
     * cloudLogin builds an AES key spec and a CBC IV spec from these bytes, so the IV must stay 16
     * bytes and the key a valid AES length (16, 24 or 32 bytes); otherwise Cipher.init throws and
     * every cloud sign-in gets "Bad sign-in request".
     */
    private static final byte[] APT_IV = "REPLACE_16B_IV__".getBytes(StandardCharsets.US_ASCII);
    /** Kept so that the level set on it stays (MockWebServer logs every request at INFO). */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** The state of the running stand-in (see home()); set only in the system class loader's copy. */
    private static Object[] shared;
    private static StandIn instance;

    /** The data file as java.util maps and lists: "users", "groups" (with "Devices", each with "Sensors"), "lan". */
    public final Map<String, Object> data;
    /** The parameters of the last request of each PRO the cloud received, by PRO. */
    public final Map<String, Map<String, String>> last;
    /** The same for the LAN gateway. */
    public final Map<String, Map<String, String>> lastLan;
    /** Push tokens registered with msg.RegisterAppDevice T=1, by token: the request's parameters and "Account". */
    public final Map<String, Map<String, String>> tokens;
    /** Session ids handed out at sign-in, with their account. */
    public final Map<String, String> sessions;
    /**
     * Layout: [0] data, [1] last, [2] lastLan, [3] tokens, [4] sessions, [5] the BiConsumer that
     * sends WebSocket frames. Only JDK types are stored, so a copy of this class from another
     * loader can cast every slot.
     */
    private final Object[] state;
    /** Open WebSocket clients (only in the instance that runs the servers): {WebSocket, gw MAC, account}. */
    private final List<Object[]> clients = new CopyOnWriteArrayList<>();

    /**
     * The casts are unchecked; they hold because launch() is the only place that fills such an
     * array.
     */
    @SuppressWarnings("unchecked")
    private StandIn(Object[] state) {
        // The maps are taken by reference, so every StandIn built on the same array, in any class
        // loader, reads and writes the same data.
        this.state = state;
        data = (Map<String, Object>) state[0];
        last = (Map<String, Map<String, String>>) state[1];
        lastLan = (Map<String, Map<String, String>>) state[2];
        tokens = (Map<String, Map<String, String>>) state[3];
        sessions = (Map<String, String>) state[4];
    }

    /** Starts the cloud and the LAN gateway once per JVM and returns the stand-in. */
    public static synchronized StandIn start() {
        // The static synchronized method only serialises callers within this class loader; callers
        // in other loaders are serialised by the lock on home() below.
        if (instance == null) {
            try {
                // home() may be a different Class object from StandIn.class, so its static field
                // is reached by reflection rather than by name.
                Class<?> home = home();
                synchronized (home) {
                    Field f = home.getDeclaredField("shared");
                    f.setAccessible(true);
                    // Only the first caller in the whole JVM launches the servers; later ones,
                    // from any loader, find the array already set and just wrap it.
                    if (f.get(null) == null) {
                        f.set(null, launch());
                    }
                    // f.get is read again after the set, so the first caller and later callers
                    // wrap the very same array.
                    instance = new StandIn((Object[]) f.get(null));
                }
            } catch (Exception e) {
                // instance stays null on failure, so a later start() tries again.
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    /** Runs the stand-in alone until the process is ended. */
    public static void main(String[] args) throws Exception {
        // start() returns once both servers listen; the port properties read below must match the
        // ones launch() used.
        start();
        System.out.println("stand-in: cloud https://127.0.0.1:" + Integer.getInteger("standin.cloudPort", 443)
                + ", LAN gateway http://127.0.0.1:" + Integer.getInteger("standin.lanPort", 80)
                + " (MAC " + LAN_GATEWAY_MAC + ")");
        // Joining its own thread never returns, so the main thread stays alive; othersAlive()
        // therefore keeps seeing it and the watch thread does not stop the servers.
        Thread.currentThread().join();
    }

    /** The copy of this class that holds the running state: the system class loader's, else this one. */
    private static Class<?> home() {
        // initialize=true runs the system copy's static setup; when the system loader cannot see
        // this class (only a test loader has it), this copy holds the state itself.
        try {
            return Class.forName(StandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StandIn.class;
        }
    }

    private static Object[] launch() throws Exception {
        // Slot 5 stays null until the StandIn below exists, since its send method is what goes
        // there.
        Object[] st = {load(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
                new ConcurrentHashMap<>(), null};
        StandIn server = new StandIn(st);
        // The frames must go through this instance, because only its clients list is filled by the
        // WebSocket listeners; other copies reach it through broadcast(), which calls this slot.
        st[5] = (BiConsumer<String, String>) server::send;
        // Setting the level on the kept static logger makes it last; a logger reachable only
        // through a weak reference could be collected and recreated at INFO.
        SERVER_LOG.setLevel(Level.WARNING);
        // Both servers bind to the loopback address only.
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        MockWebServer cloud = new MockWebServer();
        // Only HTTP/1.1 is offered to clients, which is the protocol over which the /wsc WebSocket
        // upgrade runs.
        cloud.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        // The false argument means no CONNECT proxy tunnel: TLS starts as soon as a client
        // connects.
        cloud.useHttps(sslContext().getSocketFactory(), false);
        cloud.setDispatcher(server.dispatcher(true));
        MockWebServer lan = new MockWebServer();
        lan.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        lan.setDispatcher(server.dispatcher(false));
        // Default ports are 443 and 80; the properties move them, and main() prints the same
        // properties.
        cloud.start(loopback, Integer.getInteger("standin.cloudPort", 443));
        lan.start(loopback, Integer.getInteger("standin.lanPort", 80));

        // The servers' threads are not daemons: stop them at exit, and once only they are left.
        AtomicBoolean stopped = new AtomicBoolean();
        Runnable stop = () -> {
            // The shutdown hook and the watch thread can both call stop; compareAndSet lets only
            // the first one shut the servers down.
            if (stopped.compareAndSet(false, true)) {
                for (MockWebServer s : new MockWebServer[] {cloud, lan}) {
                    try {
                        s.shutdown();
                    } catch (Exception ignored) {
                        // already closed
                    }
                }
            }
        };
        // Covers System.exit and signals, when the watch thread never gets to see the other
        // threads end.
        Runtime.getRuntime().addShutdownHook(new Thread(stop, "standin-stop"));
        // Polls once a second; as soon as no other non-daemon thread is alive it stops the
        // servers, whose own threads would otherwise keep the JVM from exiting.
        Thread watch = new Thread(() -> {
            while (othersAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            stop.run();
        }, "standin-watch");
        // A daemon, so this thread does not itself count as keeping the JVM alive.
        watch.setDaemon(true);
        watch.start();
        return st;
    }

    /** True while a thread other than the servers' and the connections' keeps the JVM running. */
    private static boolean othersAlive() {
        // Every live thread is checked; one non-daemon thread outside the servers is enough to
        // keep the servers running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            // MockWebServer and OkHttp threads serve connections and WebSockets, and DestroyJavaVM
            // is the JVM's own thread that waits once main has returned, so none of these count.
            if (t.isAlive() && !t.isDaemon() && t != Thread.currentThread() && !n.startsWith("MockWebServer")
                    && !n.startsWith("OkHttp") && !n.equals("DestroyJavaVM")) {
                return true;
            }
        }
        return false;
    }

    private static SSLContext sslContext() throws Exception {
        // The same password opens the PKCS12 store and its private key (kmf.init below).
        char[] pass = System.getProperty("standin.keystorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("standin.keystore", "stubs/standin.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the JDK defaults; the server only presents
        // its key and asks clients for no certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS reads its named curves once, from the first provider; under Robolectric that
        // is the app's Conscrypt, which refuses some of them: let it read them without Conscrypt.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        java.security.Security.removeProvider("Conscrypt");
        try {
            // Creating an engine makes TLS read its curves now, while Conscrypt is out of the
            // provider list; the finally block puts Conscrypt back first only if it was installed.
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                java.security.Security.insertProviderAt(conscrypt, 1);
            }
        }
        return ctx;
    }

    /** The file named by the property, else rel under the working directory or a folder above this class. */
    private static Path file(String property, String rel) throws Exception {
        // A set property wins even when that file does not exist; the FileInputStream or
        // readAllBytes then fails.
        if (System.getProperty(property) != null) {
            return Paths.get(System.getProperty(property));
        }
        List<Path> starts = new ArrayList<>();
        // The working directory and each of its parents are tried first.
        starts.add(Paths.get("").toAbsolutePath());
        URL self = StandIn.class.getResource("StandIn.class");
        // The class's own folder and its parents are tried only when the class was loaded from a
        // directory; a jar gives a non-file URL and is skipped.
        if (self != null && "file".equals(self.getProtocol())) {
            starts.add(Paths.get(self.toURI()).getParent());
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                if (Files.isRegularFile(p.resolve(rel))) {
                    return p.resolve(rel);
                }
            }
        }
        // Reached only when neither start has rel in itself or any parent.
        throw new FileNotFoundException(rel);
    }

    /** Reads the data file and gives each sensor its "Id" (device MAC + 4-digit slot). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> load() throws Exception {
        // The file is decoded as UTF-8 and converted to java.util types so that other class
        // loaders can read it without org.json.
        String text = new String(Files.readAllBytes(file("standin.data", "stubs/server/standin-data.json")), StandardCharsets.UTF_8);
        Map<String, Object> d = (Map<String, Object>) plain(new JSONObject(text));
        // A copy of the groups list, so adding the LAN gateway here does not add it to data's
        // "groups".
        List<Map<String, Object>> all = new ArrayList<>((List<Map<String, Object>>) d.get("groups"));
        all.add((Map<String, Object>) d.get("lan"));
        ((Map<String, Object>) d.get("lan")).put("MacAddress", LAN_GATEWAY_MAC);
        for (Map<String, Object> g : all) {
            for (Map<String, Object> dev : list(g, "Devices")) {
                for (Map<String, Object> s : list(dev, "Sensors")) {
                    // Example: a device with MACAddress "00124B0001" and SlotId 5 gives Id
                    // "00124B00010005"; the slot is zero-padded to four digits, so slots above
                    // 9999 would give longer ids.
                    s.put("Id", dev.get("MACAddress") + String.format(Locale.US, "%04d", i(s, "SlotId")));
                }
            }
        }
        return d;
    }

    /**
     * Converts recursively: JSONObject into LinkedHashMap, JSONArray into ArrayList; numbers,
     * strings, booleans and JSONObject.NULL are returned as org.json parsed them.
     */
    private static Object plain(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(((JSONObject) o).get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < ((JSONArray) o).length(); k++) {
                l.add(plain(((JSONArray) o).get(k)));
            }
            return l;
        }
        return o;
    }

    // ------------------------------------------------------------------ public read access

    /** The cloud group with this id, or null. */
    public Map<String, Object> group(int id) {
        // Linear search over the cloud groups only; i() throws if a group has no numeric "Id".
        for (Map<String, Object> g : list(data, "groups")) {
            if (i(g, "Id") == id) {
                return g;
            }
        }
        return null;
    }

    /** The cloud device with this id (ids are unique over all groups), or null. */
    public Map<String, Object> device(int id) {
        // Searches every cloud group, not only those of one account; the LAN gateway is not
        // included.
        List<Map<String, Object>> f = findDevice(list(data, "groups"), id);
        return f == null ? null : f.get(1);
    }

    /** The sensor with this id (device MAC + 4-digit slot), of the cloud or of the LAN gateway, or null. */
    public Map<String, Object> sensor(String id) {
        // everything() adds the LAN gateway to the cloud groups, so LAN sensor ids are found too.
        List<Map<String, Object>> f = findSensor(everything(), id);
        return f == null ? null : f.get(2);
    }

    /** The LAN gateway: "MacAddress", "Hostname", "Devices". */
    @SuppressWarnings("unchecked")
    public Map<String, Object> lan() {
        return (Map<String, Object>) data.get("lan");
    }

    /** The sensor's value now, as the device list gives it ("24.3", "on", "LIVE"), or null. */
    public String value(String sensorId) {
        // Locked on data like the request handlers, so a reading does not interleave with a switch
        // event being added.
        synchronized (data) {
            Map<String, Object> s = sensor(sensorId);
            return s == null ? null : valueAt(s, System.currentTimeMillis());
        }
    }

    /** The login key (LK) the cloud gives this account at sign-in. */
    public String loginKey(String account) {
        Map<String, Object> u = user(account);
        // SHA-256 of "standin|Account|Password" in upper-case hex, cut to 32 characters; it is the
        // same across restarts and changes when the stored password changes. The stored account
        // spelling is used, so any case of the argument gives the same key.
        return u == null ? null : sha("SHA-256", "standin|" + u.get("Account") + "|" + u.get("Password")).substring(0, 32);
    }

    /** SecurityUtility.getLoginCheckKey() for the given time. */
    public static String checkKey(long time) {
        String hour = new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date(time));
        StringBuilder b = new StringBuilder();
        try {
            // "SHA" names SHA-1 in the JDK, giving 20 bytes.
            for (byte x : MessageDigest.getInstance("SHA").digest(hour.getBytes(StandardCharsets.US_ASCII))) {
                // toHexString of a negative byte is sign-extended, e.g. -1 gives "FFFFFFFF", so
                // only its last two characters are kept; a small positive byte is not padded, e.g.
                // 10 gives "A", so the key can be shorter than 40 characters.
                String h = Integer.toHexString(x).toUpperCase();
                b.append(h.length() > 2 ? h.substring(h.length() - 2) : h);
            }
        } catch (Exception e) {
            // SHA-1 is always present in a JDK, so this is not expected.
            throw new IllegalStateException(e);
        }
        return b.toString();
    }

    /** Sends a text frame to the WebSocket clients of this gateway MAC (and to those opened without one). */
    @SuppressWarnings("unchecked")
    public void broadcast(String mac, String frame) {
        ((BiConsumer<String, String>) state[5]).accept(mac, frame);
    }

    /**
     * Runs in the instance that launched the servers, through state[5].
     */
    private void send(String mac, String frame) {
        for (Object[] c : clients) {
            String gw = (String) c[1];
            // A client opened with a gateway MAC gets frames for that MAC only (any letter case);
            // a client opened without one gets frames for every gateway among its account's
            // groups.
            if (gw.equalsIgnoreCase(mac) || (gw.isEmpty() && groupByMac(groupsOf((String) c[2]), mac) != null)) {
                ((WebSocket) c[0]).send(frame);
            }
        }
    }

    // ------------------------------------------------------------------ requests

    private Dispatcher dispatcher(boolean cloud) {
        // Any exception while handling is printed and answered with a 500 JSON body, so one bad
        // request does not break the server's dispatch.
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                try {
                    return handle(r, cloud);
                } catch (Exception e) {
                    e.printStackTrace();
                    return json(500, map("Result", "Server error"));
                }
            }
        };
    }

    private MockResponse handle(RecordedRequest r, boolean cloud) throws Exception {
        // The query string is read for every path, so /wsc and /chart take their parameters from
        // it.
        HttpUrl url = r.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        Map<String, String> p = new LinkedHashMap<>();
        if (url != null) {
            for (String name : url.queryParameterNames()) {
                // queryParameter gives the first value of a repeated name.
                p.put(name, url.queryParameter(name));
            }
        }
        // The WebSocket takes its login key from the LK header, not from a parameter; gw is
        // optional.
        if (cloud && path.equals("/wsc")) {
            return webSocket(r.getHeader("LK"), p.get("gw") == null ? "" : p.get("gw"));
        }
        if (cloud && path.equals("/chart")) {
            // The camera page reads sensor data, so it takes the same lock as the other handlers.
            synchronized (data) {
                return camera(p);
            }
        }
        // Only POST /c takes form requests; any other path or method is a 404 on both servers.
        if (!path.equals("/c") || !"POST".equals(r.getMethod())) {
            return json(404, map("Result", "Not found"));
        }
        // Body fields are added after the query ones, so a body field overrides a query parameter
        // of the same name.
        for (String pair : r.getBody().readUtf8().split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // A pair without '=' becomes a key with an empty value; URLDecoder turns '+' into
                // a space and throws on a malformed "%" escape, which the dispatcher answers with
                // a 500.
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        // A request without PRO falls to "Unknown PRO". Each request is recorded in last or
        // lastLan before it is handled, so rejected requests are kept too.
        String pro = p.getOrDefault("PRO", "");
        (cloud ? last : lastLan).put(pro, p);
        // Both servers and value() lock the same data map, so requests are handled one at a time.
        synchronized (data) {
            return cloud ? cloud(pro, p) : gateway(pro, p);
        }
    }

    private MockResponse cloud(String pro, Map<String, String> p) throws Exception {
        // One timestamp per request, so every value in one answer is computed for the same
        // instant.
        long now = System.currentTimeMillis();
        if (pro.equals("app.Login")) {
            return cloudLogin(p);
        }
        // FirebaseMessagingService.onNewToken registers its token without a login key.
        String account = pro.equals("msg.RegisterAppDevice") && !p.containsKey("LK") ? "" : accountOf(p.get("LK"));
        // An unknown or missing login key is refused before any PRO is looked at.
        if (account == null) {
            return json(403, map("Result", "Login key is not valid"));
        }
        // CK is optional here; when sent it must be the check key of the current hour or of one
        // next to it.
        if (p.containsKey("CK") && !checkKeyOk(p.get("CK"))) {
            return json(403, map("Result", "Check key is not valid"));
        }
        // Every case below only sees this account's groups, so ids from other accounts answer 404.
        List<Map<String, Object>> groups = groupsOf(account);
        Map<String, Object> g;
        List<Map<String, Object>> f;
        switch (pro) {
            // The name is URL-encoded (spaces become '+') and the position comes from position(),
            // so a vehicle on a Route moves between calls.
            case "apiJ.GetGroupList": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> x : groups) {
                    double[] at = position(x, now);
                    out.add(map("Id", x.get("Id"), "Name", encode(s(x, "Name")), "Disconnected", x.get("Disconnected"),
                            "MacAddress", x.get("MacAddress"), "TypeId", x.get("TypeId"), "Latitude", at[0], "Longitude", at[1]));
                }
                return json(200, map("GroupList", out));
            }
            case "app.DeviceList":
                // byId compares the "g" text with the group Id as text.
                g = byId(groups, p.get("g"));
                // The device list carries the account's session id, which the camera page needs.
                return g == null ? json(404, map("Result", "No such group")) : xml(deviceList(g, session(account), now));
            case "ControlSensor": {
                // The sensor is found by "i", then v must be "1" (on) or "2" (off).
                f = findSensor(groups, p.get("i"));
                String v = "1".equals(p.get("v")) ? "on" : "2".equals(p.get("v")) ? "off" : null;
                // Unknown sensor gives 404; a sensor that is not a switch, or another v, gives
                // 400.
                if (f == null || !SWITCH_TYPES.contains(i(f.get(2), "Type")) || v == null) {
                    return json(f == null ? 404 : 400, map("Result", "Cannot control this sensor"));
                }
                // The change is stored as an event first, so the frame broadcast next already
                // shows the new value.
                setSwitch(f.get(2), v, now);
                broadcast(s(f.get(0), "MacAddress"), deviceFrame(f.get(1), f.get(2), now));
                return json(200, map("Result", "OK"));
            }
            // Both PRO spellings do the same thing.
            case "app.SysDeviceGroupInfoAction":
            case "SysDeviceGroupInfoAction":
                g = byId(groups, p.get("id"));
                return g == null ? json(404, map("Result", "No such group")) : setGroup(g, p, now);
            case "app.SysDeviceGroupInfo":
                g = byId(groups, p.get("id"));
                return g == null ? json(404, map("Result", "No such group")) : json(200, map("GroupInformation", groupInfo(g, now)));
            case "app.DeviceInfo":
                // num gives -1 for a missing or non-numeric id, which normally matches no device.
                f = findDevice(groups, num(p.get("id")));
                return f == null ? json(404, map("Result", "No such device")) : xml(deviceSetting(f.get(1)));
            case "DeviceInfoAction":
                f = findDevice(groups, num(p.get("id")));
                if (f == null) {
                    return json(404, map("Result", "No such device"));
                }
                // LN is the device name here; an empty LN keeps the old name.
                if (!p.getOrDefault("LN", "").isEmpty()) {
                    f.get(1).put("Name", p.get("LN"));
                }
                // Only a positive interval replaces DataInterval; every other parameter goes to
                // the device's Settings.
                if (num(p.get("LDI2")) > 0) {
                    f.get(1).put("DataInterval", num(p.get("LDI2")));
                }
                store(f.get(1), p, "LN", "LDI2");
                return json(200, map("Result", "OK"));
            case "DeviceLimitAction":
                f = findSensor(groups, p.get("id"));
                if (f == null) {
                    return json(404, map("Result", "No such sensor"));
                }
                // IN renames the sensor when not empty; the rest is kept under Settings.
                if (!p.getOrDefault("IN", "").isEmpty()) {
                    f.get(2).put("Name", p.get("IN"));
                }
                store(f.get(2), p, "IN");
                return json(200, map("Result", "OK"));
            case "app.ShowHChart_T":
                return history(groups, p, now);
            case "AJAXGetLocationHistory":
                g = groupByMac(groups, p.get("mac"));
                return g == null ? json(404, map("Result", "No such group")) : locationHistory(g, p, now);
            case "app.ShowHChartTMulti":
                g = byId(groups, p.get("g"));
                return g == null ? json(404, map("Result", "No such group")) : multiChart(g, p, now);
            case "msg.RegisterAppDevice":
                // Registers or removes a push token; the account is "" when the request came
                // without a login key.
                return register(account, p, now);
            default:
                return json(404, map("Result", "Unknown PRO " + pro));
        }
    }

    private MockResponse gateway(String pro, Map<String, String> p) {
        long now = System.currentTimeMillis();
        // A one-element list, so the lookups below only reach the LAN gateway's sensors.
        List<Map<String, Object>> lan = Collections.singletonList(lan());
        switch (pro) {
            case "app.Login": {
                Map<String, Object> u = user(p.get("Account"));
                // The LAN sign-in takes the account and password in plain form fields and checks
                // no CK; account case is ignored, password case is not.
                if (u == null || !u.get("Password").equals(p.get("Password"))) {
                    // A failed sign-in is still HTTP 200; the caller reads the Result text.
                    return json(200, map("Result", "Wrong account or password"));
                }
                return json(200, map("Result", "OK", "Account", u.get("Account"), "Name", u.get("Name"),
                        "SessionId", newSession(s(u, "Account"))));
            }
            case "app.DeviceList":
                // The LAN list is built with no session id, so its root has no sid attribute.
                return xml(deviceList(lan(), null, now));
            case "ControlDevice":
                // control() returns false for any value it cannot parse, which answers 400.
                return control(p.getOrDefault("v", ""), now) ? json(200, map("Result", "OK")) : json(400, map("Result", "Bad control value"));
            case "app.ShowHChart_T":
                return history(lan, p, now);
            default:
                return json(404, map("Result", "Unknown PRO " + pro));
        }
    }

    /** D = SecurityUtility.aptEncrypt({"Account","Password"}), CK = the check key of this hour. */
    private MockResponse cloudLogin(Map<String, String> p) {
        // The check key is verified before decryption; a wrong clock gives this message with HTTP
        // 200.
        if (!checkKeyOk(p.get("CK"))) {
            return json(200, map("Result", "Check key is not valid, please check the phone's clock"));
        }
        JSONObject cred;
        try {
            // CBC with PKCS5 padding, using the same key and IV for every request.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(APT_KEY, "AES"), new IvParameterSpec(APT_IV));
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
            // a missing D, a bad padding or a non-JSON result all land in the catch below.
            cred = new JSONObject(new String(c.doFinal(Base64.getMimeDecoder().decode(p.getOrDefault("D", ""))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return json(200, map("Result", "Bad sign-in request"));
        }
        // optString gives "" for a missing field, which matches no user.
        Map<String, Object> u = user(cred.optString("Account"));
        if (u == null || !u.get("Password").equals(cred.optString("Password"))) {
            return json(200, map("Result", "Wrong account or password"));
        }
        // The stored spelling of the account is returned. Each sign-in makes a new session, and
        // the earlier ones stay in sessions.
        String account = s(u, "Account");
        return json(200, map("Result", "OK", "Account", account, "Name", u.get("Name"),
                "SessionId", newSession(account), "LoginKey", loginKey(account)));
    }

    private MockResponse webSocket(String lk, String gw) {
        // 401 for an unknown key, 403 for a gw that is not one of the account's gateways; both are
        // plain HTTP answers without an upgrade.
        String account = accountOf(lk);
        if (account == null) {
            return json(401, map("Result", "Login key is not valid"));
        }
        synchronized (data) {
            if (!gw.isEmpty() && groupByMac(groupsOf(account), gw) == null) {
                return json(403, map("Result", "No such gateway"));
            }
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            // The exact array is kept so that the removals below find it by identity.
            private Object[] client;

            @Override
            public void onOpen(WebSocket ws, Response response) {
                // The client is added only once the upgrade has completed, so send() never writes
                // to a socket that is not open.
                client = new Object[] {ws, gw, account};
                clients.add(client);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                clients.remove(client);
                // Answers the client's close with a normal close (1000), completing the closing
                // handshake.
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // A broken connection is dropped without a close handshake.
                clients.remove(client);
            }
        });
    }

    /** GET /chart?PRO=nio.ViewIPCam&id=<sensor id>&s=<session id>&w=&h= : a page for that camera. */
    private MockResponse camera(Map<String, String> q) {
        // The page is authorised by a session id from sign-in, not by the login key.
        String account = sessions.get(q.getOrDefault("s", ""));
        if (account == null) {
            return html(403, "Session expired", "<p>Please sign in again.</p>");
        }
        List<Map<String, Object>> f = findSensor(groupsOf(account), q.get("id"));
        // Only sensors of raw Type 30 within the account's groups get a page.
        if (f == null || i(f.get(2), "Type") != 30) {
            return html(404, "No camera", "<p>No such camera.</p>");
        }
        // num gives -1 for missing sizes, so the SVG is at least 320 by 240; the viewBox stays 320
        // by 240, so the drawing scales to any requested size.
        int w = Math.max(num(q.get("w")), 320), h = Math.max(num(q.get("h")), 240);
        // Names come from the data and are escaped before going into the SVG text.
        String name = xmlText(s(f.get(1), "Name") + " / " + s(f.get(2), "Name"));
        return html(200, name, "<svg xmlns='http://www.w3.org/2000/svg' width='" + w + "' height='" + h + "' viewBox='0 0 320 240'>"
                + "<rect width='320' height='240' fill='#223'/><circle cx='160' cy='110' r='40' fill='#445'/>"
                + "<text x='10' y='24' fill='#fff' font-size='16'>" + name + "</text>"
                + "<text x='10' y='228' fill='#8f8' font-size='14'>" + xmlText(s(f.get(2), "Value")) + " "
                + format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()) + "</text></svg>");
    }

    private MockResponse setGroup(Map<String, Object> g, Map<String, String> p, long now) {
        String mac = s(g, "MacAddress");
        // LE is the longitude and LN the latitude. If only one of them is sent, the other is null
        // and the parse fails, giving 400 with nothing changed.
        if (p.containsKey("LE") || p.containsKey("LN")) {
            double le, ln;
            try {
                le = Double.parseDouble(p.get("LE").trim());
                ln = Double.parseDouble(p.get("LN").trim());
            } catch (Exception e) {
                return json(400, map("Result", "Bad location"));
            }
            g.put("Latitude", ln);
            g.put("Longitude", le);
            // Setting PositionTime makes position() use this fixed place from now on instead of
            // the group's Route.
            g.put("PositionTime", now);
            // Example: group 7, connected, name "Truck, A", lat 25.03, lng 121.56, TypeId 2 gives
            // f_o(7,'true','Truck  A',0,25.03,121.56,2);
            broadcast(mac, "f_o(" + g.get("Id") + ",'" + (i(g, "Disconnected") == 0) + "','" + bare(s(g, "Name")) + "',0,"
                    + ln + "," + le + "," + g.get("TypeId") + ");");
        }
        if (!p.getOrDefault("GN", "").isEmpty()) {
            g.put("Name", p.get("GN"));
            // A rename is pushed as f_s(id,'name'); with commas and quotes turned to spaces.
            broadcast(mac, "f_s(" + g.get("Id") + ",'" + bare(p.get("GN")) + "');");
        }
        // Everything other than the location and the name is kept under the group's Settings.
        store(g, p, "LE", "LN", "GN");
        return json(200, map("Result", "OK"));
    }

    private Map<String, Object> groupInfo(Map<String, Object> g, long now) {
        double[] at = position(g, now);
        // A copy of the data's Storage list, ending with an extra empty object.
        List<Object> storage = new ArrayList<>(list(g, "Storage"));
        storage.add(new LinkedHashMap<>());
        Map<String, Object> info = map("Id", g.get("Id"), "Name", encode(s(g, "Name")), "MACAddress", g.get("MacAddress"),
                "IPv4Address", g.get("IPv4Address"), "Version", g.get("Version"), "LocationE", at[1], "LocationN", at[0],
                "LatestUpdateTime", now, "LatestUpdateTimeString", format("yyyy-MM-dd HH:mm:ss", now),
                "LoadAverage", g.get("LoadAverage"), "Memory", g.get("Memory"), "Storage", storage);
        // What the data lacks for a gateway (e.g. no IPv4 address yet) is left out of the answer.
        info.values().removeIf(v -> v == null);
        return info;
    }

    private MockResponse register(String account, Map<String, String> p, long now) {
        // DI is the push token; a missing one, or the text "null", is refused.
        String token = p.getOrDefault("DI", "");
        if (token.isEmpty() || token.equals("null")) {
            return json(400, map("Result", "No device token"));
        }
        // T=1 registers; any other T removes the token and answers 404 when it was not registered.
        if ("1".equals(p.get("T"))) {
            // A copy of the request without the keys, plus the account and the time of
            // registration.
            Map<String, String> t = new LinkedHashMap<>(p);
            t.remove("LK");
            t.remove("CK");
            t.put("Account", account);
            t.put("Time", format("yyyy/MM/dd HH:mm:ss", now));
            tokens.put(token, t);
            return json(200, map("Result", "OK"));
        }
        return tokens.remove(token) == null ? json(404, map("Result", "Token not registered")) : json(200, map("Result", "OK"));
    }

    /** app.ShowHChart_T: the hour ending at endDate (yyyy/MM/dd HH:mm:ss, or now), one point a minute. */
    private MockResponse history(List<Map<String, Object>> groups, Map<String, String> p, long now) {
        List<Map<String, Object>> f = findSensor(groups, p.get("i"));
        if (f == null) {
            return json(404, map("Result", "No such sensor"));
        }
        Map<String, Object> dev = f.get(1), s = f.get(2);
        // A missing, badly formed or future endDate becomes now.
        long end = parse("yyyy/MM/dd HH:mm:ss", p.get("endDate"));
        end = end <= 0 || end > now ? now : end;
        // Points stop at the device's last reading, so a disconnected device has none after three
        // hours ago.
        long seen = lastSeen(dev, now);
        List<Object> set = new ArrayList<>();
        double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        // Starts at the first whole minute after end minus one hour. Example: end 10:30:20 gives
        // points 09:31 to 10:30, 60 of them; if seen is before 09:31 the set stays empty.
        for (long t = (end - HOUR) / MINUTE * MINUTE + MINUTE; t <= Math.min(end, seen); t += MINUTE) {
            String v = valueAt(s, t);
            // Switches plot 1 for on and 0 for off; other values that are not numbers (e.g.
            // "LIVE") are left out.
            Double y = SWITCH_TYPES.contains(i(s, "Type")) ? ("on".equals(v) ? 1.0 : 0.0) : number(v);
            if (y != null) {
                set.add(map("x", t, "y", y, "yStr", v));
                sum += y;
                max = Math.max(max, y);
                min = Math.min(min, y);
            }
        }
        // Digits, or 2 when the sensor has none, only sets how the average is rounded.
        int digits = s.containsKey("Digits") ? i(s, "Digits") : 2;
        return json(200, map("HistoricalData", map("DataStartDate", format("yyyy/MM/dd HH:mm:ss", end - HOUR),
                "DataEndDate", format("yyyy/MM/dd HH:mm:ss", end), "SensorName", s.get("Name"), "DayUnit", 0,
                "SensorType", s.get("Type"), "Unit", s.get("Unit"),
                "AverageValue", set.isEmpty() ? 0 : round(sum / set.size(), digits), "MaxValue", set.isEmpty() ? 0 : max,
                "MinValue", set.isEmpty() ? 0 : min, "DataCount", set.size(), "DataSet", set)));
    }

    /** AJAXGetLocationHistory: positions between sd and ed (yyyyMMddHHmm, not after now), every 5 minutes or more. */
    private MockResponse locationHistory(Map<String, Object> g, Map<String, String> p, long now) {
        // ed is capped at now; an unparseable sd or ed gives -1, hence 400.
        long sd = parse("yyyyMMddHHmm", p.get("sd")), ed = Math.min(parse("yyyyMMddHHmm", p.get("ed")), now);
        if (sd <= 0 || ed <= 0) {
            return json(400, map("Result", "Bad time range"));
        }
        List<Object> points = new ArrayList<>();
        // About 200 points at most, but never closer than 5 minutes. Example: a 24-hour range is
        // 1440 minutes / 200 = 7.2, floored to a 7-minute step.
        long step = Math.max(5 * MINUTE, (ed - sd) / 200 / MINUTE * MINUTE);
        List<Long> times = new ArrayList<>();
        // Times are whole multiples of step since the epoch, the first at or after sd.
        for (long t = (sd + step - 1) / step * step; t <= ed; t += step) {
            times.add(t);
        }
        // A short range that fits fewer than two multiples is answered with its two ends; sd equal
        // to or after ed can leave no points at all.
        if (times.size() < 2 && sd < ed) {
            times = List.of(sd, ed);
        }
        for (long t : times) {
            // route() ignores a position set by SysDeviceGroupInfoAction, so the history always
            // follows the Route or the fixed place.
            double[] at = route(g, t);
            points.add(map("time", t, "at", format("yyyy/MM/dd HH:mm:ss", t), "loc", map("lat", at[0], "lng", at[1])));
        }
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> dev : list(g, "Devices")) {
            for (Map<String, Object> s : list(dev, "Sensors")) {
                // Each letter is listed once, in the order sensors are met; types without a letter
                // are left out.
                String letter = letter(i(s, "Type"));
                if (letter != null && !types.contains(letter)) {
                    types.add(letter);
                }
            }
        }
        // The list always ends with an empty string.
        types.add("");
        return json(200, map("gid", g.get("Id"), "name", bare(s(g, "Name")), "coordinates", points, "types", types));
    }

    /** app.ShowHChartTMulti: every sensor of letter type m in the group, the hour around startDateTime. */
    private MockResponse multiChart(Map<String, Object> g, Map<String, String> p, long now) {
        long base;
        try {
            // startDateTime is epoch milliseconds; anything else, or none, means now.
            base = Long.parseLong(p.getOrDefault("startDateTime", ""));
        } catch (NumberFormatException e) {
            base = now;
        }
        List<Object> series = new ArrayList<>();
        for (Map<String, Object> dev : list(g, "Devices")) {
            for (Map<String, Object> s : list(dev, "Sensors")) {
                // At most six series, each a curve sensor (with Base) whose letter equals m; a
                // missing m becomes "null" and matches nothing.
                if (series.size() < 6 && s.containsKey("Base") && String.valueOf(p.get("m")).equals(letter(i(s, "Type")))) {
                    List<Object> set = new ArrayList<>();
                    // Every two minutes from base minus 30 minutes, floored to an even minute, up
                    // to base plus 30 minutes but not past now: 31 points for a base an hour old.
                    for (long t = (base - 30 * MINUTE) / (2 * MINUTE) * (2 * MINUTE); t <= Math.min(base + 30 * MINUTE, now); t += 2 * MINUTE) {
                        set.add(map("x", String.valueOf(t), "y", number(valueAt(s, t))));
                    }
                    // DataCount counts the points before the trailing empty object is added.
                    int count = set.size();
                    set.add(new LinkedHashMap<>());
                    series.add(map("HistoricalData", map("Name", s(dev, "Name") + " " + s(s, "Name"), "DataCount", count, "DataSet", set)));
                }
            }
        }
        // The series list also ends with an empty object.
        series.add(new LinkedHashMap<>());
        return json(200, map("BaseTime", format("yyyy/MM/dd HH:mm:ss", base), "List", series));
    }

    /** Gateway ControlDevice: v = "14" + ShortAddress + SlotId + length of value + value (1 on, 2 off). */
    private boolean control(String v, long now) {
        for (Map<String, Object> dev : list(lan(), "Devices")) {
            // The value must start with "14" and the device's ShortAddress.
            String head = "14" + s(dev, "ShortAddress");
            if (!v.startsWith(head)) {
                continue;
            }
            for (Map<String, Object> s : list(dev, "Sensors")) {
                String slot = String.valueOf(s.get("SlotId")), rest = v.substring(head.length());
                // The first switch sensor of that device whose SlotId prefixes the rest and whose
                // tail parses wins, so sensor order matters when one slot is a prefix of another.
                if (SWITCH_TYPES.contains(i(s, "Type")) && rest.startsWith(slot)) {
                    String tail = rest.substring(slot.length());
                    // Tries each digit prefix of the tail as the length of the value. Example:
                    // ShortAddress "A1B2", slot 3, on gives "14A1B2311": tail "11", k=1 reads
                    // length 1, and the value "1" switches it on.
                    for (int k = 1; k < tail.length() && Character.isDigit(tail.charAt(k - 1)); k++) {
                        if (Integer.parseInt(tail.substring(0, k)) == tail.length() - k) {
                            String value = tail.substring(k);
                            if (value.equals("1") || value.equals("2")) {
                                setSwitch(s, value.equals("1") ? "on" : "off", now);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ answers

    /** The DeviceList XML; sid (the root attribute the cloud list needs) is left out when null. */
    private String deviceList(Map<String, Object> g, String sid, long now) {
        // The sid is put in the attribute without escaping.
        StringBuilder x = new StringBuilder(sid == null ? "<DeviceList>" : "<DeviceList sid=\"" + sid + "\">");
        for (Map<String, Object> dev : list(g, "Devices")) {
            // A disconnected device reports every sensor's value and time as of three hours ago.
            long seen = lastSeen(dev, now);
            // Names are URL-encoded; el writes whole numbers without ".0" and a missing field as
            // "null".
            x.append("<Device>").append(el("ID", dev.get("ID"))).append(el("Name", encode(s(dev, "Name"))))
                    .append(el("MACAddress", dev.get("MACAddress"))).append(el("ShortAddress", dev.get("ShortAddress")))
                    .append(el("Battery", dev.get("Battery"))).append(el("LQI", dev.get("LQI"))).append(el("RSSI", dev.get("RSSI")))
                    .append(el("ConnectStatus", dev.get("ConnectStatus"))).append("<SensorList>");
            for (Map<String, Object> s : list(dev, "Sensors")) {
                x.append("<Sensor>").append(el("Id", s.get("Id"))).append(el("SlotId", s.get("SlotId")))
                        .append(el("Name", encode(s(s, "Name")))).append(el("ErrorId", s.get("ErrorId")))
                        .append(el("Value", valueAt(s, seen))).append(el("Unit", s.get("Unit")))
                        .append(el("DateTimeString", format("yyyy/MM/dd HH:mm:ss", seen))).append(el("DateTime", seen))
                        .append(el("Type", s.get("Type"))).append("</Sensor>");
            }
            x.append("</SensorList></Device>");
        }
        return x.append("</DeviceList>").toString();
    }

    private String deviceSetting(Map<String, Object> dev) {
        return "<DeviceSetting>" + el("ID", dev.get("ID")) + el("Name", encode(s(dev, "Name"))) + el("MACAddress", dev.get("MACAddress"))
                + el("ShortAddress", dev.get("ShortAddress")) + el("CodeVersion", dev.get("CodeVersion"))
                + el("Battery", dev.get("Battery")) + el("LQI", dev.get("LQI")) + el("RSSI", dev.get("RSSI"))
                + el("DataInterval", dev.get("DataInterval")) + "</DeviceSetting>";
    }

    /** f_g(0,'<sensor id>',0,0,'<value>',0,0,<battery 0..4>,0,0,<rssi>,'<time>',0,'<device>','<sensor>'); */
    private String deviceFrame(Map<String, Object> dev, Map<String, Object> s, long now) {
        // Battery 0 to 100 becomes a level 0 to 4: 87 gives 3, 100 gives 4; a non-numeric Battery
        // throws.
        int battery = Math.min(4, (int) (d(dev, "Battery") / 25));
        // The value is taken at now, so a switch frame already shows the event just stored.
        return "f_g(0,'" + s.get("Id") + "',0,0,'" + valueAt(s, now) + "',0,0," + battery + ",0,0," + text(dev.get("RSSI"))
                + ",'" + format("yyyy/MM/dd HH:mm:ss", now) + "',0,'" + bare(s(dev, "Name")) + "','" + bare(s(s, "Name")) + "');";
    }

    // ------------------------------------------------------------------ data

    private Map<String, Object> user(String account) {
        for (Map<String, Object> u : list(data, "users")) {
            // Case is ignored, and a null account is looked up as "null".
            if (s(u, "Account").equalsIgnoreCase(String.valueOf(account))) {
                return u;
            }
        }
        return null;
    }

    private String accountOf(String lk) {
        for (Map<String, Object> u : list(data, "users")) {
            // Each user's key is derived again and compared; a null key never matches.
            if (lk != null && lk.equals(loginKey(s(u, "Account")))) {
                return s(u, "Account");
            }
        }
        return null;
    }

    private static boolean checkKeyOk(String ck) {
        long now = System.currentTimeMillis();
        // The previous and next hour's keys are accepted too, so a request near the top of the
        // hour, or a clock slightly off, still passes.
        return ck != null && (ck.equals(checkKey(now)) || ck.equals(checkKey(now - HOUR)) || ck.equals(checkKey(now + HOUR)));
    }

    private String newSession(String account) {
        // 32 upper-case hex digits from a random UUID.
        String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        sessions.put(sid, account);
        Map<String, Object> u = user(account);
        if (u != null) {
            // The user remembers only the latest session, which session() hands out in device
            // lists.
            u.put("SessionId", sid);
        }
        return sid;
    }

    /** The account's latest session id (a new one when it has none, e.g. a kept sign-in). */
    private String session(String account) {
        // The account must name a known user, or user() gives null and this throws.
        Object sid = user(account).get("SessionId");
        return sid != null ? (String) sid : newSession(account);
    }

    private List<Map<String, Object>> groupsOf(String account) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> u = user(account);
        if (u != null) {
            // Group ids that match no group are skipped.
            for (Object id : (List<?>) u.get("Groups")) {
                Map<String, Object> g = group(((Number) id).intValue());
                if (g != null) {
                    out.add(g);
                }
            }
        }
        return out;
    }

    private List<Map<String, Object>> everything() {
        // A copy of the groups list with the LAN gateway appended.
        List<Map<String, Object>> all = new ArrayList<>(list(data, "groups"));
        all.add(lan());
        return all;
    }

    private static Map<String, Object> byId(List<Map<String, Object>> groups, String id) {
        for (Map<String, Object> g : groups) {
            // Compared as text, so "7" finds Id 7 but "07" does not.
            if (String.valueOf(g.get("Id")).equals(id)) {
                return g;
            }
        }
        return null;
    }

    private static Map<String, Object> groupByMac(List<Map<String, Object>> groups, String mac) {
        for (Map<String, Object> g : groups) {
            // Letter case is ignored, and a null mac is compared as "null".
            if (s(g, "MacAddress").equalsIgnoreCase(String.valueOf(mac))) {
                return g;
            }
        }
        return null;
    }

    /** [group, device] of the device with this id, or null. */
    private static List<Map<String, Object>> findDevice(List<Map<String, Object>> groups, int id) {
        for (Map<String, Object> g : groups) {
            for (Map<String, Object> dev : list(g, "Devices")) {
                // i() throws for a device without a numeric "ID".
                if (i(dev, "ID") == id) {
                    return List.of(g, dev);
                }
            }
        }
        return null;
    }

    /** [group, device, sensor] of the sensor with this id, or null. */
    private static List<Map<String, Object>> findSensor(List<Map<String, Object>> groups, String id) {
        for (Map<String, Object> g : groups) {
            for (Map<String, Object> dev : list(g, "Devices")) {
                for (Map<String, Object> s : list(dev, "Sensors")) {
                    // A null id matches no sensor.
                    if (s.get("Id").equals(id)) {
                        return List.of(g, dev, s);
                    }
                }
            }
        }
        return null;
    }

    /** The time of a device's latest reading: now, or three hours ago when it is disconnected. */
    private static long lastSeen(Map<String, Object> dev, long now) {
        // Three hours back is floored to a whole minute; connected devices report the exact now.
        return i(dev, "ConnectStatus") == 0 ? (now - 3 * HOUR) / MINUTE * MINUTE : now;
    }

    /**
     * A sensor's value at time t: numeric sensors follow a curve over six hours from Base, Amp and
     * Digits; switches have "Value" and, once controlled, "Events" [{"Time","From","To"}]; scanners
     * read their "Codes" in turn, one a minute; others keep "Value".
     */
    @SuppressWarnings("unchecked")
    private static String valueAt(Map<String, Object> s, long t) {
        if (s.containsKey("Base")) {
            // One lap of the curve takes six hours; the low 16 bits of the Id's hash shift its
            // phase, so sensors with equal Base and Amp still differ.
            double x = 2 * Math.PI * (t % (6 * HOUR)) / (6 * HOUR) + (s.get("Id").hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
            // Stays within Base plus or minus Amp. Example: Base 24, Amp 2, Digits 1 gives values
            // from 22.0 to 26.0.
            double v = d(s, "Base") + d(s, "Amp") * (0.8 * Math.sin(x) + 0.2 * Math.sin(5 * x));
            // Locale.US keeps a dot as the decimal mark.
            return String.format(Locale.US, "%." + i(s, "Digits") + "f", v);
        }
        if (s.containsKey("Codes")) {
            List<Object> codes = (List<Object>) s.get("Codes");
            // The minute since the epoch, modulo the number of codes, picks the code, so each code
            // lasts one minute.
            return String.valueOf(codes.get((int) (t / MINUTE % codes.size())));
        }
        String v = s(s, "Value");
        List<Map<String, Object>> events = (List<Map<String, Object>>) s.getOrDefault("Events", Collections.emptyList());
        // Walks newest to oldest; each event later than t sets v to its From, so v ends as the
        // value before the first change after t. Example: Value "off", events 10:00 off to on and
        // 10:05 on to off; at 10:02 the result is "on".
        for (int k = events.size() - 1; k >= 0; k--) {
            if (((Number) events.get(k).get("Time")).longValue() > t) {
                v = s(events.get(k), "From");
            }
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static void setSwitch(Map<String, Object> s, String v, long now) {
        List<Object> events = (List<Object>) s.computeIfAbsent("Events", k -> new ArrayList<>());
        // From is the stored Value before the change, which valueAt needs to give past values.
        events.add(map("Time", now, "From", s.get("Value"), "To", v));
        s.put("Value", v);
    }

    /** Keeps a request's other parameters under "Settings" of the group, device or sensor. */
    @SuppressWarnings("unchecked")
    private static void store(Map<String, Object> target, Map<String, String> p, String... used) {
        // Settings is created on first use and keeps earlier entries; new values for the same key
        // replace them.
        Map<String, Object> settings = (Map<String, Object>) target.computeIfAbsent("Settings", k -> new LinkedHashMap<>());
        for (Map.Entry<String, String> e : p.entrySet()) {
            // Ids, keys and PRO are never stored, nor the parameters the caller already applied.
            if (!List.of("PRO", "id", "g", "type", "LK", "CK").contains(e.getKey()) && !List.of(used).contains(e.getKey())) {
                settings.put(e.getKey(), e.getValue());
            }
        }
    }

    /** [lat, lng] now: a vehicle (with a Route) drives it until a position is set; others stay. */
    private static double[] position(Map<String, Object> g, long t) {
        // A group with PositionTime keeps the place set last; others follow route().
        return g.containsKey("PositionTime") ? new double[] {d(g, "Latitude"), d(g, "Longitude")} : route(g, t);
    }

    /** [lat, lng] at time t on the group's closed Route (one lap in RouteMinutes), or its fixed place. */
    @SuppressWarnings("unchecked")
    private static double[] route(Map<String, Object> g, long t) {
        if (!g.containsKey("Route")) {
            return new double[] {d(g, "Latitude"), d(g, "Longitude")};
        }
        List<List<Number>> r = (List<List<Number>>) g.get("Route");
        // RouteMinutes must be positive; zero makes the modulo below throw.
        long lap = i(g, "RouteMinutes") * MINUTE;
        // The position in the lap as a fractional index into the Route points.
        double at = (double) (t % lap) / lap * r.size();
        int k = (int) at;
        // The index wraps to the first point, which closes the route.
        List<Number> a = r.get(k % r.size()), b = r.get((k + 1) % r.size());
        // Example: 4 points, RouteMinutes 20, 7.5 minutes into the lap gives at 1.5, halfway
        // between points 1 and 2; results are rounded to 6 decimals.
        double f = at - k;
        return new double[] {round(a.get(0).doubleValue() + f * (b.get(0).doubleValue() - a.get(0).doubleValue()), 6),
                round(a.get(1).doubleValue() + f * (b.get(1).doubleValue() - a.get(1).doubleValue()), 6)};
    }

    /** The letter MapsActivity uses for a raw sensor type: T (temperature), H (humidity), VDC (battery voltage). */
    private static String letter(int rawType) {
        // Types not listed give null, so they are left out of location types and multi-chart
        // series.
        switch (rawType) {
            case 1: case 5: case 22: case 36: case 39: return "T";
            case 2: case 6: case 23: case 40: return "H";
            case 37: case 201: return "VDC";
            default: return null;
        }
    }

    // ------------------------------------------------------------------ small helpers

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        // A missing key gives an empty list, so loops over it do nothing.
        return (List<Map<String, Object>>) m.getOrDefault(key, Collections.emptyList());
    }

    private static String s(Map<String, Object> m, String key) {
        // A missing key gives the text "null".
        return String.valueOf(m.get(key));
    }

    private static int i(Map<String, Object> m, String key) {
        // Throws for a missing or non-numeric value.
        return ((Number) m.get(key)).intValue();
    }

    private static double d(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    /**
     * -1 for null or anything that is not an integer.
     */
    private static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * null for null or anything that is not a number.
     */
    private static Double number(String v) {
        try {
            return Double.valueOf(v);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rounds half up at the given decimals: round(23.456, 2) gives 23.46.
     */
    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    /**
     * Alternating keys and values; the LinkedHashMap keeps them in order in the JSON.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    /**
     * A new formatter each call, since SimpleDateFormat is not thread-safe; it uses the JVM's
     * default time zone.
     */
    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Non-lenient, so 2024/13/01 fails; a null or unparseable text gives -1, while text after a
     * matching start is ignored by DateFormat.parse.
     */
    private static long parse(String pattern, String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            return f.parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String sha(String algorithm, String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two upper-case hex digits per byte, so SHA-256 gives 64 characters.
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String v) {
        // Form encoding: spaces become '+'.
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String decode(String v) {
        // Form decoding: '+' becomes a space.
        return URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    /** A name as a WebSocket frame field: the app splits on every comma and strips quotes. */
    private static String bare(String v) {
        return v.replace(',', ' ').replace('\'', ' ');
    }

    /** A number without a needless ".0" (87, -58, 12.5), anything else as text. */
    private static String text(Object v) {
        // 87.0 becomes "87", while 12.5 and non-numbers go through String.valueOf.
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) {
            return String.valueOf(((Number) v).longValue());
        }
        return String.valueOf(v);
    }

    /**
     * Only &, < and > are escaped; quotes pass through, so the result is for element text.
     */
    private static String xmlText(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The value is written by text() and then escaped.
     */
    private static String el(String name, Object v) {
        return "<" + name + ">" + xmlText(text(v)) + "</" + name + ">";
    }

    private static MockResponse json(int code, Map<String, Object> body) {
        // JSONObject wraps the nested maps and lists, and drops null values.
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new JSONObject(body).toString());
    }

    private static MockResponse xml(String body) {
        // No code is set, so MockResponse's default 200 applies.
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(body);
    }

    /**
     * The title is inserted as given; camera() escapes its name beforehand.
     */
    private static MockResponse html(int code, String title, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>" + title + "</title></head><body style=\"margin:0;background:#000;color:#fff;font-family:sans-serif\">"
                        + body + "</body></html>");
    }
}
