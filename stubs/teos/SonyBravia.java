package teos;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the JSON-RPC API of a Sony Bravia display ({@code POST /sony/<service>} with
 * {@code {"id", "method", "params", "version"}}), which the player calls on localhost port 80, so
 * TeosServer hands it the {@code /sony/} paths. It keeps the display's state: its external inputs
 * and whether a signal is on each, the content playing (an input's uri, or "" while an app such as
 * the player is in front) and the power status (on). It answers getCurrentExternalInputsStatus,
 * getPlayingContentInfo (error 7 "Illegal State" while an app is in front), setPlayContent and
 * getPowerStatus from that state, and records every call as "service method params".
 */
public final class SonyBravia {
    private static final SonyBravia DISPLAY = new SonyBravia();

    private final Map<String, Boolean> inputs = new LinkedHashMap<>();
    private volatile String playing = "";
    private final String power = "active";
    private final List<String> calls = new CopyOnWriteArrayList<>();

    public static SonyBravia display() {
        return DISPLAY;
    }

    /** An input such as "extInput:hdmi?port=2" with or without a signal on it. */
    public synchronized SonyBravia input(String uri, boolean signal) {
        inputs.put(uri, signal);
        return this;
    }

    public String playing() {
        return playing;
    }

    /** The calls received so far, as "service method params". */
    public List<String> calls() {
        return List.copyOf(calls);
    }

    /** The JSON answer to a request body sent to /sony/service. */
    synchronized String answer(String service, String body) {
        String method = find("\"method\"\\s*:\\s*\"([^\"]*)\"", body);
        String params = find("\"params\"\\s*:\\s*(\\[.*\\])", body);
        String id = find("\"id\"\\s*:\\s*(\\d+)", body);
        calls.add(service + " " + method + " " + params);
        String result;
        switch (method) {
            case "getCurrentExternalInputsStatus":
                StringBuilder list = new StringBuilder();
                inputs.forEach((uri, signal) -> list.append(list.length() == 0 ? "" : ",").append("{\"uri\":\"").append(uri)
                        .append("\",\"title\":\"").append(uri.replaceAll(".*:(\\w+)\\?port=(\\d+)", "$1 $2").toUpperCase())
                        .append("\",\"connection\":").append(signal).append(",\"label\":\"\",\"icon\":\"meta:hdmi\",\"status\":\"")
                        .append(signal).append("\"}"));
                result = "[[" + list + "]]";
                break;
            case "getPlayingContentInfo":
                if (playing.isEmpty()) {
                    return "{\"error\":[7,\"Illegal State\"],\"id\":" + id + "}";
                }
                result = "[{\"uri\":\"" + playing + "\",\"source\":\"" + playing.replaceAll("\\?.*", "") + "\"}]";
                break;
            case "setPlayContent":
                playing = find("\"uri\"\\s*:\\s*\"([^\"]*)\"", params);
                result = "[]";
                break;
            case "getPowerStatus":
                result = "[{\"status\":\"" + power + "\"}]";
                break;
            default:
                return "{\"error\":[12,\"No Such Method\"],\"id\":" + id + "}";
        }
        return "{\"result\":" + result + ",\"id\":" + id + "}";
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : "";
    }
}
