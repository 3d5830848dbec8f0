/*
 * Stand-in for GitHub's releases API, which can't be had here: a local HTTP server on this
 * machine's loopback that answers GET /repos/{owner}/{repo}/releases from the releases it is
 * given, newest last given first, as GitHub lists them. The system property updatecheck.api points
 * UpdateCheck at address().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GitHub implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> releases = new ConcurrentHashMap<>();
    /** The User-Agent of every request, in order. */
    public final List<String> userAgents = new ArrayList<>();

    public GitHub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/repos/", this::answer);
        server.start();
    }

    /** The API address to point updatecheck.api at. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Publishes a release of repo ("owner/name") with a tag and the names of its assets. */
    public GitHub release(String repo, String tag, String... assets) throws JSONException {
        JSONArray list = new JSONArray();
        for (String name : assets)
            list.put(new JSONObject().put("name", name).put("browser_download_url",
                    address() + "/" + repo + "/releases/download/" + tag + "/" + name));
        releases.computeIfAbsent(repo, r -> new ArrayList<>())
                .add(0, new JSONObject().put("tag_name", tag).put("assets", list));
        return this;
    }

    private void answer(HttpExchange x) throws IOException {
        synchronized (userAgents) { userAgents.add(x.getRequestHeaders().getFirst("User-Agent")); }
        String path = x.getRequestURI().getPath();
        String repo = path.substring("/repos/".length()).replaceFirst("/releases$", "");
        boolean known = x.getRequestMethod().equals("GET") && path.endsWith("/releases");
        byte[] body = (known ? new JSONArray(releases.getOrDefault(repo, new ArrayList<>())).toString()
                : "{\"message\":\"Not Found\"}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
