/*
 * buildUrl picks the cover whose "WxH" key has the ratio nearest the one wanted, then the
 * narrowest cover at least as wide as asked.
 */
package com.cyrelor.base.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class CoverUrlBuilderTest {

    @Test
    public void picksNearestRatioThenNarrowestWideEnough() {
        Map<String, String> covers = new HashMap<>();
        covers.put("320x180", "small-wide");
        covers.put("1280x720", "large-wide");
        covers.put("300x400", "portrait");
        // At width 640 the 320-wide cover is too narrow, so the 1280 one wins. At 2000 none is
        // wide enough and the widest is used.
        assertEquals("large-wide", CoverUrlBuilder.buildUrl(covers, 16f / 9f, 640));
        assertEquals("small-wide", CoverUrlBuilder.buildUrl(covers, 16f / 9f, 200));
        assertEquals("large-wide", CoverUrlBuilder.buildUrl(covers, 16f / 9f, 2000));
        // Ratio 0.75 matches only 300x400, which is chosen even though it is narrower than 640.
        assertEquals("portrait", CoverUrlBuilder.buildUrl(covers, 0.75, 640));
    }
}
