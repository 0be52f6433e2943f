package com.garravel.btsofflinemusic;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ShoutcastMetadataTest {
    @Test
    public void statsPageGivesEveryFieldAndTheDecodedTitleWithItsCommas() {
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,2,128,Tom &amp; Ann, Live &#39;84&#x21;</body></html>");

        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(10, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.totalListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Tom & Ann, Live '84!", m.getStreamTitle());
    }

    @Test
    public void pageThatIsNotStatsGivesNull() {
        assertNull(ShoutcastMetadata.parse("<html><body>Welcome to the radio</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,10,100,2,x,Song</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>3,-1,10,100,2,128,Song</body></html>"));
        assertNull(ShoutcastMetadata.parse("3,1,10,100,2,128,Song"));
        assertNull(ShoutcastMetadata.parse("ID3\u0003\u0000\u0000\u0000"));
    }
}
