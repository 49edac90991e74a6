// Stands in for The Movie Database API v3 (api.themoviedb.org and its image server), which no test or
// local run can reach: it answers the themoviedbapi client (com.github.holgerbrandl:themoviedbapi 1.12),
// which TmdbHostSetting points here, from a local folder of posters. Each image in movie/ is a film,
// each in tv/ a series, named "Title (Year).ext" or "Title.ext". Routes: /3/configuration (the image
// base URL is this server's /t/p/), /3/search/movie (query, year, page) and /3/search/tv (query,
// page), matching every query word against the titles' words, exact titles first; and the posters
// themselves under /t/p/SIZE/PATH. Every /3/ call needs an api_key parameter.
package com.garvelin.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TmdbStandIn extends LocalHttpServer {
    private static final Pattern NAME = Pattern.compile("(.+?)(?:\\s*\\((\\d{4})\\))?");
    private static final int PAGE_SIZE = 20;

    /** @param folder holds movie/ and tv/, one poster image per title */
    public TmdbStandIn(File folder) {
        super(folder);
    }

    /** 127.0.0.1:PORT, the value for the {@link TmdbHostSetting#PROPERTY} setting. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /** What a poster's file name tells. */
    private final class Title {
        final File poster;
        final String name;
        final String year;
        final int id;
        final String posterPath;

        Title(File poster) {
            this.poster = poster;
            String base = poster.getName().substring(0, poster.getName().lastIndexOf('.'));
            Matcher m = NAME.matcher(base);
            m.matches();
            name = m.group(1).trim();
            year = m.group(2);
            String path = relativePath(poster);
            id = path.hashCode() & 0x7fffffff;
            posterPath = "/" + Integer.toString(id, 36) + poster.getName().substring(poster.getName().lastIndexOf('.'));
        }
    }

    private List<Title> titles(String kind) {
        File[] files = new File(folder, kind).listFiles(f -> f.isFile() && f.getName().lastIndexOf('.') > 0);
        List<Title> titles = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                titles.add(new Title(file));
            }
        }
        return titles;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.startsWith("/t/p/")) {
            String[] parts = path.split("/");
            for (String kind : new String[]{"movie", "tv"}) {
                for (Title title : titles(kind)) {
                    // The size segment of the path is never checked, and the poster goes out as
                    // stored, while the TMDB image server scales the image to the requested size.
                    if (parts.length == 5 && title.posterPath.equals("/" + parts[4])) {
                        sendFile(exchange, title.poster, mimeType(title.poster.getName()));
                        return;
                    }
                }
            }
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any non-empty api_key is accepted here, while TMDB answers status 7 to a key it has not
        // issued.
        if (query.getOrDefault("api_key", "").trim().isEmpty()) {
            reply(exchange, 401, status(7, "Invalid API key: You must be granted a valid key."));
        } else if (path.equals("/3/configuration")) {
            reply(exchange, 200, configuration());
        } else if (path.equals("/3/search/movie") || path.equals("/3/search/tv")) {
            boolean movies = path.endsWith("movie");
            if (query.getOrDefault("query", "").trim().isEmpty()) {
                reply(exchange, 422, status(22, "query must be provided"));
            } else {
                reply(exchange, 200, search(titles(movies ? "movie" : "tv"), movies, query));
            }
        } else {
            reply(exchange, 404, status(34, "The resource you requested could not be found."));
        }
    }

    private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json;charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> status(int code, String message) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status_code", code);
        status.put("status_message", message);
        status.put("success", false);
        return status;
    }

    private Map<String, Object> configuration() {
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("base_url", getBaseUrl() + "/t/p/");
        images.put("secure_base_url", getBaseUrl() + "/t/p/");
        images.put("backdrop_sizes", Arrays.asList("w300", "w780", "w1280", "original"));
        images.put("logo_sizes", Arrays.asList("w45", "w92", "w154", "w185", "w300", "w500", "original"));
        images.put("poster_sizes", Arrays.asList("w92", "w154", "w185", "w342", "w500", "w780", "original"));
        images.put("profile_sizes", Arrays.asList("w45", "w185", "h632", "original"));
        images.put("still_sizes", Arrays.asList("w92", "w185", "w300", "original"));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("images", images);
        config.put("change_keys", Collections.emptyList());
        return config;
    }

    private Map<String, Object> search(List<Title> titles, boolean movies, Map<String, String> query) {
        List<String> wanted = words(query.get("query"));
        String year = query.get("year");
        List<Title> found = new ArrayList<>();
        for (Title title : titles) {
            if (words(title.name).containsAll(wanted)
                    && (year == null || title.year == null || year.equals(title.year))) {
                found.add(title);
            }
        }
        // Exact titles first, then the others in name order.
        found.sort((a, b) -> {
            boolean exactA = words(a.name).equals(wanted);
            boolean exactB = words(b.name).equals(wanted);
            return exactA != exactB ? (exactA ? -1 : 1) : a.name.compareToIgnoreCase(b.name);
        });
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
            // the first page
        }
        List<Object> results = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            Title title = found.get(i);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", title.id);
            result.put(movies ? "title" : "name", title.name);
            result.put(movies ? "original_title" : "original_name", title.name);
            // The release date is always January 1 of the year in the file name, while TMDB gives
            // the real date.
            result.put(movies ? "release_date" : "first_air_date", title.year == null ? "" : title.year + "-01-01");
            result.put("poster_path", title.posterPath);
            // The overview is always empty here, while TMDB gives the title's summary; the results
            // also lack fields TMDB sends, such as genre_ids, popularity and the vote fields.
            result.put("overview", "");
            if (movies) {
                result.put("adult", false);
            }
            results.add(result);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("page", page);
        body.put("results", results);
        body.put("total_pages", Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        body.put("total_results", found.size());
        return body;
    }
}
