/*
 * Checks that the manager keeps a single database helper. The same name and version return the
 * same instance, and asking for another key closes the current helper. Releasing also closes it,
 * so the next request builds a new one. The player then serves the helper of the key it last
 * initialised, loaded with that key's entities.
 */
package com.belbeza.lucid.mobile.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperManagerTest {

    @Test
    public void keepsOneHelperAndReplacesItForAnotherKey() throws SQLException {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper pests = DatabaseHelperManager.getHelper(app, "garden_pests", 1);
        assertSame(pests, DatabaseHelperManager.getHelper(app, "garden_pests", 1));
        assertEquals(10, pests.getEntityDao().countOf());

        DatabaseHelper weeds = DatabaseHelperManager.getHelper(app, "weeds", 1);
        // A reference held from before the switch to weeds points at a closed helper.
        assertFalse(pests.isOpen());
        assertEquals(5, weeds.getEntityDao().countOf());
        DatabaseHelperManager.releaseHelper();
        assertFalse(weeds.isOpen());
        assertNotSame(weeds, DatabaseHelperManager.getHelper(app, "weeds", 1));

        // The player hands out the selected key's helper and loads that key from it
        LucidPlayer player = LucidPlayer.getInstance();
        player.initKey(player.getKeyById(1));
        assertEquals("garden_pests", player.getDatabaseHelper(app).getName());
        assertEquals(10, player.getPlayerKey().getEntitiesIdSet().size());
        player.initKey(player.getKeyById(2));
        assertEquals("weeds", player.getDatabaseHelper(app).getName());
        assertEquals(5, player.getPlayerKey().getEntitiesIdSet().size());
    }
}
