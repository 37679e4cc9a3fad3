// Stand-in for the app's tracking backend (local runs and tests): the .php endpoints the app's services call.
package backend;

import static backend.BackendData.find;
import static backend.BackendData.tr;

import backend.BackendData.Alert;
import backend.BackendData.FollowUp;
import backend.BackendData.GeoFence;
import backend.BackendData.Named;
import backend.BackendData.Poi;
import backend.BackendData.SpeedUnit;
import backend.BackendData.Task;
import backend.BackendData.User;
import backend.BackendData.Vehicle;
import backend.TrackMath.FenceEvent;
import backend.TrackMath.Point;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** One method per script; every answer is the app's {"response": {...}} envelope. Callers lock the data. */
final class Endpoints {

    private static final List<String> LABEL_SETS = Arrays.asList("login", "settings", "contactUs", "dashboard", "timeZone",
            "speedMeter", "language", "alarmsList", "maintenance", "report");
    private static final String[] REPORT_SETS = {"consolidated", "tripsReport", "geoFenceReport", "overSpeedReport"};

    private static final Gson GSON = new Gson();

    private final BackendData d;
    private final String base;
    private int seq = 700;   // ids of device and follow-up rows

    Endpoints(BackendData d, String base) {
        this.d = d;
        this.base = base;
    }

    /** Request parameters, already decoded; a name not found as written is looked up ignoring case. */
    static final class Req {
        private final Map<String, String> m;

        Req(Map<String, String> m) {
            this.m = m;
        }

        String p(String name) {
            String v = m.get(name);
            if (v == null) {
                for (Map.Entry<String, String> e : m.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        v = e.getValue();
                        break;
                    }
                }
            }
            return v == null ? "" : v.trim();
        }
    }

    /** The answer to script (its name without ".php"), or null if there is no such script. */
    JsonObject handle(String script, Req r) {
        User u = find(d.users, r.p("UserID"));
        String lang = d.lang(r.p("lang"), u);
        switch (script) {
            case "getBranches": return branches(lang);
            case "getLabels": return labelsFor(r.p("labelFor"), lang);
            case "logins2": return login(r, lang);
            case "logout": return logout(r, lang);
            case "companyInfo": return resp("2", "", "data", d.labels(lang, "info"));
            case "contactUS": return contactUs(r, lang);
            case "getAllVehicles2": return vehicles(r, u, lang);
            case "getVehicleDetail2": return vehicleDetail(r, lang);
            case "doAction": return doAction(r, lang);
            case "getVehicleTrips2": return history(r, lang);
            case "getAlarms": return alarms(u, lang);
            case "getAlerts": return alerts(r, u, lang);
            case "readAlerts": return markAlerts(r, u, lang, false);
            case "deleteAlerts": return markAlerts(r, u, lang, true);
            case "getReports": return reports(r, u, lang);
            case "getTimeZone2": return list(d.timeZones, "timeZoneID", "timeZoneName", lang);
            case "getSpeedMeter2": return list(d.speedUnits, "speedUnitID", "speedUnitName", lang);
            case "getLanguages": return list(d.languages, "languageID", "langName", lang);
            case "updateSetting2": return updateSetting(r, u, lang);
            case "getAllMaintenanceTasks": return tasks(r, u, lang);
            case "loadAddTask": return loadTask(r, u, lang);
            case "addUpdateMaintenanceTask": return saveTask(r, u, lang);
            case "deleteMaintenanceTask": return deleteTask(r, lang);
            case "getTaskNotifications": return taskNotifications(u, lang);
            case "getPOIList": return pois(u, lang);
            case "loadAddPOI": return loadPoi(r, u, lang);
            case "addUpdatePOI": return savePoi(r, u, lang);
            case "deletePOI": return deletePoi(r, lang);
            case "addDeleteFollowUp": return followUp(r, u, lang);
            case "getGFenceNotifications": return geoFenceNotifications(r, u, lang);
            default: return null;
        }
    }

    /* JSON building */

    static JsonObject resp(String code, String message, Object... more) {
        JsonObject r = o("code", code, "message", message);
        for (int i = 0; i + 1 < more.length; i += 2) {
            r.add((String) more[i], json(more[i + 1]));
        }
        return o("response", r);
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    /** Strings, numbers, booleans, lists and JSON trees as JSON. */
    static JsonElement json(Object v) {
        return v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v);
    }

    private static String name(List<? extends Named> list, String id, String lang) {
        Named n = find(list, id);
        return n == null ? "" : tr(n.name, lang);
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double toDouble(String s) {
        try {
            double v = Double.parseDouble(s);
            return Double.isInfinite(v) ? Double.NaN : v;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean isNew(String id) {
        return id.isEmpty() || id.equals("0");
    }

    /** Rows startRecord+1 on (0 for a fresh list: the app asks for size-1 on load-more), recordPerPage of them. */
    private static List<JsonObject> page(List<JsonObject> rows, Req r) {
        int start = toInt(r.p("startRecord"), 0), per = toInt(r.p("recordPerPage"), 20);
        int from = start <= 0 ? 0 : start + 1;
        per = per <= 0 ? 20 : per;
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + per)));
    }

    /** "0" or nothing = no search; else a case-insensitive substring of any of the texts. */
    private static boolean matches(String search, String... texts) {
        if (search.isEmpty() || search.equals("0")) {
            return true;
        }
        String s = search.toLowerCase(Locale.ROOT);
        for (String t : texts) {
            if (t.toLowerCase(Locale.ROOT).contains(s)) {
                return true;
            }
        }
        return false;
    }

    /* Branches, labels, account */

    private JsonObject branches(String lang) {
        List<JsonObject> rows = new ArrayList<>();
        for (BackendData.Branch b : d.branches) {
            rows.add(o("branchID", b.id, "branchName", tr(b.name, lang), "baseURL", b.baseURL.replace("{base}", base), "flagName", b.flagName));
        }
        return resp("2", "", "data", rows, "labels", d.labels(lang, "branches"));
    }

    private JsonObject labelsFor(String set, String lang) {
        JsonObject l = LABEL_SETS.contains(set) ? d.labels(lang, set) : null;
        return l == null ? resp("1", d.msg(lang, "unknownLabels"), "data", new JsonObject()) : resp("2", "", "data", l);
    }

    private JsonObject login(Req r, String lang) {
        String name = r.p("UserName"), pass = r.p("PasswordHash"), token = r.p("gcmRegisterID");
        User u = null;
        for (User x : d.users) {
            if (x.userName.equalsIgnoreCase(name) && x.password.equals(pass)) {
                u = x;
            }
        }
        if (u == null) {
            return resp("1", d.msg(lang, "loginFail"), "data", new JsonObject());
        }
        BackendData.Device dev = null;
        for (BackendData.Device x : d.devices) {
            if (x.user.equals(u.id) && !token.isEmpty() && x.token.equals(token)) {
                dev = x;
            }
        }
        if (dev == null) {
            dev = new BackendData.Device();
            dev.id = String.valueOf(++seq);
            dev.user = u.id;
            dev.token = token;
            d.devices.add(dev);
        }
        dev.platform = r.p("platform");
        return resp("3", d.msg(lang, "loginOk"), "data", o("UserID", u.id, "UserName", u.userName, "Email", u.email,
                "Mobile1", u.mobile, "address", u.address, "timeZoneID", u.timeZoneID, "languageID", u.languageID,
                "speedUnitID", u.speedUnitID, "gcmRecordID", dev.id, "DisableVehicle", u.disableVehicle, "image", u.image,
                "TotalTrackers", u.vehicles.size()));
    }

    private JsonObject logout(Req r, String lang) {
        String id = r.p("gcmRecordID");
        d.devices.removeIf(x -> x.id.equals(id));
        return resp("2", d.msg(lang, "logoutOk"));
    }

    private JsonObject contactUs(Req r, String lang) {
        BackendData.ContactMessage m = new BackendData.ContactMessage();
        m.name = r.p("name");
        m.phone = r.p("phone");
        m.email = r.p("email");
        m.subject = r.p("subject");
        m.message = r.p("message");
        m.device = r.p("device");
        m.ipAddress = r.p("ipAddress");
        if (m.name.isEmpty() || !m.email.contains("@") || m.subject.isEmpty() || m.message.isEmpty()) {
            return resp("1", d.msg(lang, "contactFail"));
        }
        d.contactMessages.add(m);
        return resp("2", d.msg(lang, "contactOk"));
    }

    /* Vehicles */

    /** A vehicle at its last fix, as the list (detail false) or the detail shows it. */
    private JsonObject vehicleRow(Vehicle v, ZoneOffset z, SpeedUnit su, String lang, boolean detail) {
        Point p = TrackMath.last(v);
        boolean moving = p.speed > 0;
        String at = TrackMath.dateTime(p.at, z);
        JsonObject row = o("TRACKER_GUID", v.id, "TrackerName", v.name, "Engine", p.ign ? "On" : "Off",
                "Latitute", TrackMath.coord(p.lat), "Langtitute", TrackMath.coord(p.lng), "Speed", TrackMath.speed(p.speed, su),
                "Mileage", String.valueOf(Math.round(p.odo * su.factor)), "status", v.online ? "Online" : "Offline",
                "disabled", v.disabled, "AlarmTitle", name(d.alarmTypes, p.alarm, lang), "Description", "", "Alert", "",
                "IMEI", v.imei, "SIMM", v.simm, "NumberPlate", v.plate, "CreatedDate", v.created,
                "address", d.address(p.lat, p.lng, lang), "poi", d.poiAt(v, p.lat, p.lng));
        if (detail) {
            row.addProperty("Time", at);
            row.addProperty("ign", p.ign ? "1" : "0");
            row.addProperty("refreshInterval", d.refreshInterval);
            row.addProperty("speedUnit", tr(su.speed, lang));
        } else {
            row.addProperty("Date", at.substring(0, 10));
            row.addProperty("Time", at.substring(11));
            row.addProperty("DateTime", at);
            row.addProperty("idle", p.ign && !moving ? 1 : 0);
            row.addProperty("moving", moving ? 1 : 0);
        }
        return row;
    }

    private JsonObject vehicles(Req r, User u, String lang) {
        SpeedUnit su = d.unit(r.p("speedMeter"), u);
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        JsonObject labels = d.unitLabels(lang, "vehicles", su);
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "refreshInterval", d.refreshInterval, "labels", labels, "data", rows);
        }
        for (String id : u.vehicles) {
            Vehicle v = find(d.vehicles, id);
            if (v != null) {
                rows.add(vehicleRow(v, z, su, lang, false));
            }
        }
        return resp("2", "", "refreshInterval", d.refreshInterval, "labels", labels, "data", rows);
    }

    private JsonObject vehicleDetail(Req r, String lang) {
        SpeedUnit su = d.unit(r.p("speedMeter"), null);
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), null));
        JsonObject labels = d.unitLabels(lang, "vehicleDetail", su);
        Vehicle v = find(d.vehicles, r.p("trackerID"));
        if (v == null) {
            return resp("1", d.msg(lang, "noVehicle"), "labels", labels, "data", new JsonArray());
        }
        return resp("2", "", "labels", labels, "data", List.of(vehicleRow(v, z, su, lang, true)));
    }

    private JsonObject doAction(Req r, String lang) {
        Vehicle v = find(d.vehicles, r.p("trackerID"));
        if (v == null) {
            return resp("1", d.msg(lang, "noVehicle"));
        }
        switch (r.p("action")) {
            case "turnOff": v.disabled = "YES"; break;
            case "turnOn": v.disabled = "NO"; break;
            case "restart": break;
            default: return resp("1", d.msg(lang, "cmdFail"));
        }
        return resp("2", d.msg(lang, "cmdOk"));
    }

    /* Route replay and reports */

    private JsonObject signal(Vehicle v, Point p, ZoneOffset z, SpeedUnit su, String lang) {
        return o("trackerID", v.id, "TrackerName", v.name, "NumberPlate", v.plate, "Time", TrackMath.dateTime(p.at, z),
                "Latitute", TrackMath.coord(p.lat), "Langtitute", TrackMath.coord(p.lng), "Speed", TrackMath.speed(p.speed, su),
                "Mileage", String.valueOf(Math.round(p.odo * su.factor)), "Engine", p.ign ? "On" : "Off",
                "AlarmTitle", name(d.alarmTypes, p.alarm, lang));
    }

    /** Figures of one trip, with its points when the route replay asks for them (tripNumber counts within the day). */
    private JsonObject trip(Vehicle v, List<Point> t, int number, ZoneOffset z, SpeedUnit su, String lang, boolean withSignals) {
        Point a = t.get(0), b = t.get(t.size() - 1);
        long secs = TrackMath.seconds(t);
        double km = TrackMath.km(t);
        JsonObject trip = o("startTime", TrackMath.time(a.at, z), "endTime", TrackMath.time(b.at, z),
                "driveTime", TrackMath.duration(secs), "driveTimeinSeconds", String.valueOf(secs), "distanceTravel", TrackMath.dist(km, su),
                "averageSpeed", TrackMath.speed(TrackMath.averageSpeed(km, secs), su), "maximumSpeed", TrackMath.speed(TrackMath.maxSpeed(t), su),
                "minimumSpeed", TrackMath.speed(TrackMath.minSpeed(t), su), "startLatitude", TrackMath.coord(a.lat),
                "startLongitude", TrackMath.coord(a.lng), "endLatitude", TrackMath.coord(b.lat), "endLongitude", TrackMath.coord(b.lng));
        if (withSignals) {
            List<JsonObject> signals = new ArrayList<>();
            for (Point p : t) {
                JsonObject s = signal(v, p, z, su, lang);
                s.addProperty("tripNumber", String.valueOf(number));
                s.addProperty("trackerName", v.name);
                signals.add(s);
            }
            trip.add("tripSignal", json(signals));
        }
        return trip;
    }

    /** Trips by local day, keyed by the day; history=true gives the route-replay shape, else the trips-report shape. */
    private JsonObject tripDays(Vehicle v, List<List<Point>> trips, ZoneOffset z, SpeedUnit su, String lang, boolean history) {
        JsonObject days = new JsonObject();
        for (Map.Entry<LocalDate, List<List<Point>>> day : TrackMath.byDay(trips, z).entrySet()) {
            long drive = 0, stop = 0;
            double km = 0, max = 0;
            List<JsonObject> rows = new ArrayList<>();
            List<List<Point>> list = day.getValue();
            for (int i = 0; i < list.size(); i++) {
                List<Point> t = list.get(i);
                drive += TrackMath.seconds(t);
                km += TrackMath.km(t);
                max = Math.max(max, TrackMath.maxSpeed(t));
                if (i > 0) {
                    List<Point> prev = list.get(i - 1);
                    stop += TrackMath.seconds(prev.get(prev.size() - 1).at, t.get(0).at);
                }
                JsonObject trip = trip(v, t, i + 1, z, su, lang, history);
                rows.add(history ? o("Trip", trip) : trip);
            }
            String date = day.getKey().toString();
            String avg = drive > 0 ? TrackMath.speed(TrackMath.averageSpeed(km, drive), su) : "NA";
            days.add(date, o("date", date, history ? "totalTrip" : "totalTrips", String.valueOf(list.size()),
                    history ? "totalDriveTime" : "driveTime", TrackMath.duration(drive), history ? "totalStopTime" : "stopTime",
                    TrackMath.duration(stop), "distanceTraveled", TrackMath.dist(km, su), "averageSpeed", avg,
                    "maxSpeed", TrackMath.speed(max, su), "trips", rows));
        }
        return days;
    }

    private JsonObject history(Req r, String lang) {
        SpeedUnit su = d.unit(r.p("speedMeter"), null);
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), null));
        boolean byTrips = r.p("replayType").equals("2");
        JsonObject labels = d.unitLabels(lang, "history", su);
        JsonElement empty = byTrips ? new JsonObject() : new JsonArray();
        Vehicle v = find(d.vehicles, r.p("trackerID"));
        if (v == null) {
            return resp("1", d.msg(lang, "noVehicle"), "labels", labels, "data", empty);
        }
        Instant from = TrackMath.parseDate(r.p("startDate"), z, false), to = TrackMath.parseDate(r.p("endDate"), z, true);
        if (from == null || to == null) {
            return resp("1", d.msg(lang, "badDates"), "labels", labels, "data", empty);
        }
        List<Point> pts = TrackMath.between(TrackMath.points(v), from, to);
        String alarm = r.p("alarmType");
        boolean anyAlarm = isNew(alarm);
        if (!byTrips) {
            List<JsonObject> rows = new ArrayList<>();
            for (Point p : pts) {
                if (anyAlarm || alarm.equals(p.alarm)) {
                    rows.add(signal(v, p, z, su, lang));
                }
            }
            return rows.isEmpty() ? resp("1", d.msg(lang, "noData"), "labels", labels, "data", empty)
                    : resp("2", "", "labels", labels, "data", rows);
        }
        List<List<Point>> trips = TrackMath.trips(pts);
        trips.removeIf(t -> !anyAlarm && t.stream().noneMatch(p -> alarm.equals(p.alarm)));
        return trips.isEmpty() ? resp("1", d.msg(lang, "noData"), "labels", labels, "data", empty)
                : resp("3", "", "labels", labels, "data", tripDays(v, trips, z, su, lang, true));
    }

    /** The fences a user watches, or with no user those of every user who has the vehicle. */
    private List<GeoFence> fencesFor(User u, Vehicle v) {
        List<GeoFence> out = new ArrayList<>();
        for (GeoFence f : d.geoFences) {
            User owner = find(d.users, f.user);
            if (u != null ? f.user.equals(u.id) : owner != null && owner.vehicles.contains(v.id)) {
                out.add(f);
            }
        }
        return out;
    }

    private JsonObject reports(Req r, User u, String lang) {
        int type = toInt(r.p("reportType"), 0);
        if (type < 1 || type > 4) {
            return resp("1", d.msg(lang, "badReport"), "labels", new JsonObject(), "data", new JsonArray());
        }
        SpeedUnit su = d.unit(r.p("speedMeter"), u);
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        JsonObject labels = d.unitLabels(lang, REPORT_SETS[type - 1], su);
        JsonElement empty = type == 2 ? new JsonObject() : new JsonArray();
        Vehicle v = find(d.vehicles, r.p("trackerID"));
        if (v == null) {
            return resp("1", d.msg(lang, "noVehicle"), "labels", labels, "data", empty);
        }
        Instant from = TrackMath.parseDate(r.p("startDate"), z, false), to = TrackMath.parseDate(r.p("endDate"), z, true);
        if (from == null || to == null) {
            return resp("1", d.msg(lang, "badDates"), "labels", labels, "data", empty);
        }
        List<Point> all = TrackMath.points(v), pts = TrackMath.between(all, from, to);
        JsonElement data;
        if (type == 1) {
            data = consolidated(pts, z, su);
        } else if (type == 2) {
            data = tripDays(v, TrackMath.trips(pts), z, su, lang, false);
        } else if (type == 3) {
            data = fenceReport(v, u, all, from, to, toInt(r.p("geoFenceID"), 0), z, lang);
        } else {
            data = overSpeedReport(v, pts, z, su, lang);
        }
        boolean none = data.isJsonArray() ? data.getAsJsonArray().size() == 0 : data.getAsJsonObject().size() == 0;
        return none ? resp("1", d.msg(lang, "noData"), "labels", labels, "data", empty) : resp("2", "", "labels", labels, "data", data);
    }

    /** Per local day: first ignition, last stop, distance, and time moving / idle (ignition on, speed 0) / stopped. */
    private JsonArray consolidated(List<Point> pts, ZoneOffset z, SpeedUnit su) {
        JsonArray out = new JsonArray();
        for (Map.Entry<LocalDate, List<Point>> day : TrackMath.pointsByDay(pts, z).entrySet()) {
            List<Point> p = day.getValue();
            long moving = 0, idle = 0, stop = 0;
            for (int i = 1; i < p.size(); i++) {
                long s = TrackMath.seconds(p.get(i - 1).at, p.get(i).at);
                Point prev = p.get(i - 1);
                if (prev.speed > 0) {
                    moving += s;
                } else if (prev.ign) {
                    idle += s;
                } else {
                    stop += s;
                }
            }
            List<List<Point>> trips = TrackMath.trips(p);
            List<Point> lastTrip = trips.isEmpty() ? null : trips.get(trips.size() - 1);
            out.add(o("date", day.getKey().toString(), "datewiseData", o(
                    "firstIgnition", trips.isEmpty() ? "NA" : TrackMath.time(trips.get(0).get(0).at, z),
                    "lastIgnition", lastTrip == null ? "NA" : TrackMath.time(lastTrip.get(lastTrip.size() - 1).at, z),
                    "mileageTravel", TrackMath.dist(TrackMath.km(p), su), "stopDuration", TrackMath.duration(stop),
                    "movingDuration", TrackMath.duration(moving), "idleDuration", TrackMath.duration(idle),
                    "maxSpeed", TrackMath.speed(TrackMath.maxSpeed(p), su))));
        }
        return out;
    }

    private JsonArray fenceReport(Vehicle v, User u, List<Point> all, Instant from, Instant to, int fenceId, ZoneOffset z, String lang) {
        Map<String, JsonArray> days = new java.util.TreeMap<>();
        List<FenceEvent> events = TrackMath.fenceEvents(fencesFor(u, v), v, all);
        events.sort(Comparator.comparing(e -> e.at));
        for (FenceEvent e : events) {
            if (e.at.isBefore(from) || e.at.isAfter(to) || (fenceId != 0 && !e.fence.id.equals(String.valueOf(fenceId)))) {
                continue;
            }
            String at = TrackMath.dateTime(e.at, z);
            days.computeIfAbsent(at.substring(0, 10), k -> new JsonArray()).add(o("numberPlate", v.plate,
                    "FenceName", tr(e.fence.name, lang), "TrackerName", v.name, "datetime", at,
                    "fenceType", d.msg(lang, e.enter ? "fenceEnter" : "fenceExit")));
        }
        JsonArray out = new JsonArray();
        days.forEach((day, rows) -> out.add(o("date", day, "datewiseData", rows)));
        return out;
    }

    private JsonArray overSpeedReport(Vehicle v, List<Point> pts, ZoneOffset z, SpeedUnit su, String lang) {
        Map<LocalDate, List<List<Point>>> days = TrackMath.byDay(TrackMath.overSpeed(pts, d.overSpeedLimit), z);
        JsonArray out = new JsonArray();
        for (Map.Entry<LocalDate, List<List<Point>>> day : days.entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (List<Point> run : day.getValue()) {
                Point a = run.get(0), b = run.get(run.size() - 1);
                rows.add(o("TrackerName", v.name, "startTime", TrackMath.time(a.at, z), "startingSpeed", TrackMath.speed(a.speed, su),
                        "startingAddress", d.address(a.lat, a.lng, lang), "maxSpeed", TrackMath.speed(TrackMath.maxSpeed(run), su),
                        "endTime", TrackMath.time(b.at, z), "endingSpeed", TrackMath.speed(b.speed, su),
                        "endingAddress", d.address(b.lat, b.lng, lang), "startCoordinates", a.lat + "," + a.lng,
                        "endCoordinates", b.lat + "," + b.lng));
            }
            out.add(o("date", day.getKey().toString(), "datewiseData", rows));
        }
        return out;
    }

    /* Alarms and alerts */

    private JsonObject alarms(User u, String lang) {
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "data", rows);
        }
        for (Named a : d.alarmTypes) {
            rows.add(o("alarmID", a.id, "alarmName", tr(a.name, lang), "selected", u.alarms.contains(a.id)));
        }
        return resp("2", "", "data", rows);
    }

    private JsonObject alerts(Req r, User u, String lang) {
        SpeedUnit su = d.unit(r.p("speedMeter"), u);
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        JsonObject labels = d.unitLabels(lang, "alerts", su);
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            labels.addProperty("totalUnread", 0);
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", rows);
        }
        String type = r.p("alertType"), tracker = r.p("trackerID"), search = r.p("search");
        boolean allTrackers = tracker.isEmpty() || tracker.equalsIgnoreCase("NULL");
        List<Alert> mine = d.alerts.stream().filter(a -> a.user.equals(u.id) && (allTrackers || a.tracker.equals(tracker)))
                .sorted(Comparator.comparing((Alert a) -> TrackMath.instant(a.d, a.t)).thenComparing(a -> a.id).reversed())
                .collect(Collectors.toList());
        int unread = 0;
        for (Alert a : mine) {
            unread += a.read ? 0 : 1;
            if (type.equals("0") && a.read || type.equals("1") && !a.read) {
                continue;
            }
            Vehicle v = find(d.vehicles, a.tracker);
            String vehicle = v == null ? a.tracker : v.name, alarm = name(d.alarmTypes, a.alarm, lang);
            String speed = TrackMath.speed(a.speed, su);
            String text = d.msg(lang, "alertText", "vehicle", vehicle, "alarm", alarm, "speed", speed, "unit", tr(su.speed, lang));
            if (matches(search, vehicle, alarm, text)) {
                rows.add(o("alertID", a.id, "RowNumber", String.valueOf(rows.size() + 1), "trackerID", a.tracker, "trackerName", vehicle,
                        "alarmName", alarm, "text", text, "TrackerTime", TrackMath.dateTime(TrackMath.instant(a.d, a.t), z),
                        "Speed", speed, "ignition", a.ign == 1 ? "On" : "Off", "read", a.read ? "1" : "0"));
            }
        }
        labels.addProperty("totalUnread", unread);
        return resp("2", "", "labels", labels, "data", page(rows, r));
    }

    private JsonObject markAlerts(Req r, User u, String lang, boolean delete) {
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"));
        }
        Set<String> ids = new HashSet<>();
        for (String id : r.p("alertsIDs").split(",")) {
            ids.add(id.trim());
        }
        if (delete) {
            d.alerts.removeIf(a -> a.user.equals(u.id) && ids.contains(a.id));
        } else {
            d.alerts.stream().filter(a -> a.user.equals(u.id) && ids.contains(a.id)).forEach(a -> a.read = true);
        }
        return resp("2", d.msg(lang, delete ? "deleteOk" : "readOk"));
    }

    /* Settings */

    private JsonObject list(List<? extends Named> items, String idKey, String nameKey, String lang) {
        List<JsonObject> rows = new ArrayList<>();
        for (Named n : items) {
            rows.add(o(idKey, n.id, nameKey, tr(n.name, lang)));
        }
        return resp("2", "", "data", rows);
    }

    private JsonObject updateSetting(Req r, User u, String lang) {
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"));
        }
        String type = r.p("settingType"), value = r.p("value");
        if (type.equals("1") && find(d.languages, value) != null) {
            u.languageID = value;
            lang = value;
        } else if (type.equals("2") && find(d.timeZones, value) != null) {
            u.timeZoneID = value;
        } else if (type.equals("3") && find(d.speedUnits, value) != null) {
            u.speedUnitID = value;
        } else if (type.equals("4")) {
            List<String> ids = new ArrayList<>();
            for (String id : value.split(",")) {
                if (find(d.alarmTypes, id.trim()) != null && !ids.contains(id.trim())) {
                    ids.add(id.trim());
                }
            }
            u.alarms = ids;
        } else {
            return resp("1", d.msg(lang, "settingFail"));
        }
        return resp("2", d.msg(lang, "settingOk"));
    }

    /* Maintenance */

    /** A stored UTC task date shown in the zone, or "". */
    private static String taskDate(String utc, ZoneOffset z) {
        return utc.isEmpty() ? "" : TrackMath.dateTime(LocalDateTime.parse(utc, TrackMath.DATE_TIME).toInstant(ZoneOffset.UTC), z);
    }

    private JsonObject tasks(Req r, User u, String lang) {
        JsonObject labels = d.labels(lang, "tasks");
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", rows);
        }
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        for (Task t : d.tasks) {
            if (t.user.equals(u.id)) {
                Vehicle v = find(d.vehicles, t.vehicle);
                rows.add(o("tableID", t.id, "vehicleID", t.vehicle, "vehicleName", v == null ? "" : v.name, "userID", t.user,
                        "taskTypeID", t.type, "taskTypeName", name(d.taskTypes, t.type, lang), "taskName", t.name,
                        "taskDescription", t.description, "taskNature", name(d.taskNatures, t.nature, lang), "km", t.km,
                        "date", taskDate(t.date, z), "alertBy", name(d.alertBys, t.alertBy, lang),
                        "taskStatus", name(d.taskStatuses, t.status, lang), "taskStatusCode", t.status));
            }
        }
        return resp(rows.isEmpty() ? "3" : "2", rows.isEmpty() ? d.msg(lang, "noTasks") : "", "labels", labels, "data", rows);
    }

    private JsonObject loadTask(Req r, User u, String lang) {
        JsonObject labels = d.labels(lang, "editTask");
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", new JsonObject());
        }
        String id = r.p("mTaskID");
        Task t = isNew(id) ? null : find(d.tasks, id);
        if (!isNew(id) && (t == null || !t.user.equals(u.id))) {
            return resp("1", d.msg(lang, "noTask"), "labels", labels, "data", new JsonObject());
        }
        List<JsonObject> types = new ArrayList<>(), natures = new ArrayList<>(), alertBys = new ArrayList<>(), sendTo = new ArrayList<>();
        for (Named n : d.taskTypes) {
            types.add(o("taskID", n.id, "taskName", tr(n.name, lang), "selected", t != null && n.id.equals(t.type)));
        }
        for (Named n : d.taskNatures) {
            natures.add(o("natureID", n.id, "value", tr(n.name, lang), "selected", t != null && n.id.equals(t.nature)));
        }
        for (Named n : d.alertBys) {
            alertBys.add(o("alertTypeID", n.id, "alertTypeValue", tr(n.name, lang), "selected", t != null && n.id.equals(t.alertBy)));
        }
        for (BackendData.Recipient x : u.recipients) {
            sendTo.add(o("id", x.id, "Number", x.number, "selected", t != null && t.sendTo.contains(x.id)));
        }
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        return resp("2", "", "labels", labels, "data", o("taskID", t == null ? "0" : t.id, "vehicleID", t == null ? "" : t.vehicle,
                "taskName", t == null ? "" : t.name, "taskDescription", t == null ? "" : t.description, "km", t == null ? "" : t.km,
                "date", t == null ? "" : taskDate(t.date, z), "taskList", types, "taskNature", natures, "alertType", alertBys, "sendTo", sendTo));
    }

    private JsonObject saveTask(Req r, User u, String lang) {
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"));
        }
        ZoneOffset z = TrackMath.offset(d.zone(r.p("timeZone"), u));
        String nature = r.p("taskNature"), km = r.p("km"), date = r.p("date");
        List<String> sendTo = new ArrayList<>();
        for (String id : r.p("sendto").split(",")) {
            if (!id.trim().isEmpty()) {
                sendTo.add(id.trim());
            }
        }
        Set<String> known = u.recipients.stream().map(x -> x.id).collect(Collectors.toSet());
        boolean kmOk = km.matches("\\d+(\\.\\d+)?");
        Instant due = date.isEmpty() ? null : TrackMath.parseDate(date, z, false);
        if (!u.vehicles.contains(r.p("vehicleID")) || find(d.taskTypes, r.p("taskTypeID")) == null || r.p("taskName").isEmpty()
                || find(d.taskNatures, nature) == null || find(d.alertBys, r.p("alertType")) == null
                || sendTo.isEmpty() || !known.containsAll(sendTo)
                || (!nature.equals("date") && !kmOk) || (!nature.equals("km") && due == null)) {
            return resp("1", d.msg(lang, "taskFail"));
        }
        String id = r.p("mTaskID");
        Task t = isNew(id) ? new Task() : find(d.tasks, id);
        if (t == null || (!isNew(id) && !t.user.equals(u.id))) {
            return resp("1", d.msg(lang, "noTask"));
        }
        if (isNew(id)) {
            t.id = BackendData.nextId(d.tasks, 500);
            t.user = u.id;
            d.tasks.add(t);
        }
        t.vehicle = r.p("vehicleID");
        t.type = r.p("taskTypeID");
        t.name = r.p("taskName");
        t.description = r.p("taskDescription");
        t.nature = nature;
        t.km = nature.equals("date") ? "" : km;
        t.date = nature.equals("km") || due == null ? "" : TrackMath.dateTime(due, ZoneOffset.UTC);
        t.alertBy = r.p("alertType");
        t.sendTo = sendTo;
        t.status = "1";
        return resp("2", d.msg(lang, "taskSaved"));
    }

    private JsonObject deleteTask(Req r, String lang) {
        String id = r.p("mTaskID");
        return d.tasks.removeIf(t -> t.id.equals(id)) ? resp("2", d.msg(lang, "taskDeleted")) : resp("1", d.msg(lang, "noTask"));
    }

    /** For each open task: how far (km, against the vehicle's odometer) or when (date) it falls due. */
    private JsonObject taskNotifications(User u, String lang) {
        JsonObject labels = d.labels(lang, "taskNotifications");
        List<String> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", rows);
        }
        ZoneOffset z = TrackMath.offset(d.zone("", u));
        for (Task t : d.tasks) {
            if (!t.user.equals(u.id) || !t.status.equals("1")) {
                continue;
            }
            Vehicle v = find(d.vehicles, t.vehicle);
            String vehicle = v == null ? t.vehicle : v.name;
            if (!t.km.isEmpty() && v != null) {
                double left = Double.parseDouble(t.km) - TrackMath.last(v).odo;
                rows.add(d.msg(lang, left >= 0 ? "dueKm" : "overKm", "vehicle", vehicle, "task", t.name, "km", Math.round(Math.abs(left))));
            }
            if (!t.date.isEmpty()) {
                boolean ahead = LocalDateTime.parse(t.date, TrackMath.DATE_TIME).toInstant(ZoneOffset.UTC).isAfter(Instant.now());
                rows.add(d.msg(lang, ahead ? "dueDate" : "overDate", "vehicle", vehicle, "task", t.name, "date", taskDate(t.date, z)));
            }
        }
        return resp(rows.isEmpty() ? "3" : "2", rows.isEmpty() ? d.msg(lang, "noNotifications") : "", "labels", labels, "data", rows);
    }

    /* Points of interest */

    private JsonObject pois(User u, String lang) {
        JsonObject labels = d.labels(lang, "poiList");
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", rows);
        }
        for (Poi p : d.pois) {
            if (p.user.equals(u.id)) {
                rows.add(o("poiID", p.id, "userID", p.user, "poiName", p.name, "poiDescription", p.description, "poiTypeID", p.type,
                        "poiTypeName", name(d.poiTypes, p.type, lang), "keyword", p.keyword, "createdDate", p.created,
                        "Lat", TrackMath.coord(p.lat), "Lng", TrackMath.coord(p.lng), "radiousInMeter", String.valueOf(p.radius)));
            }
        }
        return resp(rows.isEmpty() ? "3" : "2", rows.isEmpty() ? d.msg(lang, "noPois") : "", "labels", labels, "data", rows);
    }

    private JsonObject loadPoi(Req r, User u, String lang) {
        JsonObject labels = d.labels(lang, "editPoi");
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", new JsonObject());
        }
        String id = r.p("poiID");
        Poi p = isNew(id) ? null : find(d.pois, id);
        if (!isNew(id) && (p == null || !p.user.equals(u.id))) {
            return resp("1", d.msg(lang, "noPoi"), "labels", labels, "data", new JsonObject());
        }
        List<JsonObject> types = new ArrayList<>();
        for (Named n : d.poiTypes) {
            types.add(o("poiTypeID", n.id, "poiTypeName", tr(n.name, lang), "selected", p != null && n.id.equals(p.type)));
        }
        return resp("2", "", "labels", labels, "data", o("poiID", p == null ? "0" : p.id, "userID", u.id,
                "poiName", p == null ? "" : p.name, "poiDescription", p == null ? "" : p.description, "keyword", p == null ? "" : p.keyword,
                "Lat", p == null ? "" : TrackMath.coord(p.lat), "Lng", p == null ? "" : TrackMath.coord(p.lng),
                "radiousInMeter", p == null ? 5 : p.radius, "poiTypeList", types));
    }

    private JsonObject savePoi(Req r, User u, String lang) {
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"));
        }
        double lat = toDouble(r.p("latitude")), lng = toDouble(r.p("longitude")), radius = toDouble(r.p("radius"));
        if (r.p("poiName").isEmpty() || find(d.poiTypes, r.p("poiTypeID")) == null || !(Math.abs(lat) <= 90)
                || !(Math.abs(lng) <= 180) || !(radius >= 5)) {
            return resp("1", d.msg(lang, "poiFail"));
        }
        String id = r.p("poiID");
        Poi p = isNew(id) ? new Poi() : find(d.pois, id);
        if (p == null || (!isNew(id) && !p.user.equals(u.id))) {
            return resp("1", d.msg(lang, "noPoi"));
        }
        if (isNew(id)) {
            p.id = BackendData.nextId(d.pois, 300);
            p.user = u.id;
            p.created = LocalDate.now().toString();
            d.pois.add(p);
        }
        p.type = r.p("poiTypeID");
        p.name = r.p("poiName");
        p.description = r.p("poiDescription");
        p.keyword = r.p("keywords");
        p.lat = lat;
        p.lng = lng;
        p.radius = (int) Math.round(radius);
        return resp("2", d.msg(lang, "poiSaved"));
    }

    private JsonObject deletePoi(Req r, String lang) {
        String id = r.p("poiID");
        return d.pois.removeIf(p -> p.id.equals(id)) ? resp("2", d.msg(lang, "poiDeleted")) : resp("1", d.msg(lang, "noPoi"));
    }

    /* Follow-up and geo-fences */

    /** fuID 0 starts following a vehicle; any other fuID (also "null") stops that row. Always answers data.rowID. */
    private JsonObject followUp(Req r, User u, String lang) {
        String fuID = r.p("fuID");
        if (fuID.equals("0")) {
            Vehicle v = find(d.vehicles, r.p("vehicleID"));
            if (u == null || v == null) {
                return resp("1", u == null ? d.msg(lang, "badUser") : d.msg(lang, "noVehicle"), "data", o("rowID", "0"));
            }
            FollowUp f = new FollowUp();
            f.id = String.valueOf(++seq);
            f.user = u.id;
            f.vehicle = v.id;
            f.ignition = r.p("ignition");
            f.token = r.p("deviceToken");
            f.platform = r.p("platform");
            d.followUps.add(f);
            return resp("2", d.msg(lang, "followOk"), "data", o("rowID", f.id));
        }
        d.followUps.removeIf(f -> f.id.equals(fuID));
        return resp("2", d.msg(lang, "followStop"), "data", o("rowID", "0"));
    }

    private JsonObject geoFenceNotifications(Req r, User u, String lang) {
        JsonObject labels = d.labels(lang, "geoFence");
        List<JsonObject> rows = new ArrayList<>();
        if (u == null) {
            return resp("1", d.msg(lang, "badUser"), "labels", labels, "data", rows);
        }
        ZoneOffset z = TrackMath.offset(d.zone("", u));
        String only = r.p("VehicleID"), search = r.p("search");
        List<FenceEvent> events = new ArrayList<>();
        for (String id : u.vehicles) {
            Vehicle v = find(d.vehicles, id);
            if (v != null && (isNew(only) || only.equals(id))) {
                events.addAll(TrackMath.fenceEvents(fencesFor(u, v), v, TrackMath.points(v)));
            }
        }
        events.sort(Comparator.comparing((FenceEvent e) -> e.at).thenComparing(e -> e.vehicle.id).thenComparing(e -> e.fence.id).reversed());
        for (FenceEvent e : events) {
            String text = d.msg(lang, "fenceText", "vehicle", e.vehicle.name, "action", d.msg(lang, e.enter ? "entered" : "exited"),
                    "fence", tr(e.fence.name, lang), "time", TrackMath.dateTime(e.at, z).substring(0, 16));
            if (matches(search, text)) {
                rows.add(o("RowNumber", String.valueOf(rows.size() + 1), "gfDescription", text));
            }
        }
        return resp("2", "", "labels", labels, "data", page(rows, r));
    }
}
