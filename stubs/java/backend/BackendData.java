// Stand-in for the app's tracking backend (local runs and tests): its data, loaded from /backend/data.json, plus lookups.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything the backend knows. Public fields so tests can read the state back; lock on this object
 * (as the server does) while reading or changing it.
 */
public class BackendData {

    /** Anything with an id. */
    public static class Row {
        public String id;
    }

    public static class Named extends Row {
        public JsonElement name;   // a plain string, or an object language id -> text
    }

    public static class Branch extends Named {
        public String baseURL, flagName, flagColor;
    }

    public static class TimeZone extends Named {
        public int offset;         // minutes from UTC
    }

    public static class SpeedUnit extends Named {
        public double factor;      // km (or km/h) to this unit
        public JsonElement speed, distance;
    }

    public static class Place extends Named {
        public double lat, lng;
    }

    public static class GeoFence extends Place {
        public String user;
        public double radius;
    }

    public static class Recipient extends Row {
        public String number;
    }

    public static class User extends Row {
        public String userName, password, email, mobile, address, image, disableVehicle, languageID, timeZoneID, speedUnitID;
        public List<String> alarms = new ArrayList<>(), vehicles = new ArrayList<>();
        public List<Recipient> recipients = new ArrayList<>();
    }

    public static class Vehicle extends Row {
        public String name, plate, imei, simm, created, disabled;
        public boolean online;
        public double odometer;    // km at the first track point
        public List<String> track = new ArrayList<>();
    }

    public static class Alert extends Row {
        public String user, tracker, alarm, t;
        public int d, ign;
        public double speed;
        public boolean read;
    }

    public static class Task extends Row {
        public String user, vehicle, type, name, description, nature, km, alertBy, status;
        public String date;        // "yyyy-MM-dd HH:mm:ss" UTC, or ""
        public List<String> sendTo = new ArrayList<>();
    }

    public static class Poi extends Row {
        public String user, type, name, description, keyword, created;
        public double lat, lng;
        public int radius;
    }

    public static class Device extends Row {
        public String user, token, platform;
    }

    public static class FollowUp extends Row {
        public String user, vehicle, ignition, token, platform;
    }

    public static class ContactMessage {
        public String name, phone, email, subject, message, device, ipAddress;
    }

    public String about;
    public int refreshInterval;
    public double overSpeedLimit;
    public double routeSpeed;
    public List<Branch> branches = new ArrayList<>();
    public List<Named> languages = new ArrayList<>();
    public List<TimeZone> timeZones = new ArrayList<>();
    public List<SpeedUnit> speedUnits = new ArrayList<>();
    public List<Named> alarmTypes = new ArrayList<>();
    public List<Named> taskTypes = new ArrayList<>();
    public List<Named> taskNatures = new ArrayList<>();
    public List<Named> alertBys = new ArrayList<>();
    public List<Named> taskStatuses = new ArrayList<>();
    public List<Named> poiTypes = new ArrayList<>();
    public List<Place> places = new ArrayList<>();
    public List<GeoFence> geoFences = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Vehicle> vehicles = new ArrayList<>();
    public List<Alert> alerts = new ArrayList<>();
    public List<Task> tasks = new ArrayList<>();
    public List<Poi> pois = new ArrayList<>();
    public Map<String, JsonObject> labels;   // language id -> label set name -> labels
    // Made at run time only.
    public List<Device> devices = new ArrayList<>();
    public List<FollowUp> followUps = new ArrayList<>();
    public List<ContactMessage> contactMessages = new ArrayList<>();

    public static BackendData load() {
        try (InputStream in = BackendData.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) {
                throw new IllegalStateException("/backend/data.json is not on the classpath");
            }
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), BackendData.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /* Lookups */

    /** The row with that id, or null. */
    public static <T extends Row> T find(List<T> list, String id) {
        for (T t : list) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Next free numeric id above every id given. */
    public static String nextId(List<? extends Row> rows, int floor) {
        int max = floor;
        for (Row r : rows) {
            try {
                max = Math.max(max, Integer.parseInt(r.id));
            } catch (NumberFormatException ignore) {
            }
        }
        return String.valueOf(max + 1);
    }

    /* Languages, texts, labels */

    /** The language asked for if known, else the user's, else English. */
    public String lang(String asked, User u) {
        if (find(languages, asked) != null) {
            return asked;
        }
        return u != null && find(languages, u.languageID) != null ? u.languageID : "1";
    }

    /** Text of a name in a language; falls back to English, then to any text. */
    public static String tr(JsonElement name, String lang) {
        if (name == null || name.isJsonNull()) {
            return "";
        }
        if (!name.isJsonObject()) {
            return name.getAsString();
        }
        JsonObject o = name.getAsJsonObject();
        JsonElement e = o.has(lang) ? o.get(lang) : o.get("1");
        if (e == null && !o.entrySet().isEmpty()) {
            e = o.entrySet().iterator().next().getValue();
        }
        return e == null ? "" : e.getAsString();
    }

    /** A copy of a label set in a language ("@base" pulls in another set first), or null. */
    public JsonObject labels(String lang, String set) {
        JsonObject all = labels.containsKey(lang) ? labels.get(lang) : labels.get("1");
        if (!all.has(set)) {
            return null;
        }
        JsonObject own = all.getAsJsonObject(set);
        JsonObject out = own.has("@base") ? labels(lang, own.get("@base").getAsString()) : new JsonObject();
        for (Map.Entry<String, JsonElement> e : own.entrySet()) {
            if (!e.getKey().equals("@base")) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    /** A message text with {name} placeholders filled from name/value pairs. */
    public String msg(String lang, String key, Object... values) {
        JsonObject m = labels(lang, "messages");
        String text = m != null && m.has(key) ? m.get(key).getAsString() : key;
        for (int i = 0; i + 1 < values.length; i += 2) {
            text = text.replace("{" + values[i] + "}", String.valueOf(values[i + 1]));
        }
        return text;
    }

    /* Settings in force for a request */

    /** The time zone asked for if known, else the user's, else 232 (the client's default). */
    public TimeZone zone(String asked, User u) {
        TimeZone z = find(timeZones, asked);
        if (z == null && u != null) {
            z = find(timeZones, u.timeZoneID);
        }
        return z != null ? z : find(timeZones, "232");
    }

    /** The speed unit asked for if known, else the user's, else 1 (km/h). */
    public SpeedUnit unit(String asked, User u) {
        SpeedUnit s = find(speedUnits, asked);
        if (s == null && u != null) {
            s = find(speedUnits, u.speedUnitID);
        }
        return s != null ? s : find(speedUnits, "1");
    }

    /** Labels with the speed and distance unit names of the unit in force. */
    public JsonObject unitLabels(String lang, String set, SpeedUnit su) {
        JsonObject l = labels(lang, set);
        if (l.has("speedUnit")) {
            l.addProperty("speedUnit", tr(su.speed, lang));
        }
        if (l.has("mileageUnit")) {
            l.addProperty("mileageUnit", tr(su.distance, lang));
        }
        return l;
    }

    /* Places */

    /** Name of the nearest known place within 5 km, else the coordinates. */
    public String address(double lat, double lng, String lang) {
        Place best = null;
        double bestDist = 5000;
        for (Place p : places) {
            double dist = TrackMath.distance(lat, lng, p.lat, p.lng);
            if (dist < bestDist) {
                best = p;
                bestDist = dist;
            }
        }
        return best != null ? tr(best.name, lang) : String.format(java.util.Locale.US, "%.4f, %.4f", lat, lng);
    }

    /** Name of a POI, of a user who has the vehicle, whose circle holds the point; "" if none. */
    public String poiAt(Vehicle v, double lat, double lng) {
        for (Poi p : pois) {
            User owner = find(users, p.user);
            if (owner != null && owner.vehicles.contains(v.id) && TrackMath.distance(lat, lng, p.lat, p.lng) <= p.radius) {
                return p.name;
            }
        }
        return "";
    }
}
