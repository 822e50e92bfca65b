/*
 * Local stand-in for the weather API that the RequestBuilders call, used by the start and the
 * tests in place of the real service, which can't be reached here. It listens on loopback only,
 * serves the six paths that the builders build from the cities in cities.csv beside this file, and
 * sets the system property weather.api.url that the builders read for their base URL.
 */
package weatherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers location search by text, location by geoposition, location by key, current conditions,
 * the 5-day daily forecast and the 72-hour hourly forecast, with the JSON fields that the brokers
 * read. Times are stamped from the current time in each city's zone.
 */
public class WeatherApiServer {

    /** The system property that the RequestBuilders read for their base URL. */
    public static final String URL_SETTING = "weather.api.url";

    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.ROOT);

    /** The API's phrase for each condition code; codes 9, 10, 27 and 28 are unused. */
    private static final String[] PHRASES = { "", "Sunny", "Mostly sunny", "Partly sunny",
            "Intermittent clouds", "Hazy sunshine", "Mostly cloudy", "Cloudy", "Dreary", "", "",
            "Fog", "Showers", "Mostly cloudy w/ showers", "Partly sunny w/ showers",
            "Thunderstorms", "Mostly cloudy w/ t-storms", "Partly sunny w/ t-storms", "Rain",
            "Flurries", "Mostly cloudy w/ flurries", "Partly sunny w/ flurries", "Snow",
            "Mostly cloudy w/ snow", "Ice", "Sleet", "Freezing rain", "", "", "Rain and snow",
            "Hot", "Cold", "Windy", "Clear", "Mostly clear", "Partly cloudy",
            "Intermittent clouds", "Hazy moonlight", "Mostly cloudy", "Partly cloudy w/ showers",
            "Mostly cloudy w/ showers", "Partly cloudy w/ t-storms", "Mostly cloudy w/ t-storms",
            "Mostly cloudy w/ flurries", "Mostly cloudy w/ snow" };

    private final HttpServer mServer;
    private final String mUrl;
    private final List<City> mCities = new ArrayList<City>();
    private final AtomicInteger mRequests = new AtomicInteger();

    /** One line of cities.csv. */
    private static class City {
        String key, name, region, countryCode, country;
        double latitude, longitude;
        ZoneId zone;
        int humidity;
        double wind;
        int[] dayIcon = new int[5], nightIcon = new int[5];
        double[] min = new double[5], max = new double[5];

        /** Day icons from 06:00 to 18:00, else the night icon of the night that covers the hour. */
        int icon(int day, int hour) {
            return hour >= 6 && hour < 18 ? dayIcon[day]
                    : nightIcon[hour < 6 ? Math.max(day - 1, 0) : day];
        }

        /** Lowest at 04:00 and highest at 16:00 local time, in degrees Celsius. */
        double temperature(int day, ZonedDateTime time) {
            double hour = time.getHour() + time.getMinute() / 60.0;
            // Temperatures come from a fixed daily cosine curve between the cities.csv minimum and
            // maximum, not from observations. For example, with min 10 and max 20 at 10:00, (hour
            // - 4) is 6, the cosine of π/2 is 0, and the result is 10 + 10 × 0.5 = 15.
            return min[day] + (max[day] - min[day]) * (1 - Math.cos(Math.PI * (hour - 4) / 12)) / 2;
        }

        String link(String baseUrl, String page) {
            String slug = plain(name).replace(' ', '-').replaceAll("[^a-z0-9-]", "");
            return baseUrl + "en/" + countryCode.toLowerCase(Locale.ROOT) + "/" + slug + "/" + key
                    + "/" + page + "/" + key;
        }
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Starts a server on a free loopback port and points weather.api.url at it.
     */
    public static WeatherApiServer start() throws IOException {
        WeatherApiServer server = new WeatherApiServer();
        System.setProperty(URL_SETTING, server.mUrl);
        return server;
    }

    private WeatherApiServer() throws IOException {
        // Surefire runs in the project folder and sets basedir to it.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("basedir", ""),
                "stubs", "weatherapi", "cities.csv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            City c = new City();
            c.key = f[0];
            c.name = f[1];
            c.region = f[2];
            c.countryCode = f[3];
            c.country = f[4];
            c.latitude = Double.parseDouble(f[5]);
            c.longitude = Double.parseDouble(f[6]);
            c.zone = ZoneId.of(f[7]);
            c.humidity = Integer.parseInt(f[8]);
            c.wind = Double.parseDouble(f[9]);
            String[] days = f[10].split(" ");
            for (int i = 0; i < 5; i++) {
                String[] d = days[i].split("/");
                c.dayIcon[i] = Integer.parseInt(d[0]);
                c.nightIcon[i] = Integer.parseInt(d[1]);
                c.min[i] = Double.parseDouble(d[2]);
                c.max[i] = Double.parseDouble(d[3]);
            }
            mCities.add(c);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Stops the server and clears weather.api.url.
     */
    public void stop() {
        mServer.stop(0);
        System.clearProperty(URL_SETTING);
    }

    /**
     * @return The number of requests that reached the server.
     */
    public int getRequestCount() {
        return mRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        mRequests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        // The API takes the location paths with or without ".json".
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - 5);
        }
        boolean metric = "true".equalsIgnoreCase(query.get("metric"));
        int status = 200;
        String body;
        try {
            // Only the presence of apikey is checked; its value is never compared with anything,
            // so every key is accepted here, unlike a keyed service, which rejects keys it did not
            // issue.
            if (!query.containsKey("apikey")) {
                throw new ApiError(401, "Api Authorization failed");
            } else if (path.equals("/locations/v1/search")) {
                body = search(query.get("q"));
            } else if (path.equals("/locations/v1/cities/geoposition/search")) {
                body = location(nearest(query.get("q")));
            } else if (path.startsWith("/locations/v1/")) {
                body = location(city(path, "/locations/v1/"));
            } else if (path.startsWith("/currentconditions/v1/")) {
                body = current(city(path, "/currentconditions/v1/"));
            } else if (path.startsWith("/forecasts/v1/daily/5day/")) {
                body = daily(city(path, "/forecasts/v1/daily/5day/"), metric);
            } else if (path.startsWith("/forecasts/v1/hourly/72hour/")) {
                body = hourly(city(path, "/forecasts/v1/hourly/72hour/"), metric);
            } else {
                throw new ApiError(404, "Resource not found");
            }
        } catch (ApiError e) {
            status = e.status;
            body = "{\"Code\":\"" + e.status + "\",\"Message\":" + quote(e.getMessage())
                    + ",\"Reference\":" + quote(path) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private City city(String path, String prefix) throws ApiError {
        String key = path.substring(prefix.length());
        for (City c : mCities) {
            if (c.key.equals(key)) {
                return c;
            }
        }
        throw new ApiError(400, "Invalid location key: " + key);
    }

    /** Cities whose name, or a word in it, starts with the text; case and accents don't count. */
    private String search(String text) throws ApiError {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "Missing required parameter q");
        }
        String q = plain(text.trim());
        StringBuilder json = new StringBuilder("[");
        for (City c : mCities) {
            String name = plain(c.name);
            if (name.startsWith(q) || name.contains(" " + q)) {
                json.append(json.length() > 1 ? "," : "").append(location(c));
            }
        }
        return json.append(']').toString();
    }

    /** The city nearest to "latitude,longitude" along the earth's surface. */
    private City nearest(String position) throws ApiError {
        double lat, lon;
        try {
            String[] p = position.split(",");
            lat = Math.toRadians(Double.parseDouble(p[0]));
            lon = Math.toRadians(Double.parseDouble(p[1]));
        } catch (RuntimeException e) {
            throw new ApiError(400, "Invalid geoposition: " + position);
        }
        if (Math.abs(lat) > Math.PI / 2 || Math.abs(lon) > Math.PI) {
            throw new ApiError(400, "Invalid geoposition: " + position);
        }
        City best = null;
        double bestAngle = Double.MAX_VALUE;
        for (City c : mCities) {
            double cLat = Math.toRadians(c.latitude);
            double cLon = Math.toRadians(c.longitude);
            double angle = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(cLat)
                    + Math.cos(lat) * Math.cos(cLat) * Math.cos(lon - cLon)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = c;
            }
        }
        return best;
    }

    private String location(City c) {
        return "{\"Version\":1,\"Key\":" + quote(c.key) + ",\"Type\":\"City\",\"LocalizedName\":"
                + quote(c.name) + ",\"EnglishName\":" + quote(c.name) + ",\"Country\":{\"ID\":"
                + quote(c.countryCode) + ",\"LocalizedName\":" + quote(c.country)
                + ",\"EnglishName\":" + quote(c.country) + "},\"AdministrativeArea\":{"
                + "\"LocalizedName\":" + quote(c.region) + ",\"EnglishName\":" + quote(c.region)
                + "}}";
    }

    private String current(City c) {
        // Current conditions are made up from the city's zone clock and its fixed cities.csv row,
        // so every call for the same minute gives the same answer, whatever the real weather is.
        ZonedDateTime now = ZonedDateTime.now(c.zone).truncatedTo(ChronoUnit.MINUTES);
        int icon = c.icon(0, now.getHour());
        double t = c.temperature(0, now);
        // Apparent temperature from temperature, humidity and wind (in m/s).
        double vapour = c.humidity / 100.0 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
        double feel = t + 0.33 * vapour - 0.70 * c.wind / 3.6 - 4.00;
        return "[{\"LocalObservationDateTime\":" + quote(DATE_TIME.format(now))
                + ",\"WeatherText\":" + quote(PHRASES[icon]) + ",\"WeatherIcon\":" + icon
                + ",\"IsDayTime\":" + (now.getHour() >= 6 && now.getHour() < 18)
                + ",\"Temperature\":{\"Metric\":" + value(t, true) + ",\"Imperial\":"
                + value(t, false) + "},\"RealFeelTemperature\":{\"Metric\":" + value(feel, true)
                + ",\"Imperial\":" + value(feel, false) + "},\"RelativeHumidity\":" + c.humidity
                + ",\"Wind\":{\"Speed\":{\"Metric\":{\"Value\":" + round(c.wind, 10)
                + ",\"Unit\":\"km/h\"},\"Imperial\":{\"Value\":" + round(c.wind / 1.609344, 10)
                + ",\"Unit\":\"mi/h\"}}},\"MobileLink\":"
                + quote(c.link(mUrl, "current-weather") + "?lang=en-us") + "}]";
    }

    private String daily(City c, boolean metric) {
        LocalDate today = LocalDate.now(c.zone);
        // The headline is the first coming day whose weather differs from today's, if any.
        int headline = 1;
        while (headline < 5 && c.dayIcon[headline] == c.dayIcon[0]) {
            headline++;
        }
        String text = headline < 5
                ? PHRASES[c.dayIcon[headline]] + " " + weekday(today.plusDays(headline))
                : PHRASES[c.dayIcon[0]] + " through " + weekday(today.plusDays(4));
        StringBuilder json = new StringBuilder("{\"Headline\":{\"EffectiveDate\":")
                .append(quote(DATE_TIME.format(morning(c, today.plusDays(headline % 5)))))
                .append(",\"Text\":").append(quote(text)).append(",\"MobileLink\":")
                .append(quote(c.link(mUrl, "extended-weather-forecast") + "?lang=en-us"))
                .append("},\"DailyForecasts\":[");
        for (int d = 0; d < 5; d++) {
            json.append(d > 0 ? "," : "").append("{\"Date\":")
                    .append(quote(DATE_TIME.format(morning(c, today.plusDays(d)))))
                    .append(",\"Temperature\":{\"Minimum\":").append(value(c.min[d], metric))
                    .append(",\"Maximum\":").append(value(c.max[d], metric))
                    .append("},\"Day\":{\"Icon\":").append(c.dayIcon[d])
                    .append(",\"IconPhrase\":").append(quote(PHRASES[c.dayIcon[d]]))
                    .append("},\"Night\":{\"Icon\":").append(c.nightIcon[d])
                    .append(",\"IconPhrase\":").append(quote(PHRASES[c.nightIcon[d]]))
                    .append("},\"MobileLink\":").append(quote(c.link(mUrl,
                            "daily-weather-forecast") + "?day=" + (d + 1) + "&lang=en-us"))
                    .append('}');
        }
        return json.append("]}").toString();
    }

    /** The coming 72 whole hours; each link names its day, today being day=1. */
    private String hourly(City c, boolean metric) {
        ZonedDateTime now = ZonedDateTime.now(c.zone);
        LocalDate today = now.toLocalDate();
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 72; i++) {
            hour = hour.plusHours(1);
            int day = (int) ChronoUnit.DAYS.between(today, hour.toLocalDate());
            int icon = c.icon(day, hour.getHour());
            json.append(i > 0 ? "," : "").append("{\"DateTime\":")
                    .append(quote(DATE_TIME.format(hour))).append(",\"WeatherIcon\":").append(icon)
                    .append(",\"IconPhrase\":").append(quote(PHRASES[icon]))
                    .append(",\"Temperature\":").append(value(c.temperature(day, hour), metric))
                    .append(",\"MobileLink\":").append(quote(c.link(mUrl, "hourly-weather-forecast")
                            + "?day=" + (day + 1) + "&hbhhour=" + hour.getHour() + "&lang=en-us"))
                    .append('}');
        }
        return json.append(']').toString();
    }

    private static String weekday(LocalDate date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    private static ZonedDateTime morning(City c, LocalDate date) {
        return ZonedDateTime.of(date, LocalTime.of(7, 0), c.zone);
    }

    /** A temperature given in degrees Celsius, in the asked unit. */
    private static String value(double celsius, boolean metric) {
        return metric ? "{\"Value\":" + round(celsius, 10) + ",\"Unit\":\"C\"}"
                : "{\"Value\":" + round(celsius * 1.8 + 32, 1) + ",\"Unit\":\"F\"}";
    }

    private static double round(double value, int steps) {
        // Adding 0.0 turns -0.0 into 0.0.
        return Math.round(value * steps) / (double) steps + 0.0;
    }

    /** Lower case without accents, for matching and links. */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
