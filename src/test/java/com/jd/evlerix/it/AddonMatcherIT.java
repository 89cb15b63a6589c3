/*
 * Checks that '?' in an AddonMatcher name pattern matches exactly one character.
 */
package com.jd.evlerix.it;

import com.jd.evlerix.profiler.load.Addon;
import com.jd.evlerix.profiler.utils.AddonMatcher;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The include/exclude patterns: a glob '?' stands for exactly one character.
 */
public class AddonMatcherIT {

    @Test
    public void questionMarkMatchesExactlyOneCharacter() {
        AddonMatcher.MatchPattern pattern = AddonMatcher.matchPattern("name:mysql?.x-driver");
        assertTrue(pattern.match(Addon.parse("mysql5.x-driver=com.acme.Intro")));
        // No character in the '?' slot ("mysql" directly followed by ".x-driver") must fail.
        assertFalse(pattern.match(Addon.parse("mysql.x-driver=com.acme.Intro")));
        // Two characters in the slot ("56") must fail as well.
        assertFalse(pattern.match(Addon.parse("mysql56.x-driver=com.acme.Intro")));
    }
}
