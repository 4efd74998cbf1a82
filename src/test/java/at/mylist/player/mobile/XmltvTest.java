/*
 * Parses an XMLTV string and checks that a programme with an unparseable start is dropped while
 * the others are grouped under their channel ids.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmltvTest {
    @Test
    public void aProgrammeWithABadTimeIsSkippedAndEachIsKeptUnderItsOwnChannel() throws Exception {
        Map<String, List<Models.Program>> guide = XtreamEpgCache.parseXmltv("<tv>"
                + "<programme channel=\"news.one\" start=\"yesterday\" stop=\"20261225080000 +0000\"><title>Bad</title></programme>"
                + "<programme channel=\"news.one\" start=\"20261225080000 +0000\" stop=\"20261225090000 +0000\"><title>Good</title></programme>"
                + "<programme channel=\"nobody\" start=\"20261225080000 +0000\" stop=\"20261225090000 +0000\"><title>Other</title></programme>"
                + "</tv>");
        // The start time yesterday cannot be parsed, so only Good is left for news.one.
        assertEquals(1, guide.get("news.one").size());
        assertEquals("Good", guide.get("news.one").get(0).title);
        // 20261225080000 +0000 is 25 December 2026 08:00 UTC: 1767225600 for 1 January 2026 plus
        // 358 days times 86400 plus 8 times 3600 gives 1798185600.
        assertEquals(1798185600L, guide.get("news.one").get(0).start);
        assertEquals(1, guide.get("nobody").size());
    }
}
