/*
 * Tests that Favorites survives a restart, modelled by clearing its sInstance static field so
 * getInstance builds a new one over the same stored data. It also checks that houses keep the
 * order they were added, that a repeated add is kept once, and that observers are told of changes.
 * The @After step clears the field again so the next test does not reuse this one's instance.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;

import com.fenbelio.adwell.model.House;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Sets only the id, title and price that the assertions read.
     */
    private static House house(int id, String title, int price) {
        House h = new House();
        h.id = id;
        h.setTitle(title);
        h.price = price;
        return h;
    }

    /** What the app sees after a restart: a new Favorites over the same stored file. */
    private static Favorites afterRestart(Context context) {
        ReflectionHelpers.setStaticField(Favorites.class, "sInstance", null);
        return Favorites.getInstance(context);
    }

    @After
    public void forgetThisTestsFavorites() {
        ReflectionHelpers.setStaticField(Favorites.class, "sInstance", null);
    }

    @Test
    public void favoritesLastAcrossARestartInTheOrderAddedAndTellObservers() {
        Context context = RuntimeEnvironment.getApplication();
        Favorites favorites = afterRestart(context);
        final int[] changes = {0};
        favorites.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        favorites.add(house(7, "Mountain Cabin", 150));
        favorites.add(house(3, "Lake House", 240));
        favorites.add(house(7, "Mountain Cabin", 150));
        favorites.add(house(9, "Barn", 90));
        favorites.remove(house(9, "Barn", 90));
        // Five calls give four notifications, and after the restart only houses 7 and 3 remain, so
        // the second add of 7 did not make a second entry.
        assertEquals(4, changes[0]);

        Favorites restarted = afterRestart(context);
        assertEquals(2, restarted.getCount());
        // House 7 stays at position 0 because it was added first; its repeated add did not move
        // it.
        assertEquals(7, restarted.getHouseByPosition(0).id);
        assertEquals("Lake House", restarted.getHouseByPosition(1).title());
        assertEquals(240, restarted.getHouseById(3).price);
        assertTrue(restarted.isFavorite(7));
        assertFalse(restarted.isFavorite(9));
    }
}
