/*
 * Builds the about slides and the Others list with Robolectric and checks their navigation. Each
 * Next click moves the pager one page once the main looper runs. Next's container turns invisible
 * on the last page, and a further click stays on page 3. Each Others row shows its title from
 * otherLinks and starts its own screen, except the fourth, which starts none.
 */
package com.talrelin.intrebari.cultura.generala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About the app (the four slides) and the Others list. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void theSlidesPageToTheLastAndHideNext() {
        AboutCognitioActivity a = Robolectric.buildActivity(AboutCognitioActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        View next = a.findViewById(R.id.lyNextContainer);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            a.findViewById(R.id.btnNextSlide).performClick();
            // Runs the page change posted by the click before the current item is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(a.getString(R.string.pres_slide4), ((TextView) a.findViewById(R.id.lblSlide4)).getText().toString());
        a.findViewById(R.id.btnNextSlide).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void othersRowsOpenSettingsShopAndAbout() {
        OthersActivity o = Robolectric.buildActivity(OthersActivity.class).setup().get();
        ListView list = o.findViewById(R.id.listOthers);
        assertEquals(4, list.getAdapter().getCount());
        // null marks the row that must start no activity.
        Class<?>[] screens = {SettingsActivity.class, BuyActivity.class, AboutCognitioActivity.class, null};
        for (int row = 0; row < screens.length; row++) {
            View view = list.getAdapter().getView(row, null, list);
            assertEquals(o.getResources().getStringArray(R.array.otherLinks)[row],
                    ((TextView) view.findViewById(R.id.txtTitle)).getText().toString());
            // The click takes the row view, its position and id 0.
            list.performItemClick(view, row, 0);
            if (screens[row] == null) {
                assertNull(shadowOf(o).getNextStartedActivity());
            } else {
                assertEquals(screens[row].getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
