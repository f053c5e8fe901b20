/*
 * Supplies the pages of a ViewPager as fragments, with tabType choosing which pages exist. MAIN
 * gives slides one to four followed by the login page, COMPACT gives the four slides only, and
 * SINGLE gives a login page alone. getCount and getItem have to agree, because the pager only asks
 * getItem for positions below getCount.
 */
package com.talrelin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talrelin.intrebari.cultura.generala.LoginFragment;
import com.talrelin.intrebari.cultura.generala.SlideFourFragment;
import com.talrelin.intrebari.cultura.generala.SlideOneFragment;
import com.talrelin.intrebari.cultura.generala.SlideThreeFragment;
import com.talrelin.intrebari.cultura.generala.SlideTwoFragment;

public final class TabPagerAdapter extends FragmentPagerAdapter
{
  /**
   * Values for the tabType constructor argument. Any other value gives zero pages.
   */
  public final static class TabType
  {
    public final static int MAIN = 1;
    public final static int SINGLE = 2;
    public final static int COMPACT = 3;
  }

  private int tabType;

  public TabPagerAdapter(FragmentManager fm, int tabType)
  {
    super(fm);

    this.tabType = tabType;
  }

  // fragment shown on the page at the given position
  @Override
  public Fragment getItem(int position)
  {
    // Position 0 is the login page in SINGLE mode and the first slide otherwise. Positions 1 to 4
    // do not depend on the tab type.
    if (position == 0)
      if (this.tabType == TabType.SINGLE)
        return LoginFragment.newInstance();
      else
        return SlideOneFragment.newInstance();
    else
      if (position == 1)
        return SlideTwoFragment.newInstance();
        else
          if (position == 2)
            return SlideThreeFragment.newInstance();
            else
              if (position == 3)
                return SlideFourFragment.newInstance();
              else
                if (position == 4)
                  return LoginFragment.newInstance();

    // Only reached for positions above 4, which no tab type's count allows.
    return null;
  }

  // number of pages for the current tab type
  @Override
  public int getCount()
  {
    if (this.tabType == TabType.MAIN)
      return 5;
      else
        if (this.tabType == TabType.SINGLE)
          return 1;
          else
            if (this.tabType == TabType.COMPACT)
              return 4;

    return 0;
  }
}
