/*
 * Checks the app's pure rules with plain JUnit and no Robolectric runner, each test feeding chosen
 * inputs and asserting exact outputs. The areas are server address and name cleaning, picker
 * ordering, search normalizing and scoring, live format choice, grid focus stepping, one-shot
 * autoplay, layout arithmetic and signed remote config. The remote config test signs its own
 * envelopes with a freshly generated RSA pair, so verify is exercised both with a passed key and
 * with its built-in one.
 */
package live.turknet.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The pure rules the jobs rest on: addresses, picker order, search, formats, focus and config. */
public class RulesTest {
    @Test
    public void serverAddressesAndNamesAreCleanedOrRefused() {
        // Surrounding spaces and the trailing slashes are removed, while the scheme, host and port
        // are kept.
        assertEquals("http://tv.example:8080", NamedXtreamServer.cleanAddress(" http://tv.example:8080// "));
        assertEquals("https://tv.example/path", NamedXtreamServer.cleanAddress("https://tv.example/path/"));
        // The refused inputs are a non-http scheme, user info, a query, a player_api.php path,
        // port 0, an empty port, a missing scheme and null. Each must give null.
        for (String bad : new String[]{"ftp://x", "http://u:p@tv.example", "http://tv.example?a=1",
                "http://tv.example/player_api.php", "http://tv.example:0", "http://tv.example:", "tv.example", null}) {
            // The input itself is the assertion message, so a failure names the address that
            // slipped through.
            assertNull(bad, NamedXtreamServer.cleanAddress(bad));
        }
        assertEquals("بيت", NamedXtreamServer.cleanName("  بيت "));
        assertNull(NamedXtreamServer.cleanName("a\nb"));
        // A name containing a line break, or one of 61 characters, is refused with null.
        // Surrounding spaces are only trimmed.
        assertNull(NamedXtreamServer.cleanName("x".repeat(61)));
    }

    @Test
    public void pickerKeepsTheSavedOrderDropsRepeatsAndMovesInPlace() {
        // The two ids match although the scheme and host case differ, and one has an explicit port
        // 80 and a trailing slash.
        assertEquals(ServerPickerOrder.manualId("HTTP://TV.example:80/"), ServerPickerOrder.manualId("http://tv.example"));
        List<ServerPickerOrder.Entry> entries = List.of(
                new ServerPickerOrder.Entry("a", "A", "http://a.example", false),
                new ServerPickerOrder.Entry("b", "B", "http://b.example", false),
                new ServerPickerOrder.Entry("c", "C", "http://A.example:80/", false),
                new ServerPickerOrder.Entry("d", "D", "http://d.example", false));
        // Saved order d, x, b: d and b come first, and the unknown id x is dropped. Entry c's
        // address is a's address in another form, so one of them is dropped as a repeat. The
        // unlisted a follows, giving "dba".
        List<ServerPickerOrder.Entry> arranged = new ArrayList<>(ServerPickerOrder.arranged(entries, List.of("d", "x", "b")));
        assertEquals("dba", ids(arranged));
        // Moving d to index 2 in d,b,a gives b,a,d and returns true. The list is changed in place.
        assertTrue(ServerPickerOrder.move(arranged, "d", 2));
        assertEquals("bad", ids(arranged));
        // The moves return false when d is already at 2, when index 3 is past the three entries,
        // and when the id is unknown. In each case the order stays "bad".
        assertFalse(ServerPickerOrder.move(arranged, "d", 2));
        assertFalse(ServerPickerOrder.move(arranged, "d", 3));
        assertFalse(ServerPickerOrder.move(arranged, "zz", 0));
    }

    private static String ids(List<ServerPickerOrder.Entry> entries) {
        StringBuilder ids = new StringBuilder();
        for (ServerPickerOrder.Entry entry : entries) ids.append(entry.id);
        return ids.toString();
    }

    @Test
    public void searchFoldsAccentsAndArabicAndRanksBestFirst() {
        // The text is lowercased and the diaeresis is dropped. The runs of dashes and the trailing
        // "!" become single spaces or vanish, and the outer spaces are trimmed.
        assertEquals("news sport", SearchRank.normalize("  NËWS--Sport! "));
        // Alef with hamza and bare alef normalize alike, and so do ta marbuta and ha.
        assertEquals(SearchRank.normalize("اخبار"), SearchRank.normalize("أخبار"));
        assertEquals(SearchRank.normalize("قناه"), SearchRank.normalize("قناة"));
        String title = SearchRank.normalize("News Sport 24");
        // Lower is a better rank. An exact title gives 0, a leading part ("news sp") gives 1, and
        // a whole word gives 2.
        assertEquals(0, SearchRank.score(title, title));
        assertEquals(1, SearchRank.score("news sp", title));
        assertEquals(2, SearchRank.score("sport", title));
        // A fragment inside a word gives 3. Swapped or missing letters, even across two words,
        // give 4. Text that does not match gives -1.
        assertEquals(3, SearchRank.score("por", title));
        assertEquals(4, SearchRank.score("sprot", title));
        assertEquals(4, SearchRank.score("new sprt", title));
        assertEquals(-1, SearchRank.score("weather", title));
        assertEquals(-1, SearchRank.score("sx", title));
    }

    @Test
    public void liveFormatStartsAndRetriesAsChosen() {
        // A null or unknown preference falls back to AUTO. AUTO starts on TS but does not retry
        // with it, TS does both, and HLS does neither.
        assertEquals(LiveStreamFormat.AUTO, LiveStreamFormat.fromPreference(null));
        assertEquals(LiveStreamFormat.AUTO, LiveStreamFormat.fromPreference("MP4"));
        assertTrue(LiveStreamFormat.AUTO.startsWithTs() && !LiveStreamFormat.AUTO.retryWithTs());
        assertTrue(LiveStreamFormat.TS.startsWithTs() && LiveStreamFormat.TS.retryWithTs());
        assertFalse(LiveStreamFormat.HLS.startsWithTs() || LiveStreamFormat.HLS.retryWithTs());
    }

    @Test
    public void gridFocusMovesMirrorRightToLeftAndStopsAtEdges() {
        // With 7 items in rows of 3, moving right from 0 reaches 1. In right-to-left mode right
        // stops at 0, and left reaches 1 instead.
        assertEquals(1, TvVodNavigation.step(0, 7, 3, 1, 0, false));
        assertEquals(0, TvVodNavigation.step(0, 7, 3, 1, 0, true));
        assertEquals(1, TvVodNavigation.step(0, 7, 3, -1, 0, true));
        // Down from 5 lands on 6, the last item, although 5+3 is past the end. A vertical step of
        // 2 leaves 5 where it is.
        assertEquals(6, TvVodNavigation.step(5, 7, 3, 0, 1, false));
        assertEquals(5, TvVodNavigation.step(5, 7, 3, 0, 2, false));
        // Right from the last item stays on 6, and an empty grid gives -1. An index past the end,
        // such as 9 of 7, comes back as 0.
        assertEquals(6, TvVodNavigation.step(6, 7, 3, 1, 0, false));
        assertEquals(-1, TvVodNavigation.step(0, 0, 3, 1, 0, false));
        assertEquals(0, TvVodNavigation.step(9, 7, 3, 1, 0, false));
        // With 3 per row, indices 0 to 2 are the top row, so 3 is not at the top.
        assertTrue(TvVodNavigation.atTop(2, 7, 3));
        assertFalse(TvVodNavigation.atTop(3, 7, 3));
        // Index 3 opens the second row, which is its right edge in right-to-left mode. Index 6
        // ends the last row, which is the right edge in left-to-right mode. The middle index 4 is
        // neither.
        assertTrue(TvVodNavigation.atRightEdge(3, 7, 3, true));
        assertTrue(TvVodNavigation.atRightEdge(6, 7, 3, false));
        assertFalse(TvVodNavigation.atRightEdge(4, 7, 3, false));
    }

    @Test
    public void autoplayPicksTheFirstSelectableGroupThenChannelOnce() {
        LiveHomeAutoplay autoplay = new LiveHomeAutoplay();
        // Before arm() nothing is chosen. Once armed, firstChannel gives -1 until a group has been
        // picked.
        assertEquals(-1, autoplay.nextGroup(3, index -> true));
        autoplay.arm();
        assertEquals(-1, autoplay.firstChannel(3, index -> true));
        // The first index the predicate accepts is 1. A second nextGroup call gives -1, so a group
        // is picked once per arm.
        assertEquals(1, autoplay.nextGroup(3, index -> index > 0));
        assertEquals(-1, autoplay.nextGroup(3, index -> true));
        // The first selectable channel is 2, and picking it ends the pending state.
        assertEquals(2, autoplay.firstChannel(3, index -> index == 2));
        assertFalse(autoplay.pending());
        autoplay.arm();
        // With no selectable group, re-arming yields -1 and clears pending, so no channel is
        // awaited.
        assertEquals(-1, autoplay.nextGroup(2, index -> false));
        assertFalse(autoplay.pending());
    }

    @Test
    public void layoutArithmeticKeepsFieldsAndRowsInView() {
        assertEquals(10 + 150, LoginViewport.paddingBottom(10, 100, 800, 750, 1000, false));
        // With the last flag true, the base padding of 10 comes back unchanged.
        assertEquals(10, LoginViewport.paddingBottom(10, 100, 800, 750, 1000, true));
        assertEquals(300, LoginViewport.keepVisible(0, 200, 300, 600));
        assertEquals(150, LoginViewport.keepVisible(0, 200, 300, 350));
        assertEquals(40, LoginViewport.keepVisible(100, 200, 40, 80));
        assertEquals(0, TvRowVisibility.revealOffset(-20, 100, 500));
        assertEquals(400, TvRowVisibility.revealOffset(450, 100, 500));
        assertEquals(RemoteSettingsFocus.UPDATE, RemoteSettingsFocus.target(RemoteSettingsFocus.TAB, RemoteSettingsFocus.LEFT));
        assertEquals(RemoteSettingsFocus.RESET, RemoteSettingsFocus.target(RemoteSettingsFocus.UPDATE, RemoteSettingsFocus.DOWN));
        assertEquals(-1, RemoteSettingsFocus.target(RemoteSettingsFocus.RESET, RemoteSettingsFocus.DOWN));
        // A step of 0 leaves size 40 unchanged, while a step of 3 gives 53.
        assertEquals(40, AppearanceText.grow(40, 0));
        assertEquals(53, AppearanceText.grow(40, 3));
        assertEquals(1f, AppearanceText.factor(7), 0f);
        assertEquals(55.2f, UiIcon.iconInkSize(48, true, 1.5f, 80, 60), 0.01f);
        assertEquals(48f, UiIcon.iconInkSize(48, false, 1f, 10, 10), 0f);
    }

    private static byte[] envelope(KeyPair keys, JSONObject payload) throws Exception {
        // The signature covers a fixed ASCII line followed by the raw payload bytes, using
        // SHA256withRSA. The JSON envelope carries both the payload and the signature in Base64.
        byte[] raw = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("TurkLive Remote Config v1\n".getBytes(StandardCharsets.US_ASCII));
        signer.update(raw);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(raw))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void remoteConfigIsReadOnlyFromASignedWhitelistedPayload() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A fixed issue time makes the maintenance window exact: untilMs is issued plus 60000.
        long issued = 1_800_000_000_000L;
        JSONObject payload = new JSONObject().put("schema", 1).put("channel", RemoteConfig.CHANNEL).put("revision", 3)
                .put("issuedAtMs", issued)
                .put("appearance", new JSONObject().put("theme", "NIGHT").put("homeOrder",
                        new org.json.JSONArray().put("series").put("live").put("movies")))
                .put("maintenance", new JSONObject().put("ar", "صيانة قصيرة").put("untilMs", issued + 60_000));
        RemoteConfig config = RemoteConfig.verify(envelope(keys, payload), keys.getPublic());
        assertEquals("NIGHT", config.theme);
        assertArrayEquals(new String[]{"series", "live", "movies"}, config.homeOrder);
        // The notice shows one millisecond after issue. At untilMs itself it is empty, so the
        // window's end is exclusive.
        assertEquals("صيانة قصيرة", config.notice(issued + 1));
        assertEquals("", config.notice(issued + 60_000));
        assertTrue(config.follows(RemoteConfig.verify(envelope(keys, payload), keys.getPublic())));
        // Verifying the same payload twice gives configs where follows holds. DEFAULT does not
        // follow the signed config.
        assertFalse(RemoteConfig.DEFAULT.follows(config));

        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The four envelopes must each be refused: one signed with another key, one with an
        // unknown "extra" field, one with a channel other than RemoteConfig.CHANNEL, and one whose
        // maintenance text holds a link.
        for (byte[] refused : new byte[][]{envelope(other, payload),
                envelope(keys, new JSONObject(payload.toString()).put("extra", 1)),
                envelope(keys, new JSONObject(payload.toString()).put("channel", "beta")),
                envelope(keys, new JSONObject(payload.toString()).put("maintenance",
                        new JSONObject().put("ar", "انظر http://x").put("untilMs", issued + 1)))}) {
            try {
                RemoteConfig.verify(refused, keys.getPublic());
                // fail() throws AssertionError, which this catch of Exception does not take. A
                // config that verifies here still fails the test.
                fail();
            } catch (Exception expected) {
                // Refused as a whole.
            }
        }
        try {
            // Without a key argument, verify uses its built-in key, which did not sign this
            // freshly generated pair's envelope.
            RemoteConfig.verify(envelope(keys, payload));
            fail("The embedded key must refuse an envelope it did not sign");
        } catch (Exception expected) {
            // The maker's key stays in force.
        }
    }
}
