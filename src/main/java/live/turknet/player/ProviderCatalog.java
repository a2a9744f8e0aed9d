/*
 * Wraps one account's access to a provider's HTTP JSON API. It signs in, lists categories and
 * items for live channels, movies and series, loads episodes, movie and series details and channel
 * guides, and builds playback URLs. Every network call goes through request, which adds the
 * account credentials to a player_api.php query and returns the raw body. Static parsers then turn
 * that JSON into Group, Item, SeriesInfo, MovieInfo and GuideProgram values and drop entries whose
 * ids are not numeric. After useLocalSnapshots, category and item lists go through
 * CatalogSnapshots as normalized JSON strings under keys built here; without it every call goes
 * straight to the network. The account accessors only report real values after authenticate has
 * stored the account object.
 */
package live.turknet.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderCatalog {
    /**
     * Each shelf supplies the pieces used elsewhere: api builds action names such as
     * get_vod_categories, path is the first segment of stream URLs, and idField names the JSON id
     * key read by addItem. extension is the default container when the provider gives none or an
     * invalid one. FAVORITES has empty values, so it is not meant to be sent to the provider.
     * EPISODES reuses the series path and reads the plain id field.
     */
    enum Shelf {
        LIVE("شاهد مباشر", "live", "live", "stream_id", "m3u8"),
        MOVIES("مكتبة الأفلام", "vod", "movie", "stream_id", "mp4"),
        SERIES("عالم المسلسلات", "series", "series", "series_id", ""),
        FAVORITES("قائمتي", "", "", "", ""),
        EPISODES("الحلقات", "", "series", "id", "mp4");

        final String title;
        final String api;
        final String path;
        final String idField;
        final String extension;

        Shelf(String title, String api, String path, String idField, String extension) {
            this.title = title;
            this.api = api;
            this.path = path;
            this.idField = idField;
            this.extension = extension;
        }
    }

    /**
     * A category as returned by parseGroups: id is always a string of digits and name is trimmed
     * and non-empty.
     */
    static final class Group {
        final String id;
        final String name;

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One playable or browsable entry. The final fields are fixed at construction, while added,
     * genre, rating, airDate and guideId are filled in afterwards by addItem, fromJson or
     * decodeItems. For episodes, seriesId, season and episode point back to the parent series; for
     * other shelves they stay empty or zero.
     */
    static final class Item {
        String guideId = "";
        String genre = "";
        String rating = "";
        String airDate = "";
        long added = 0;
        final Shelf shelf;
        final String id;
        final String title;
        final String extension;
        final String artwork;
        final long updated;
        final String seriesId;
        final String season;
        final int episode;
        final String categoryId;

        Item(Shelf shelf, String id, String title, String extension, String artwork, long updated, String seriesId,
                String season, int episode, String categoryId) {
            this.shelf = shelf;
            this.id = id;
            this.title = title;
            this.extension = extension;
            this.artwork = artwork;
            this.updated = updated;
            this.seriesId = seriesId;
            this.season = season;
            this.episode = episode;
            this.categoryId = categoryId;
        }

        /**
         * Identity across shelves, for example a movie with id 42 gives "MOVIES:42", so a live
         * channel and a movie sharing the same numeric id stay distinct.
         */
        String key() {
            return shelf.name() + ":" + id;
        }

        /**
         * Uses the same key names that fromJson and decodeItems read back, so a stored item
         * round-trips through either reader.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("shelf", shelf.name()).put("id", id).put("title", title).put("extension",
                    extension).put("series_id", seriesId).put("artwork", artwork).put("season", season).put(
                    "episode", episode).put("category_id", categoryId).put("updated", updated).put(
                    "added", added).put("genre", genre).put("rating", rating).put("air_date", airDate).put(
                    "guide_id", guideId);
        }

        /**
         * Unlike decodeItems, this reader runs every optional field back through the same
         * normalizers that addItem uses, so stored values are cleaned again on load. An unknown
         * shelf name makes Shelf.valueOf throw IllegalArgumentException rather than JSONException.
         */
        static Item fromJson(JSONObject object) throws JSONException {
            Item item = new Item(Shelf.valueOf(object.getString("shelf")), object.getString("id"),
                    object.getString("title"), object.getString("extension"), object.optString("artwork"),
                    object.optLong("updated", 0), object.optString("series_id"), object.optString("season"),
                    object.optInt("episode"), object.optString("category_id"));
            // catalogAdded is handed this object as its only source, so the stored "added" value
            // must still be a 9 to 13 digit epoch value to survive.
            item.added = catalogAdded(object, null);
            item.genre = genreLabel(movieField(object, null, "genre"));
            item.rating = normalizedRating(movieField(object, null, "rating"));
            item.airDate = definiteAirDate(object.optString("air_date"));
            item.guideId = limitMovieText(object.optString("guide_id"), 160);
            return item;
        }
    }

    /**
     * Detail view of a series built by seriesInfo. Text fields are already cleaned and
     * length-limited, and empty strings stand for missing data.
     */
    static final class SeriesInfo {
        final String year;
        final String genre;
        final String plot;
        final String rating;
        final String cast;
        final String language;
        final String trailerId;
        final String arabicTitle;
        final String originalTitle;
        final List<Item> episodes;

        SeriesInfo(String year, String genre, String plot, String rating, String cast,
                String language, String trailerId, String arabicTitle, String originalTitle,
                List<Item> episodes) {
            this.year = year;
            this.genre = genre;
            this.plot = plot;
            this.rating = rating;
            this.cast = cast;
            this.language = language;
            this.trailerId = trailerId;
            this.arabicTitle = arabicTitle;
            this.originalTitle = originalTitle;
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through, and callers cannot modify the episodes.
            this.episodes = Collections.unmodifiableList(new ArrayList<>(episodes));
        }
    }

    /**
     * Detail view of a movie built by movieInfo. duration is either H:MM:SS text or empty, and
     * rating is one decimal between 0 and 10 or empty.
     */
    static final class MovieInfo {
        final String year;
        final String duration;
        final String genre;
        final String plot;
        final String rating;
        final String trailerId;
        final String cast;
        final String language;
        final String arabicTitle;
        final String originalTitle;

        MovieInfo(String year, String duration, String genre, String plot, String rating,
                String trailerId, String cast, String language, String arabicTitle,
                String originalTitle) {
            this.year = year;
            this.duration = duration;
            this.genre = genre;
            this.plot = plot;
            this.rating = rating;
            this.trailerId = trailerId;
            this.cast = cast;
            this.language = language;
            this.arabicTitle = arabicTitle;
            this.originalTitle = originalTitle;
        }
    }

    /**
     * start and stop are epoch seconds. parseGuide only builds one when stop is after start and
     * the span is at most 48 hours.
     */
    static final class GuideProgram {
        final long start;
        final long stop;
        final String title;
        final String description;

        GuideProgram(long start, long stop, String title, String description) {
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Marks a reply that arrived with a non-200 HTTP status, so callers can tell a provider
     * refusal apart from a network failure by type and by code.
     */
    private static final class ProviderStatusException extends IOException {
        final int code;

        ProviderStatusException(int code) {
            super("Provider request failed");
            this.code = code;
        }
    }

    private final Uri server;
    private final String user;
    private final String secret;
    /**
     * Set by authenticate from the user_info object. It stays null before that call or when the
     * reply lacks it, and every account accessor then falls back to its placeholder text.
     */
    private JSONObject account;
    /**
     * Optional local store. While it is null, groups and items always go to the network and
     * canBrowseSavedContent is false.
     */
    private CatalogSnapshots snapshots;

    ProviderCatalog(String baseUrl, String user, String password) {
        this.server = Uri.parse(baseUrl);
        this.user = user;
        this.secret = password;
    }

    /**
     * Snapshots are keyed by server address and user name, so switching either one gives a
     * separate store.
     */
    void useLocalSnapshots(File directory) {
        snapshots = new CatalogSnapshots(directory, server.toString(), user);
    }

    void activateSnapshots() {
        if (snapshots != null) snapshots.activate();
    }

    void closeSnapshots() {
        if (snapshots != null) snapshots.close();
    }

    /**
     * Saved content is offered only for connection-level failures such as unreachable host,
     * dropped socket or timeout, and only when the store holds something. A provider answer with
     * an error status is never treated as offline, even though it is also an IOException.
     */
    boolean canBrowseSavedContent(IOException error) {
        return snapshots != null && !(error instanceof ProviderStatusException)
                && (error instanceof SocketException || error instanceof UnknownHostException
                || error instanceof SocketTimeoutException) && snapshots.hasContent();
    }

    /**
     * Calling the API with no action returns the account object. Providers mark success either as
     * the string "1" or as a JSON boolean, so both forms are accepted.
     */
    boolean authenticate() throws IOException, JSONException {
        JSONObject root = new JSONObject(request(null, null, null));
        account = root.optJSONObject("user_info");
        return account != null && ("1".equals(account.optString("auth"))
                || account.optBoolean("auth"));
    }

    String accountName() {
        return user;
    }

    /**
     * Maps the provider's status word to an Arabic label case-insensitively. Disabled and banned
     * share one label, and any other non-empty or missing status gets the generic connected label.
     */
    String accountStatus() {
        if (account == null) return "غير متاح";
        String status = account.optString("status", "").trim();
        if ("active".equalsIgnoreCase(status)) return "نشط";
        if ("expired".equalsIgnoreCase(status)) return "منتهي";
        if ("disabled".equalsIgnoreCase(status) || "banned".equalsIgnoreCase(status)) return "موقوف";
        return "متصل";
    }

    /**
     * A max_connections of zero or less is treated as unknown, so a count like "0 of 0" is never
     * shown.
     */
    String accountDevices() {
        if (account == null || account.optInt("max_connections", 0) <= 0) return "غير متاح";
        return account.optInt("active_cons", 0) + " من أصل " + account.optInt("max_connections");
    }

    String accountDevicesCompact() {
        if (account == null || account.optInt("max_connections", 0) <= 0) return "غير متاح";
        return account.optInt("active_cons", 0) + " / " + account.optInt("max_connections");
    }

    /**
     * exp_date is in seconds, hence the multiplication by 1000. Zero, negative or missing values
     * give an empty string. The formatter uses the device's default time zone.
     */
    String accountExpiry() {
        long expiry = account == null ? 0 : account.optLong("exp_date");
        if (expiry <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(expiry * 1000));
    }

    /**
     * Without snapshots this fetches the whole shelf with no category filter. With snapshots it
     * first tries the stored all-items entry and, failing that, loads only the first category,
     * which is cheaper than a full download.
     */
    List<Item> recent(Shelf shelf) throws IOException, JSONException {
        List<Item> items;
        if (snapshots == null) items = requestedItems(shelf, null, false);
        else {
            String cached = snapshots.lookup(itemCacheKey(shelf, null));
            if (cached != null) items = decodeItems(cached, shelf);
            else {
                List<Group> groups = groups(shelf);
                if (groups.isEmpty()) items = new ArrayList<>();
                else items = items(shelf, groups.get(0).id);
            }
        }
        // Movies with no usable added timestamp are removed, since they could not be ranked as
        // recent.
        if (shelf == Shelf.MOVIES) {
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) if (iterator.next().added == 0) iterator.remove();
        }
        // Sorted newest first by updated, then cut to at most 12 entries. The subList is copied so
        // the result does not depend on the larger list.
        Collections.sort(items, (first, second) -> Long.compare(second.updated, first.updated));
        return new ArrayList<>(items.subList(0, Math.min(12, items.size())));
    }

    List<Group> groups(Shelf shelf) throws IOException, JSONException {
        return groups(shelf, false);
    }

    /**
     * With snapshots, the fetch lambda stores a normalized array that keeps only valid groups
     * under the two keys parseGroups reads. That is why parseGroups runs again on whatever string
     * the store returns.
     */
    List<Group> groups(Shelf shelf, boolean preferFresh) throws IOException, JSONException {
        String action = "get_" + shelf.api + "_categories";
        if (snapshots == null)
            return parseGroups(new JSONArray(request(action, null, null)));
        return parseGroups(new JSONArray(snapshot("groups|" + shelf.api, preferFresh, () -> {
            JSONArray source = new JSONArray(request(action, null, null));
            List<Group> parsed = parseGroups(source);
            // A non-empty reply that yields no valid groups is treated as malformed and fails the
            // load rather than storing an empty category list.
            if (source.length() != 0 && parsed.isEmpty()) throw new JSONException("Invalid category list");
            JSONArray normalized = new JSONArray();
            for (Group group : parsed) normalized.put(new JSONObject()
                    .put("category_id", group.id).put("category_name", group.name));
            return normalized.toString();
        })));
    }

    private List<Group> parseGroups(JSONArray source) {
        List<Group> groups = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null) continue;
            String id = entry.optString("category_id");
            String name = entry.optString("category_name").trim();
            // Groups need an all-digit id and a non-blank name; anything else is skipped without
            // an error.
            if (id.matches("[0-9]+") && !name.isEmpty()) groups.add(new Group(id, name));
        }
        return groups;
    }

    List<Item> items(Shelf shelf, String categoryId) throws IOException, JSONException {
        return items(shelf, categoryId, false);
    }

    /**
     * The fetch lambda fetches, serializes and returns the list for storage. When it ran on the
     * calling thread the parsed list is returned directly, which skips decoding the JSON it just
     * produced. Otherwise, or when the store answered from saved data, the returned string is
     * decoded. The one-slot list exists because a lambda cannot assign to a local variable.
     */
    List<Item> items(Shelf shelf, String categoryId, boolean preferFresh)
            throws IOException, JSONException {
        if (snapshots == null) return requestedItems(shelf, categoryId, false);
        Thread caller = Thread.currentThread();
        List<List<Item>> freshItems = new ArrayList<>(1);
        String cached = snapshot(itemCacheKey(shelf, categoryId), preferFresh, () -> {
            List<Item> loaded = requestedItems(shelf, categoryId,
                    shelf == Shelf.LIVE && categoryId != null);
            JSONArray replacement = new JSONArray();
            for (Item item : loaded) replacement.put(item.toJson());
            if (Thread.currentThread() == caller) freshItems.add(loaded);
            return replacement.toString();
        });
        return freshItems.isEmpty() ? decodeItems(cached, shelf) : freshItems.get(0);
    }

    /**
     * A null category becomes "*", for example items|live|* for the whole live shelf and
     * items|vod|12 for category 12.
     */
    private String itemCacheKey(Shelf shelf, String categoryId) {
        return "items|" + shelf.api + "|" + (categoryId == null ? "*" : categoryId);
    }

    /**
     * Trusts the stored strings as already normalized and rebuilds items for the given shelf. If
     * any entry's shelf name differs or its id is not all digits, the whole snapshot is rejected
     * with JSONException.
     */
    private List<Item> decodeItems(String cached, Shelf shelf) throws JSONException {
        JSONArray source = new JSONArray(cached);
        List<Item> items = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject object = source.getJSONObject(index);
            Item item = new Item(shelf, object.getString("id"), object.getString("title"),
                    object.getString("extension"), object.optString("artwork"),
                    object.optLong("updated"), object.optString("series_id"),
                    object.optString("season"), object.optInt("episode"),
                    object.optString("category_id"));
            item.added = object.optLong("added");
            item.genre = object.optString("genre");
            item.rating = object.optString("rating");
            item.airDate = object.optString("air_date");
            item.guideId = object.optString("guide_id");
            if (!shelf.name().equals(object.getString("shelf"))
                    || !item.id.matches("[0-9]+")) throw new JSONException("Invalid catalog snapshot");
            items.add(item);
        }
        return items;
    }

    /**
     * Adapts CatalogSnapshots.load to this class's two checked exceptions. IOException and
     * JSONException pass through unchanged. An interrupt is re-flagged on the thread before it is
     * wrapped, so callers further up still see it. Any other exception becomes a generic
     * IOException.
     */
    private String snapshot(String key, boolean preferFresh, CatalogSnapshots.Fetch fetch)
            throws IOException, JSONException {
        try {
            return snapshots.load(key, preferFresh, fetch);
        } catch (IOException | JSONException error) {
            throw error;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Catalog load interrupted", error);
        } catch (Exception error) {
            throw new IOException("Catalog load failed", error);
        }
    }

    /**
     * When liveSelection is true, exactly one second attempt is made after a timeout, malformed
     * JSON or a 500, 502, 503 or 504 status. An error from that second attempt propagates. Other
     * statuses and other IOExceptions always fail at once.
     */
    private List<Item> requestedItems(Shelf shelf, String categoryId, boolean liveSelection)
            throws IOException, JSONException {
        try {
            return fetchItems(shelf, categoryId);
        } catch (SocketTimeoutException | JSONException firstError) {
            if (liveSelection) return fetchItems(shelf, categoryId);
            throw firstError;
        } catch (ProviderStatusException firstError) {
            int code = firstError.code;
            if (liveSelection && (code == 500 || code == 502 || code == 503 || code == 504))
                return fetchItems(shelf, categoryId);
            throw firstError;
        }
    }

    /**
     * With a null category, request omits the category_id parameter, so the provider returns the
     * whole shelf. The category id given here is also stamped on each item when it is numeric.
     */
    private List<Item> fetchItems(Shelf shelf, String categoryId) throws IOException, JSONException {
        String action = shelf == Shelf.SERIES ? "get_series" : "get_" + shelf.api + "_streams";
        JSONArray source = new JSONArray(request(action, "category_id", categoryId));
        List<Item> items = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject object = source.optJSONObject(index);
            if (object != null) addItem(items, object, shelf, "", "", 0,
                    categoryId == null ? "" : categoryId);
        }
        // As with groups, a non-empty array in which every entry was rejected is reported as
        // malformed instead of being returned as an empty list.
        if (source.length() != 0 && items.isEmpty()) throw new JSONException("Invalid content list");
        return items;
    }

    /**
     * Without snapshots this calls requestedItems directly with retry enabled. With snapshots it
     * goes through items, whose fetch enables the same retry for a non-null category.
     */
    List<Item> liveCategoryItems(String categoryId) throws IOException, JSONException {
        if (snapshots == null) return requestedItems(Shelf.LIVE, categoryId, true);
        return items(Shelf.LIVE, categoryId);
    }

    List<Item> episodes(Item series) throws IOException, JSONException {
        return episodes(series.id, series.categoryId);
    }

    /**
     * Always queries the provider; episodes are not kept in snapshots.
     */
    List<Item> episodes(String seriesId, String categoryId) throws IOException, JSONException {
        return parseEpisodes(seriesReply(seriesId), seriesId, categoryId);
    }

    /**
     * Reads every field from the info object first and falls back to the top-level reply, and the
     * same reply also supplies the episode list, so one request fills the whole view.
     */
    SeriesInfo seriesInfo(Item item) throws IOException, JSONException {
        if (item.shelf != Shelf.SERIES) throw new IOException("Invalid series");
        JSONObject root = seriesReply(item.id);
        JSONObject details = root.optJSONObject("info");
        return new SeriesInfo(
                releaseYear(details, root),
                genreLabel(detailField(details, root, "genre", "genres", "category_name")),
                limitMovieText(movieField(details, root, "plot", "description", "overview"), 4_000),
                normalizedRating(movieField(details, root, "rating_10based", "rating")),
                limitMovieText(detailField(details, root, "cast", "actors"), 300),
                limitMovieText(detailField(details, root, "language", "languages",
                        "original_language"), 120),
                movieTrailerId(movieField(details, root, "youtube_trailer", "youtubeTrailer",
                        "trailer")),
                arabicDetailTitle(details, root),
                originalDetailTitle(details, root),
                parseEpisodes(root, item.id, item.categoryId));
    }

    /**
     * The id is checked to be all digits before it is placed into the query.
     */
    private JSONObject seriesReply(String seriesId) throws IOException, JSONException {
        if (!seriesId.matches("[0-9]+")) throw new IOException("Invalid series");
        return new JSONObject(request("get_series_info", "series_id", seriesId));
    }

    /**
     * The category comes from info.category_id when present; otherwise the caller's fallback is
     * used. A reply without an episodes object gives an empty list, not an error.
     */
    private List<Item> parseEpisodes(JSONObject root, String seriesId, String fallbackCategoryId) {
        JSONObject details = root.optJSONObject("info");
        String categoryId = details == null ? fallbackCategoryId : details.optString("category_id",
                fallbackCategoryId);
        JSONObject episodes = root.optJSONObject("episodes");
        ArrayList<Item> items = new ArrayList<>();
        if (episodes == null) return items;
        List<String> seasons = new ArrayList<>();
        Iterator<String> iterator = episodes.keys();
        while (iterator.hasNext()) seasons.add(iterator.next());
        // Season keys are ordered by length first and then as text, so "2" sorts before "10",
        // while plain text order would put "10" first.
        Collections.sort(seasons, (first, second) -> {
            int lengthOrder = Integer.compare(first.length(), second.length());
            return lengthOrder == 0 ? first.compareTo(second) : lengthOrder;
        });
        for (String season : seasons) {
            JSONArray source = episodes.optJSONArray(season);
            if (source == null) continue;
            List<JSONObject> episodeItems = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject object = source.optJSONObject(index);
                if (object != null) episodeItems.add(object);
            }
            // Episodes without episode_num compare as Integer.MAX_VALUE and so move to the end of
            // their season.
            Collections.sort(episodeItems, (first, second) -> Integer.compare(
                    first.optInt("episode_num", Integer.MAX_VALUE),
                    second.optInt("episode_num", Integer.MAX_VALUE)));
            for (int index = 0; index < episodeItems.size(); index++) {
                JSONObject object = episodeItems.get(index);
                addItem(items, object, Shelf.EPISODES, seriesId, season,
                        object.optInt("episode_num", index + 1), categoryId);
            }
        }
        return items;
    }

    /**
     * Validates one provider entry and appends it as an Item, or silently skips it. It is shared
     * by shelf listings and episode parsing, with parentSeries, season and episode used only for
     * episodes.
     */
    private void addItem(List<Item> output, JSONObject object, Shelf shelf,
            String parentSeries, String season, int episode, String categoryId) {
        // Episode titles get a season and episode prefix, for example season "1" and episode 4
        // give "م 1 · ح 4" followed by the title. Because of that prefix, an episode is still kept
        // when its own title is empty.
        String prefix = shelf == Shelf.EPISODES ? "م " + season + " · ح " + episode + "   " : "";
        String id = object.optString(shelf.idField);
        String title = object.optString(shelf == Shelf.EPISODES ? "title" : "name").trim();
        String extension = shelf == Shelf.MOVIES || shelf == Shelf.EPISODES
                ? object.optString("container_extension", shelf.extension) : shelf.extension;
        // Any extension outside 1 to 10 letters or digits falls back to the shelf default, so only
        // such a value reaches the stream filename.
        if (!extension.matches("[A-Za-z0-9]{1,10}")) extension = shelf.extension;
        // && binds tighter than ||, so the entry is skipped when its id is not all digits, or when
        // both title and prefix are empty.
        if (!id.matches("[0-9]+") || title.isEmpty() && prefix.isEmpty()) return;
        String artwork = object.optString(shelf == Shelf.SERIES ? "cover" : "stream_icon");
        // Episodes whose stream_icon is empty or the literal text "null" take movie_image from
        // their nested info object instead.
        if (shelf == Shelf.EPISODES && (artwork.isEmpty() || "null".equals(artwork))) {
            JSONObject info = object.optJSONObject("info");
            if (info != null) artwork = info.optString("movie_image");
        }
        JSONObject details = object.optJSONObject("info");
        long added = catalogAdded(object, details);
        // For series, updated is the later of the added time and last_modified, so recently
        // changed series rank as recent; other shelves use the added time alone.
        long updated = shelf == Shelf.SERIES
                ? Math.max(added, epochSeconds(object.optLong("last_modified"))) : added;
        // A numeric category passed by the caller wins; otherwise the entry's own category_id is
        // used, and a non-numeric result becomes empty.
        String itemCategory = categoryId.matches("[0-9]+") ? categoryId : object.optString("category_id");
        if (!itemCategory.matches("[0-9]+")) itemCategory = "";
        Item item = new Item(shelf, id, prefix + title, extension, artwork, updated,
                parentSeries, season, episode, itemCategory);
        item.added = added;
        item.genre = genreLabel(detailField(object, details, "genre", "genres", "category_name"));
        item.rating = normalizedRating(movieField(object, details, "rating_10based", "rating"));
        // Tries each known air-date key in turn and keeps the first one that passes strict date
        // checking.
        if (shelf == Shelf.EPISODES) for (String field : new String[]{"air_date", "airdate", "first_aired", "release_date", "releasedate", "releaseDate"}) {
            item.airDate = definiteAirDate(movieField(object, details, field));
            if (!item.airDate.isEmpty()) break;
        }
        if (shelf == Shelf.LIVE) {
            String guideId = object.optString("epg_channel_id", "").trim();
            // Guide ids that are empty, the literal "null" or longer than 160 characters are not
            // stored, and guideId keeps its empty default.
            if (!guideId.isEmpty() && !"null".equalsIgnoreCase(guideId) && guideId.length() <= 160)
                item.guideId = guideId;
        }
        output.add(item);
    }

    /**
     * The full schedule is tried first and any failure or empty result is swallowed. The short
     * guide is then used, and its errors do reach the caller. Non-live or non-numeric items get an
     * empty list without a request.
     */
    List<GuideProgram> channelGuide(Item channel) throws IOException, JSONException {
        if (channel.shelf != Shelf.LIVE || !channel.id.matches("[0-9]+")) return Collections.emptyList();
        try {
            List<GuideProgram> schedule = parseGuide(
                    new JSONObject(request("get_simple_data_table", "stream_id", channel.id)));
            if (!schedule.isEmpty()) return schedule;
        } catch (IOException | JSONException ignored) {
        }
        return shortGuide(channel);
    }

    private List<GuideProgram> shortGuide(Item channel) throws IOException, JSONException {
        if (channel.shelf != Shelf.LIVE || !channel.id.matches("[0-9]+")) return Collections.emptyList();
        return parseGuide(new JSONObject(request("get_short_epg", "stream_id", channel.id)));
    }

    /**
     * Reads at most 2,500 listings. It drops entries with an invalid time, a stop not after start,
     * a span over 172,800 seconds (48 hours) or a blank title, and removes exact duplicates of
     * start, stop and title before sorting by start.
     */
    private static List<GuideProgram> parseGuide(JSONObject root) {
        JSONArray source = root.optJSONArray("epg_listings");
        List<GuideProgram> programs = new ArrayList<>();
        if (source == null) return programs;
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < Math.min(source.length(), 2_500); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null) continue;
            long start = epochSeconds(object.optLong("start_timestamp", -1));
            // stop_timestamp is preferred, with end_timestamp as the fallback key; missing values
            // become -1, which epochSeconds turns into 0 and the check below rejects.
            long stop = epochSeconds(object.optLong("stop_timestamp", object.optLong("end_timestamp", -1)));
            String title = guideText(movieField(object, null, "title"), 140);
            if (start <= 0 || stop <= start || stop - start > 172_800 || title.isEmpty()) continue;
            if (seen.add(start + "|" + stop + "|" + title)) programs.add(new GuideProgram(
                    start, stop, title,
                    guideText(movieField(object, null, "description"), 1_400)));
        }
        Collections.sort(programs, (a, b) -> Long.compare(a.start, b.start));
        return programs;
    }

    /**
     * Walks the start-ordered short guide: a program covering the current second becomes current,
     * and the first program starting later becomes next and ends the loop. With overlapping
     * entries the last one covering now wins.
     */
    String nowAndNext(Item channel) throws IOException, JSONException {
        List<GuideProgram> programs = shortGuide(channel);
        long now = System.currentTimeMillis() / 1000;
        String current = "";
        String next = "";
        for (GuideProgram program : programs) {
            if (program.start <= now && program.stop > now) current = program.title;
            else if (program.start > now) {
                next = program.title;
                break;
            }
        }
        // Gives an empty string when nothing is airing or upcoming, only the next label when
        // nothing airs now, and both otherwise.
        if (current.isEmpty()) return next.isEmpty() ? "" : "التالي: " + next;
        return "الآن: " + current + (next.isEmpty() ? "" : " · التالي: " + next);
    }

    private static String guideText(String value, int maximum) {
        // Text that looks like Base64 is replaced by its decoded form only if that decodes to readable text.
        if (value.length() <= 12_000 && value.matches("[A-Za-z0-9+/_-]+={0,2}")
                && value.length() % 4 != 1) {
            try {
                // A '-' or '_' in the text selects the URL-safe alphabet; otherwise the standard
                // one is used.
                boolean urlSafe = value.indexOf('-') >= 0 || value.indexOf('_') >= 0;
                String decodedText = new String(Base64.decode(value, Base64.DEFAULT
                        | (urlSafe ? Base64.URL_SAFE : 0)),
                        StandardCharsets.UTF_8);
                // Decoded text is kept only if it has no replacement characters, holds at least
                // one letter, and has no control characters other than newline, carriage return
                // and tab.
                if (!decodedText.contains("\uFFFD") && decodedText.matches("(?s).*\\p{L}.*")
                        && !decodedText.replace("\n", "").replace("\r", "").replace("\t", "")
                        .matches("(?s).*\\p{Cntrl}.*")) value = decodedText;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Either way, all control characters become spaces, the result is trimmed, and it is then
        // cut to the given length.
        return limitMovieText(value.replaceAll("\\p{Cntrl}", " ").trim(), maximum);
    }

    /**
     * Detail fields come from info first and movie_data second, the same lookup order seriesInfo
     * uses with the reply root.
     */
    MovieInfo movieInfo(Item item) throws IOException, JSONException {
        if (item.shelf != Shelf.MOVIES || !item.id.matches("[0-9]+")) throw new IOException("Invalid movie");
        JSONObject root = new JSONObject(request("get_vod_info", "vod_id", item.id));
        JSONObject details = root.optJSONObject("info");
        JSONObject movie = root.optJSONObject("movie_data");
        String year = releaseYear(details, movie);
        String duration = movieField(details, movie, "duration");
        // A duration already in H:MM:SS or HH:MM:SS form is kept. Otherwise a whole-second count
        // of up to five digits is formatted, for example 5400 gives 01:30:00. Zero, 86,400 or
        // more, or non-numeric text give an empty duration.
        if (!duration.matches("[0-9]{1,2}:[0-5][0-9]:[0-5][0-9]")) {
            String seconds = movieField(details, movie, "duration_secs", "duration_seconds");
            if (seconds.matches("[0-9]{1,5}")) {
                int total = Integer.parseInt(seconds);
                duration = total > 0 && total < 86_400 ? String.format(Locale.ROOT, "%02d:%02d:%02d",
                        total / 3_600, total / 60 % 60, total % 60) : "";
            } else duration = "";
        }
        String genre = genreLabel(detailField(details, movie, "genre", "genres", "category_name"));
        String rating = normalizedRating(movieField(details, movie, "rating_10based", "rating"));
        return new MovieInfo(year, duration, genre,
                limitMovieText(movieField(details, movie, "plot", "description", "overview"), 4_000),
                rating,
                movieTrailerId(movieField(details, movie, "youtube_trailer", "youtubeTrailer",
                        "trailer")),
                limitMovieText(detailField(details, movie, "cast", "actors"), 300),
                limitMovieText(detailField(details, movie, "language", "languages",
                        "original_language"), 120),
                arabicDetailTitle(details, movie),
                originalDetailTitle(details, movie));
    }

    private static String arabicDetailTitle(JSONObject details, JSONObject movie) {
        return limitMovieText(movieField(details, movie, "arabic_title", "title_ar", "name_ar",
                "arabic_name"), 180);
    }

    private static String originalDetailTitle(JSONObject details, JSONObject movie) {
        return limitMovieText(movieField(details, movie, "original_title", "original_name",
                "o_name"), 180);
    }

    /**
     * Values of 100,000,000,000 or more are treated as milliseconds and divided by 1000, so
     * 1,700,000,000,000 becomes 1,700,000,000. Any result outside the accepted window returns 0,
     * and callers read 0 as missing.
     */
    private static long epochSeconds(long value) {
        if (value >= 100_000_000_000L) value /= 1_000;
        return value >= 315_532_800L && value <= 7_258_118_400L ? value : 0;
    }

    /**
     * Only 9 to 13 digit strings are parsed, which keeps Long.parseLong from overflowing. Times
     * more than 172,800 seconds (two days) past the device clock are discarded as 0.
     */
    private static long catalogAdded(JSONObject object, JSONObject details) {
        String raw = movieField(object, details, "added", "date_added", "added_at", "created_at");
        if (!raw.matches("[0-9]{9,13}")) return 0;
        long value = epochSeconds(Long.parseLong(raw));
        return value > System.currentTimeMillis() / 1_000 + 172_800 ? 0 : value;
    }

    /**
     * A decimal comma is accepted, so "8,4" gives "8.4". Values that do not parse, values of zero
     * or below and values above 10 give an empty string.
     */
    private static String normalizedRating(String raw) {
        try {
            double value = Double.parseDouble(raw.replace(',', '.'));
            return value > 0 && value <= 10 ? String.format(Locale.ROOT, "%.1f", value) : "";
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * A purely numeric genre is dropped, since it would be shown as a bare number rather than a
     * name.
     */
    private static String genreLabel(String value) {
        return value.matches("[0-9]+") ? "" : limitMovieText(value, 100);
    }

    /**
     * Tries each date field in order and returns the four-digit year of the first plausible one.
     * Months must be 1 to 12, the year may be at most five years past the device's current year,
     * and full dates must exist on the calendar. For example "2019-02-30" is skipped, while
     * "2019-5" gives "2019".
     */
    private static String releaseYear(JSONObject details, JSONObject movie) {
        String[] fields = {"year", "release_year", "release_date", "releasedate", "releaseDate",
                "first_air_date"};
        for (String field : fields) {
            String raw = movieField(details, movie, field);
            if (!raw.matches("(?:18|19|20|21)[0-9]{2}(?:[-/][0-9]{1,2}(?:[-/][0-9]{1,2})?)?")) continue;
            String[] parts = raw.split("[-/]");
            int latestYear = Calendar.getInstance().get(Calendar.YEAR) + 5;
            if (Integer.parseInt(parts[0]) > latestYear
                    || parts.length >= 2 && (Integer.parseInt(parts[1]) < 1
                    || Integer.parseInt(parts[1]) > 12)) continue;
            if (parts.length == 3 && definiteAirDate(String.format(Locale.ROOT, "%s-%02d-%02d",
                    parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))).isEmpty())
                continue;
            return parts[0];
        }
        return "";
    }

    /**
     * Non-lenient parsing rejects dates that do not exist, such as 2021-02-29, which a lenient
     * parser would roll over into March.
     */
    private static String definiteAirDate(String value) {
        if (!value.matches("(?:18|19|20|21)[0-9]{2}-[0-9]{2}-[0-9]{2}")) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try {
            if (format.parse(value) != null) return value;
        } catch (ParseException ignored) {
        }
        return "";
    }

    /**
     * Like movieField, but an array value is joined into one string. Up to 12 entries are read,
     * taking name or english_name from objects and trimmed text from strings, each cut to 60
     * characters and joined with an Arabic comma. An array that yields nothing moves on to the
     * next key, and a scalar value is read as in movieField.
     */
    private static String detailField(JSONObject details, JSONObject movie, String... fields) {
        for (JSONObject source : new JSONObject[]{details, movie}) {
            if (source == null) continue;
            for (String field : fields) {
                JSONArray array = source.optJSONArray(field);
                if (array != null) {
                    List<String> values = new ArrayList<>();
                    for (int index = 0; index < Math.min(array.length(), 12); index++) {
                        JSONObject object = array.optJSONObject(index);
                        Object value = array.opt(index);
                        String text = object != null ? movieField(object, null, "name", "english_name")
                                : value instanceof String ? ((String) value).trim() : "";
                        if (!text.isEmpty() && !"null".equalsIgnoreCase(text))
                            values.add(limitMovieText(text, 60));
                    }
                    if (!values.isEmpty()) return TextUtils.join("، ", values);
                    continue;
                }
                String value = movieField(source, null, field);
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * The first object is searched for all keys before the second is looked at, so any match in
     * details beats every key in movie. Only strings and numbers count, and blank, "null" and
     * "N/A" values are skipped.
     */
    private static String movieField(JSONObject details, JSONObject movie, String... fields) {
        for (JSONObject source : new JSONObject[]{details, movie}) {
            if (source == null) continue;
            for (String field : fields) {
                Object value = source.opt(field);
                if (value instanceof String || value instanceof Number) {
                    String text = value.toString().trim();
                    if (!text.isEmpty() && !"null".equalsIgnoreCase(text)
                            && !"N/A".equalsIgnoreCase(text)) return text;
                }
            }
        }
        return "";
    }

    /**
     * The result never exceeds maximum characters: for a maximum of 5, "abcdefg" becomes "abcd…",
     * with the ellipsis taking the last place.
     */
    private static String limitMovieText(String value, int maximum) {
        return value.length() > maximum ? value.substring(0, maximum - 1) + "…" : value;
    }

    /**
     * Returns an 11-character video id taken either from the bare value or from an http or https
     * youtu.be, watch?v=, embed or shorts link. Anything else, including links with user info or a
     * parse failure, gives an empty string.
     */
    private static String movieTrailerId(String value) {
        if (value.matches("[A-Za-z0-9_-]{11}")) return value;
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if (!uri.isHierarchical() || !"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme) || uri.getUserInfo() != null) return "";
            String host = uri.getHost();
            if (host == null) return "";
            host = host.toLowerCase(Locale.ROOT);
            List<String> segments = uri.getPathSegments();
            String id = "";
            if ("youtu.be".equals(host) && segments.size() == 1) id = segments.get(0);
            else if ("youtube.com".equals(host) || "www.youtube.com".equals(host)
                    || "m.youtube.com".equals(host)) {
                if (segments.size() == 1 && "watch".equals(segments.get(0)))
                    id = uri.getQueryParameter("v");
                else if (segments.size() == 2 && ("embed".equals(segments.get(0))
                        || "shorts".equals(segments.get(0)))) id = segments.get(1);
            }
            return id != null && id.matches("[A-Za-z0-9_-]{11}") ? id : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Builds server/path/user/secret/id.extension, for example a movie with id 42 and extension
     * mp4 ends in movie/user/secret/42.mp4. Only live items switch to .ts when mpegTransport is
     * set.
     */
    Uri stream(Item item, boolean mpegTransport) {
        String extension = mpegTransport && item.shelf == Shelf.LIVE ? "ts" : item.extension;
        return server.buildUpon().appendPath(item.shelf.path).appendPath(user).appendPath(secret)
                .appendPath(item.id + "." + extension).build();
    }

    /**
     * A null action asks for the account object, and a null value leaves out the extra parameter.
     * The whole body is returned as a string, and any status other than 200 is raised as
     * ProviderStatusException with its code.
     */
    private String request(String action, String parameter, String value) throws IOException {
        Uri.Builder builder = server.buildUpon().appendPath("player_api.php")
                .appendQueryParameter("username", user).appendQueryParameter("password", secret);
        if (action != null) builder.appendQueryParameter("action", action);
        if (value != null) builder.appendQueryParameter(parameter, value);
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            // Category-filtered live listings use shorter connect and read timeouts than every
            // other request.
            boolean fastChannelSwitch = "get_live_streams".equals(action) && value != null;
            connection.setConnectTimeout(fastChannelSwitch ? 6_000 : 12_000);
            connection.setReadTimeout(fastChannelSwitch ? 8_000 : 20_000);
            connection.setInstanceFollowRedirects(false);
            // Redirects are not followed; any status other than 200 is treated as a failure.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new ProviderStatusException(status);
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    // The body is capped at 20,000,000 characters and the read is abandoned with
                    // an IOException once a chunk would go past it.
                    if (body.length() + read > 20_000_000) throw new IOException("Response too large");
                    body.append(buffer, 0, read);
                }
            }
            return body.toString();
        } finally {
            // The connection is released on success and on every failure path, including a non-200
            // status.
            connection.disconnect();
        }
    }
}
