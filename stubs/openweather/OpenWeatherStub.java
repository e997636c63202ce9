/*
 * Stand-in for OpenWeather's current-weather server, which can't be reached here. It answers
 * GET /data/2.5/weather?lat=..&lon=..&units=..&appid=.. from a file of stations: the station
 * nearest the asked place, its temperature in the asked units (imperial: Fahrenheit, metric:
 * Celsius, none: Kelvin). 401 without appid, 400 without lat or lon.
 *
 * Run: java stubs/openweather/OpenWeatherStub.java PORT STATIONS_FILE
 * A stations line: name,lat,lon,OpenWeather condition id,description,temperature in Kelvin
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    record Station(String name, double lat, double lon, int conditionId, String description, double kelvin) {}

    public static void main(String[] args) throws IOException {
        List<Station> stations = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            stations.add(new Station(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Integer.parseInt(f[3]), f[4], Double.parseDouble(f[5])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, stations));
        server.start();
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + args[0] + "/data/2.5/weather, "
                + stations.size() + " stations");
    }

    static void answer(HttpExchange exchange, List<Station> stations) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        // Any non-empty appid is accepted here, while OpenWeather answers 401 for a key it does
        // not recognise.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
            return;
        }
        Station nearest = null;
        double best = Double.MAX_VALUE;
        for (Station s : stations) {
            double d = distance(lat, lon, s.lat(), s.lon());
            if (d < best) {
                best = d;
                nearest = s;
            }
        }
        double temp = switch (query.getOrDefault("units", "standard")) {
            case "imperial" -> (nearest.kelvin() - 273.15) * 9 / 5 + 32;
            case "metric" -> nearest.kelvin() - 273.15;
            default -> nearest.kelvin();
        };
        // The reply holds only coord, one weather entry, main.temp, name and cod, whereas
        // OpenWeather's current-weather reply also carries fields such as humidity, wind, clouds
        // and sys.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%d,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest.lon(), nearest.lat(), nearest.conditionId(), nearest.description(), temp, nearest.name()));
    }

    // Great-circle distance in km.
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
