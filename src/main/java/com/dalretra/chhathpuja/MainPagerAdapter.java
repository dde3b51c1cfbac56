/*
 * Supplies the four tab fragments, created once in the constructor, to the main view pager and
 * records which one is shown. refresh calls notifyDataSetChanged, which makes the pager call
 * getItemPosition for each page it holds, and that call reloads the favorites and downloads
 * fragments in place.
 */
package com.dalretra.chhathpuja;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalretra.chhathpuja.download.DownloadFragment;
import com.dalretra.chhathpuja.favorites.FavoritesFragment;
import com.dalretra.chhathpuja.music.MusicListFragment;
import com.dalretra.chhathpuja.video.VideoListFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {

  private Fragment currentFragment;

  /**
   * Fragments are built once in the constructor, so getItem(int) always returns the same instances.
   */
  private ArrayList<Fragment> fragments = new ArrayList<>();
  SparseArray<View> views = new SparseArray<>();

  /**
   * The order of pages here fixes the tab-to-page mapping that MainActivity relies on, and it
   * makes getCount 4.
   */
  public MainPagerAdapter(FragmentManager fm) {
    super(fm);
    fragments.clear();
    fragments.add(MusicListFragment.newInstance());
    fragments.add(VideoListFragment.newInstance());
    fragments.add(FavoritesFragment.newInstance());
    fragments.add(DownloadFragment.newInstance());
  }

  @Override
  public int getItemPosition(Object object) {
    if (object instanceof FavoritesFragment) {
      ((FavoritesFragment) object).reloadFavorites();
    }
    if (object instanceof DownloadFragment) {
      ((DownloadFragment) object).refresh();
    }

    // The superclass answer keeps each page at its position, so the reload above runs without the
    // pager recreating the fragment.
    return super.getItemPosition(object);
  }

  @Override
  public Fragment getItem(int position) {
    return this.fragments.get(position);
  }

  @Override
  public int getCount() {
    return this.fragments.size();
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    // Updated on each change of primary page; the field stays null until the pager first picks a
    // page.
    if (getCurrentFragment() != object) {
      currentFragment = ((Fragment) object);
    }
    super.setPrimaryItem(container, position, object);
  }

  public void refresh() {
    notifyDataSetChanged();
  }

  public Fragment getCurrentFragment() {
    return currentFragment;
  }
}
