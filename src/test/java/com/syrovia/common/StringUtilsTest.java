package com.syrovia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void compareVersionOrdersPartsByNumber() {
        assertTrue(StringUtils.compareVersion("1.9", "1.10") < 0);
        assertTrue(StringUtils.compareVersion("20230703", "20230704") < 0);
        assertEquals(0, StringUtils.compareVersion("1.2", "1.02.0"));
        assertTrue(StringUtils.compareVersion(null, "1") < 0);
    }

    @Test
    public void splitKeepsEmptyPieces() {
        assertArrayEquals(new String[]{"a", "", "b."}, StringUtils.split("a//b.", '/'));
        assertArrayEquals(new String[]{"", "x"}, StringUtils.split("\nx", "\n"));
        assertNull(StringUtils.split(null, '/'));
    }
}
