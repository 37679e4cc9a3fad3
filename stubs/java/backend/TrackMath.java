// Stand-in for the app's tracking backend (local runs and tests): track arithmetic - points, trips, day figures, fence crossings, dates, polylines.
package backend;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrackMath {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE_PARAM = Pattern.compile(
            "\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T]+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d+)?)?)?\\s*");

    private TrackMath() {
    }

    /** One fix of a vehicle. odo = odometer in km at this point. */
    static final class Point {
        Instant at;
        double lat, lng, speed, odo;
        boolean ign;
        String alarm = "";
    }

    /** A vehicle entering or leaving a geo-fence. */
    static final class FenceEvent {
        Instant at;
        BackendData.Vehicle vehicle;
        BackendData.GeoFence fence;
        boolean enter;
    }

    /** Day offset from the server machine's today plus a wall-clock time there. */
    static Instant instant(int dayOffset, String time) {
        ZoneId zone = ZoneId.systemDefault();
        return LocalDate.now(zone).plusDays(dayOffset).atTime(LocalTime.parse(time)).atZone(zone).toInstant();
    }

    /** The vehicle's track in time order, with the odometer carried along. */
    static List<Point> points(BackendData.Vehicle v) {
        List<Point> out = new ArrayList<>();
        for (String line : v.track) {
            String[] f = line.trim().split("\\s+");
            Point p = new Point();
            p.at = instant(Integer.parseInt(f[0]), f[1]);
            p.lat = Double.parseDouble(f[2]);
            p.lng = Double.parseDouble(f[3]);
            p.speed = Double.parseDouble(f[4]);
            p.ign = "1".equals(f[5]);
            p.alarm = f.length > 6 ? f[6] : "";
            out.add(p);
        }
        out.sort(Comparator.comparing(p -> p.at));
        double odo = v.odometer;
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                odo += distance(out.get(i - 1), out.get(i)) / 1000;
            }
            out.get(i).odo = odo;
        }
        return out;
    }

    /** The last fix, or a parked one at 0,0 for a vehicle without track. */
    static Point last(BackendData.Vehicle v) {
        List<Point> pts = points(v);
        if (pts.isEmpty()) {
            Point p = new Point();
            p.at = Instant.now();
            p.odo = v.odometer;
            return p;
        }
        return pts.get(pts.size() - 1);
    }

    static List<Point> between(List<Point> pts, Instant from, Instant to) {
        List<Point> out = new ArrayList<>();
        for (Point p : pts) {
            if (!p.at.isBefore(from) && !p.at.isAfter(to)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double distance(Point a, Point b) {
        return distance(a.lat, a.lng, b.lat, b.lng);
    }

    /** Length of a run of points in km. */
    static double km(List<Point> pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) {
            m += distance(pts.get(i - 1), pts.get(i));
        }
        return m / 1000;
    }

    /** Trips: from a point with ignition on up to and including the next point with it off (or the last point). */
    static List<List<Point>> trips(List<Point> pts) {
        List<List<Point>> trips = new ArrayList<>();
        List<Point> cur = null;
        for (Point p : pts) {
            if (cur == null) {
                if (p.ign) {
                    cur = new ArrayList<>();
                    cur.add(p);
                }
            } else {
                cur.add(p);
                if (!p.ign) {
                    trips.add(cur);
                    cur = null;
                }
            }
        }
        if (cur != null) {
            trips.add(cur);
        }
        return trips;
    }

    static long seconds(Instant from, Instant to) {
        return Math.max(0, to.getEpochSecond() - from.getEpochSecond());
    }

    static long seconds(List<Point> run) {
        return seconds(run.get(0).at, run.get(run.size() - 1).at);
    }

    static double maxSpeed(List<Point> run) {
        return run.stream().mapToDouble(p -> p.speed).max().orElse(0);
    }

    static double minSpeed(List<Point> run) {
        return run.stream().mapToDouble(p -> p.speed).min().orElse(0);
    }

    /** km/h over a run; 0 when it took no time. */
    static double averageSpeed(double km, long seconds) {
        return seconds > 0 ? km / (seconds / 3600.0) : 0;
    }

    /** Runs grouped by the local day (in the zone) of their first point, days in order. */
    static Map<LocalDate, List<List<Point>>> byDay(List<List<Point>> runs, ZoneOffset zone) {
        Map<LocalDate, List<List<Point>>> days = new TreeMap<>();
        for (List<Point> run : runs) {
            days.computeIfAbsent(run.get(0).at.atOffset(zone).toLocalDate(), k -> new ArrayList<>()).add(run);
        }
        return days;
    }

    /** Points grouped by local day. */
    static Map<LocalDate, List<Point>> pointsByDay(List<Point> pts, ZoneOffset zone) {
        Map<LocalDate, List<Point>> days = new TreeMap<>();
        for (Point p : pts) {
            days.computeIfAbsent(p.at.atOffset(zone).toLocalDate(), k -> new ArrayList<>()).add(p);
        }
        return days;
    }

    /** Runs of consecutive points faster than the limit (km/h). */
    static List<List<Point>> overSpeed(List<Point> pts, double limit) {
        List<List<Point>> runs = new ArrayList<>();
        List<Point> cur = null;
        for (Point p : pts) {
            if (p.speed > limit) {
                if (cur == null) {
                    cur = new ArrayList<>();
                    runs.add(cur);
                }
                cur.add(p);
            } else {
                cur = null;
            }
        }
        return runs;
    }

    /** Crossings of each fence along the whole track; the first point only sets where the vehicle starts. */
    static List<FenceEvent> fenceEvents(List<BackendData.GeoFence> fences, BackendData.Vehicle v, List<Point> pts) {
        List<FenceEvent> out = new ArrayList<>();
        for (BackendData.GeoFence f : fences) {
            Boolean inside = null;
            for (Point p : pts) {
                boolean in = distance(p.lat, p.lng, f.lat, f.lng) <= f.radius;
                if (inside != null && in != inside) {
                    FenceEvent e = new FenceEvent();
                    e.at = p.at;
                    e.vehicle = v;
                    e.fence = f;
                    e.enter = in;
                    out.add(e);
                }
                inside = in;
            }
        }
        return out;
    }

    /* Dates and numbers as the app sends and shows them */

    static ZoneOffset offset(BackendData.TimeZone z) {
        return ZoneOffset.ofTotalSeconds(z.offset * 60);
    }

    static String dateTime(Instant at, ZoneOffset zone) {
        return at.atOffset(zone).format(DATE_TIME);
    }

    static String time(Instant at, ZoneOffset zone) {
        return dateTime(at, zone).substring(11);
    }

    /**
     * A date the app sends: "yyyy-MM-d HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS" or just "yyyy-MM-dd" (then the start
     * or the end of that day), read in the zone. Null when it is not a date.
     */
    static Instant parseDate(String s, ZoneOffset zone, boolean end) {
        Matcher m = DATE_PARAM.matcher(s == null ? "" : s);
        if (!m.matches()) {
            return null;
        }
        try {
            LocalDate day = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            LocalTime t = m.group(4) == null ? (end ? LocalTime.MAX : LocalTime.MIN)
                    : LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            return LocalDateTime.of(day, t).toInstant(zone);
        } catch (DateTimeException e) {
            return null;
        }
    }

    static String duration(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static String speed(double kmh, BackendData.SpeedUnit su) {
        return String.valueOf(Math.round(kmh * su.factor));
    }

    static String dist(double km, BackendData.SpeedUnit su) {
        return String.format(Locale.US, "%.1f", km * su.factor);
    }

    static String coord(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    /** Google's encoded polyline format of lat/lng pairs. */
    static String encodePolyline(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
