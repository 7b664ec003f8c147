/*
 * Parses key XML wrapped in a keys element and checks what each attribute becomes, including the
 * values used when attributes are absent. Bad input must be reported as IOException.
 */
package com.belbeza.lucid.mobile.app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SaxKeysParserTest {

    /**
     * Wraps the fragment in <keys> and encodes it as UTF-8, so each test writes only key elements.
     */
    private static Keys parse(String keys) throws IOException {
        return new SaxKeysParser().parseKeys(new ByteArrayInputStream(("<keys>" + keys + "</keys>").getBytes("UTF-8")));
    }

    @Test
    public void readsEveryAttributeAndTakesAbsentOnesFromThePlayer() throws IOException {
        Keys keys = parse("<key id='3' name='k' version='2' title='T' media_path='m' about_page='a.htm'"
                + " howto_page='h.htm' allow_misints='false' retain_uncerts='false' matching_type='1'"
                + " enable_about='false' enable_best='false' enable_differences='false' enable_howto='false'"
                + " enable_reporting='false'/><key id='4' name='bare' version='1' title='B'/>");
        assertEquals(2, keys.getCount());
        Key full = keys.getKey(3);
        assertEquals("k 2 T m a.htm h.htm", full.getName() + " " + full.getVersion() + " " + full.getTitle() + " "
                + full.getMediaPath() + " " + full.getAboutPage() + " " + full.getHowToPage());
        assertFalse(full.getAllowMisints() || full.getRetainUncerts());
        assertEquals(1, full.getMatchingType());
        assertFalse(full.getEnableAbout() || full.getEnableBest() || full.getEnableDifferences()
                || full.getEnableHowto() || full.getEnableReporting());

        // A key with only id, name, version and title gets no media path, matching type 0 and
        // every boolean flag true.
        Key bare = keys.getKey(4);
        assertNull(bare.getMediaPath());
        assertTrue(bare.getAllowMisints() && bare.getRetainUncerts()); // R.bool defaults
        assertEquals(0, bare.getMatchingType());
        assertTrue(bare.getEnableAbout() && bare.getEnableBest() && bare.getEnableDifferences()
                && bare.getEnableHowto() && bare.getEnableReporting());

        // A non-numeric id and an unterminated element must both surface as IOException. fail runs
        // only if parse returns normally.
        for (String bad : new String[] {"<key id='x' name='k' version='1'/>", "<key id='1'"}) {
            try {
                parse(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
