/*
 * Builds short links whose check character is computed with ShortLinkParser.computeHash, in the
 * same way the parser checks it. The tests then assert which link type parseUrl returns for each
 * pattern, and that a malformed code, host or check character gives null. p links carry no pattern
 * segment and are case sensitive; the other patterns are hashed in upper case.
 */
package com.syrovia.shortlink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShortLinkParserTest {
    /**
     * Maps an index to a character, for check characters and for the fields of p links.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final String HOST = "https://links.example/";
    /**
     * 32 hex digits in mixed case.
     */
    private static final String UUID = "0123456789abcdef0123456789ABCDEF";

    // The code followed by its check character, by the parser's own rule.
    private static String withCheck(String pattern, String code) {
        boolean p = pattern.equals("p");
        // Only p keeps its case. For other patterns a code and its case-swapped form share one
        // check character, taken from the first 25 entries, all upper-case letters.
        String pat = p ? pattern : pattern.toUpperCase(Locale.ROOT);
        String body = p ? code : code.toUpperCase(Locale.ROOT);
        int sum = ShortLinkParser.computeHash(pat) * 17 + ShortLinkParser.computeHash(body) * 19;
        return code + CHARS.charAt(sum % (p ? 51 : 25));
    }

    private static ShortLinkParser parse(String pattern, String code) {
        // For pattern l and code ABC12 this parses HOST + l/ABC12 followed by its check character.
        return ShortLinkParser.parseUrl(HOST + pattern + "/" + withCheck(pattern, code));
    }

    // A p link for a printer's identity string: variant index 2 (203) and the string's hash.
    private static TypeOneLink oneLink(String identity, String ver) {
        int hash = ShortLinkParser.computeHash(identity);
        // The second character's index keeps 2 in its low three bits, with hash >> 6 above them.
        // The third character takes the hash's low six bits, and the version digits follow.
        String linkId = "A" + CHARS.charAt((hash >> 6) << 3 | 2) + CHARS.charAt(hash & 63) + ver;
        return (TypeOneLink) ShortLinkParser.parseUrl(HOST + withCheck("p", linkId + "x"));
    }

    private static String swapLastCase(String s) {
        char c = s.charAt(s.length() - 1);
        return s.substring(0, s.length() - 1) + (Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
    }

    @Test
    public void eachPatternParsesToItsType() {
        assertTrue(oneLink("P2-203-0042A701", "01") instanceof TypeOneLink);
        assertTrue(parse("l", "ABC12") instanceof TypePatternLink);
        assertTrue(parse("r", "BA12") instanceof TypeRLink);
        assertTrue(parse("sl", UUID + "3Z") instanceof TypeSlLink);
    }

    @Test
    public void wrongLinksGiveNull() {
        // The host must match, so links.example.org is refused.
        assertNull(ShortLinkParser.parseUrl("https://links.example.org/l/" + withCheck("l", "ABC12")));
        // Too short a code.
        assertNull(parse("l", "A1"));
        // A check character moved one code point up no longer matches.
        assertNull(ShortLinkParser.parseUrl(HOST + "l/ABC12" + (char) (withCheck("l", "ABC12").charAt(5) + 1)));
        assertNull(parse("x", "ABC12"));
    }

    @Test
    public void checkCharacterIgnoresCaseExceptForP() {
        assertTrue(ShortLinkParser.parseUrl("ttps://links.example/l/" + swapLastCase(withCheck("l", "ABC12"))) instanceof TypePatternLink);
        assertTrue(ShortLinkParser.parseUrl(HOST + withCheck("p", "AbC01x")) instanceof TypeOneLink);
        // p check characters are case sensitive, so flipping the last one's case fails.
        assertNull(ShortLinkParser.parseUrl(HOST + swapLastCase(withCheck("p", "AbC01x"))));
    }

    @Test
    public void linkIdEndsInTheTypeDigitBeforeOneOrTwoCharactersOfData() {
        assertTrue(parse("l", "ABC1K2") instanceof TypePatternLink);
        // A '-' in the data part is refused.
        assertNull(parse("l", "ABC1-2"));
        // No type digit before the data.
        assertNull(parse("l", "ABCD2"));
    }

    @Test
    public void eachPatternRefusesRulesOutsideItsOwn() {
        assertTrue(parse("l", "BQ1234561Z") instanceof TypePatternLink);
        assertTrue(parse("l", UUID + "1Z") instanceof TypePatternLink);
        // One character shorter than the accepted ABC12.
        assertNull(parse("l", "AB12"));
        // An X where the accepted code has a digit.
        assertNull(parse("l", "BQ12345X1Z"));
        // An 8 where the accepted BA12 has an A.
        assertNull(parse("r", "B812"));
        // One hex digit short.
        assertNull(parse("sl", UUID.substring(1) + "3Z"));
        // An x where AbC01x has a 0.
        assertNull(parse("p", "AbCx1x"));
    }

    @Test
    public void oneLinkMatchesItsPrinterIdentity() {
        TypeOneLink link = oneLink("P2-203-0042A701", "01");
        assertTrue(link.isValid("P2-203-0042A701"));
        // Any change to the identity, even to its separators or its length, breaks the hash match.
        assertFalse(link.isValid("P2-203-0042A702"));
        assertFalse(link.isValid("P2-203-0042B701"));
        assertFalse(link.isValid("P2_203_0042A701"));
        // Built from its own identity yet refused, because variant index 2 matches 203, not 300.
        assertFalse(oneLink("P2-300-0042A701", "01").isValid("P2-300-0042A701"));
        assertFalse(link.isValid("P2-203-01"));
    }
}
