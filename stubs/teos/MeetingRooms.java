package teos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the TEOS server's meeting-room part: it keeps each room's meetings of the day and
 * computes the answers the player's meeting-room elements ask for. Written from what the player
 * parses (Meetings, Datasource, ElementCreator), not from the server.
 *
 * <p>A room is seeded from the content file {@code meetingrooms/<id>.xml}, {@code <id>} being the
 * room's meetings datasource id, which the room URLs carry as the query parameter {@code id}:
 * <pre>
 * &lt;meetingroom name="Blue" capacity="8" deviceid="5" traveltime="0" temperature="21" humidity="40" co2="600"&gt;
 *   &lt;appointment&gt;&lt;subject&gt;..&lt;/subject&gt;&lt;organizer&gt;..&lt;/organizer&gt;&lt;organizeremail&gt;..&lt;/organizeremail&gt;
 *     &lt;starttime&gt;09:00&lt;/starttime&gt;&lt;endtime&gt;10:00&lt;/endtime&gt;&lt;/appointment&gt; ...
 * &lt;/meetingroom&gt;</pre>
 * Answers (times are HH:mm of today, local time):
 * <ul>
 * <li>{@code .../meetings.aspx?id=}: the datasource, the meetings not yet ended in start order.</li>
 * <li>{@code element/getstatus.aspx}: {@code <status>} true when no meeting runs now.</li>
 * <li>{@code element/startmeeting|extendmeeting|stopmeeting.aspx}: start the meeting running now
 * (or due within {@code checkin} minutes), move its end 15 minutes on (not into the next one), end
 * it now; {@code <description>} tells the outcome.</li>
 * <li>{@code element/createmeeting.aspx}: books {@code starttime}-{@code endtime} for {@code cname}
 * unless it overlaps a meeting; {@code <success>}.</li>
 * <li>{@code element/availability.aspx}: first free time, free until, {@code statusnow}.</li>
 * <li>{@code designer/pages/ajax/getothermeetingrooms.aspx?deviceid=}: every other seeded room.</li>
 * <li>{@code Device/GetMeetingRoomData?deviceid=}: the device's room name and sensor values.</li>
 * <li>{@code DeviceGroup/ExecuteGroupCommand}: an empty 200 (the request is recorded).</li>
 * </ul>
 * Anything else, or a room without a seed file, gets null: the content folder answers.
 */
final class MeetingRooms {

    private static final class Meeting {
        String subject, organizer, email;
        int start, end;
        boolean started;
    }

    private static final class Room {
        final Map<String, String> attributes = new TreeMap<>();
        final List<Meeting> meetings = new ArrayList<>();
    }

    private final Path content;
    private final Map<String, Room> rooms = new TreeMap<>();

    MeetingRooms(Path content) {
        this.content = content;
    }

    /** The computed answer for this request, or null when the content folder is to answer. */
    synchronized String answer(String path, Map<String, String> q, String host) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        if (path.toLowerCase().endsWith("/devicegroup/executegroupcommand")) {
            return "";
        }
        if (path.toLowerCase().endsWith("/device/getmeetingroomdata")) {
            String id = roomOfDevice(q.getOrDefault("deviceid", ""));
            if (id == null) return null;
            Map<String, String> a = room(id).attributes;
            return "<MeetingRoomData><Name>" + xml(a.getOrDefault("name", "")) + "</Name><Capacity>" + xml(a.getOrDefault("capacity", ""))
                    + "</Capacity><Temperature>" + xml(a.getOrDefault("temperature", "")) + "</Temperature><Humidity>"
                    + xml(a.getOrDefault("humidity", "")) + "</Humidity><CO2>" + xml(a.getOrDefault("co2", "")) + "</CO2></MeetingRoomData>";
        }
        if (name.equals("getothermeetingrooms.aspx")) {
            String own = roomOfDevice(q.getOrDefault("deviceid", ""));
            StringBuilder b = new StringBuilder("<meetingrooms>");
            for (String id : seededIds()) {
                if (id.equals(own)) continue;
                Map<String, String> a = room(id).attributes;
                b.append("<meetingroom><name>").append(xml(a.getOrDefault("name", id))).append("</name><capacity>")
                        .append(xml(a.getOrDefault("capacity", "0"))).append("</capacity><traveltime>").append(xml(a.getOrDefault("traveltime", "0")))
                        .append("</traveltime><traveldistance>").append(xml(a.getOrDefault("traveldistance", "0")))
                        .append("</traveldistance><url id=\"").append(xml(id)).append("\">http://").append(xml(host))
                        .append("/element/meetings.aspx?id=").append(xml(id)).append("</url></meetingroom>");
            }
            return b.append("</meetingrooms>").toString();
        }
        String id = q.getOrDefault("id", "");
        if (!name.matches("(meetings|getstatus|startmeeting|extendmeeting|stopmeeting|createmeeting|availability)\\.aspx")
                || !Files.isRegularFile(seed(id))) {
            return null;
        }
        List<Meeting> meetings = room(id).meetings;
        int now = LocalTime.now().toSecondOfDay() / 60;
        meetings.removeIf(m -> m.end <= now);
        meetings.sort(Comparator.comparingInt(m -> m.start));
        Meeting current = null;
        for (Meeting m : meetings) {
            if (m.start <= now || m.started) current = m;
        }
        switch (name) {
            case "meetings.aspx": {
                StringBuilder b = new StringBuilder("<appointments>");
                for (Meeting m : meetings) {
                    b.append("<appointment><subject>").append(xml(m.subject)).append("</subject><organizer>").append(xml(m.organizer))
                            .append("</organizer><organizeremail>").append(xml(m.email)).append("</organizeremail><starttime>")
                            .append(time(m.start)).append("</starttime><endtime>").append(time(m.end)).append("</endtime><started>")
                            .append(m.started).append("</started></appointment>");
                }
                return b.append("</appointments>").toString();
            }
            case "getstatus.aspx":
                return "<result><status>" + (current == null) + "</status></result>";
            case "startmeeting.aspx": {
                int checkin = Integer.parseInt(q.getOrDefault("checkin", "0"));
                Meeting due = meetings.isEmpty() || meetings.get(0).start > now + checkin ? null : meetings.get(0);
                if (due == null) return result("There is no meeting to start", current);
                due.started = true;
                return result("Meeting successfully started", due);
            }
            case "extendmeeting.aspx": {
                if (current == null) return result("There is no meeting to extend", null);
                int end = current.end + 15;
                for (Meeting m : meetings) {
                    if (m != current && m.start >= current.end) end = Math.min(end, m.start);
                }
                if (end <= current.end) return result("The meeting can not be extended, the room is booked", current);
                current.end = end;
                return result("Meeting successfully extended", current);
            }
            case "stopmeeting.aspx": {
                if (current == null) return result("There is no meeting to close", null);
                meetings.remove(current);
                return result("Meeting successfully closed", null);
            }
            case "createmeeting.aspx": {
                Meeting m = new Meeting();
                m.subject = q.getOrDefault("mname", "");
                m.organizer = q.getOrDefault("cname", "");
                m.email = q.getOrDefault("email", "");
                m.start = minutes(q.getOrDefault("starttime", ""));
                m.end = minutes(q.getOrDefault("endtime", ""));
                boolean free = m.start < m.end;
                for (Meeting o : meetings) {
                    if (o.start < m.end && m.start < o.end) free = false;
                }
                if (free) meetings.add(m);
                return "<result><success>" + free + "</success><description>"
                        + (free ? "Meeting successfully created" : "The room is not available at this time") + "</description></result>";
            }
            default: { // availability.aspx
                int from = now;
                for (Meeting m : meetings) {
                    if (m.start <= from && from < m.end || m == current) from = Math.max(from, m.end);
                }
                int until = 24 * 60 - 1;
                for (Meeting m : meetings) {
                    if (m.start >= from) until = Math.min(until, m.start);
                }
                return "<result><starttime>" + time(from) + "</starttime><endtime>" + time(until) + "</endtime><statusnow>"
                        + (current == null ? "available" : "occupied") + "</statusnow></result>";
            }
        }
    }

    /** The answer to start, extend and stop: what happened, and the meeting running after it. */
    private static String result(String description, Meeting running) {
        return "<result><description>" + xml(description) + "</description><title>" + (running == null ? "" : xml(running.subject))
                + "</title></result>";
    }

    private Path seed(String id) {
        return content.resolve("meetingrooms").resolve(id + ".xml").normalize();
    }

    private List<String> seededIds() throws IOException {
        List<String> ids = new ArrayList<>();
        Path dir = content.resolve("meetingrooms");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".xml")).sorted()
                        .forEach(n -> ids.add(n.substring(0, n.length() - 4)));
            }
        }
        return ids;
    }

    private String roomOfDevice(String deviceId) throws IOException {
        for (String id : seededIds()) {
            if (room(id).attributes.getOrDefault("deviceid", "").equals(deviceId)) return id;
        }
        return null;
    }

    /** The room's state, read from its seed file on first use. */
    private Room room(String id) throws IOException {
        Room room = rooms.get(id);
        if (room != null) return room;
        room = new Room();
        String text = Files.readString(seed(id));
        Matcher root = Pattern.compile("<meetingroom\\b([^>]*)>").matcher(text);
        if (root.find()) {
            Matcher a = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(root.group(1));
            while (a.find()) room.attributes.put(a.group(1).toLowerCase(), unxml(a.group(2)));
        }
        Matcher m = Pattern.compile("<appointment>(.*?)</appointment>", Pattern.DOTALL).matcher(text);
        while (m.find()) {
            Meeting meeting = new Meeting();
            meeting.subject = tag(m.group(1), "subject");
            meeting.organizer = tag(m.group(1), "organizer");
            meeting.email = tag(m.group(1), "organizeremail");
            meeting.start = minutes(tag(m.group(1), "starttime"));
            meeting.end = minutes(tag(m.group(1), "endtime"));
            meeting.started = tag(m.group(1), "started").equals("true");
            room.meetings.add(meeting);
        }
        rooms.put(id, room);
        return room;
    }

    private static String tag(String text, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? unxml(m.group(1).trim()) : "";
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static String time(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
