package com.dalretra.chhathpuja;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;

import com.dalretra.chhathpuja.download.DownloadFragment;
import com.dalretra.chhathpuja.favorites.FavoritesFragment;
import com.dalretra.chhathpuja.music.MusicListFragment;
import com.dalretra.chhathpuja.video.VideoListFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends n {

  private Fragment currentFragment;

  /**
   * Fragments are built once in the constructor, so a(int) always returns the same instances.
   */
  private ArrayList<Fragment> fragments = new ArrayList<>();
  SparseArray<View> views = new SparseArray<>();

  public MainPagerAdapter(i fm) {
    super(fm);
    // List order must match the tab order set in MainActivity.
    fragments.clear();
    fragments.add(MusicListFragment.newInstance());
    fragments.add(VideoListFragment.newInstance());
    fragments.add(FavoritesFragment.newInstance());
    fragments.add(DownloadFragment.newInstance());
  }

  @Override
  public int a(Object object) {
    if (object instanceof FavoritesFragment) {
      ((FavoritesFragment) object).refresh();
    }
    if (object instanceof DownloadFragment) {
      ((DownloadFragment) object).refresh();
    }

    return super.a(object);
  }

  @Override
  public Fragment a(int position) {
    // Positions outside 0 to 3 throw IndexOutOfBoundsException.
    return this.fragments.get(position);
  }

  @Override
  public int b() {
    return this.fragments.size();
  }

  @Override
  public void b(ViewGroup container, int position, Object object) {
    // Remembers the last fragment passed here before the superclass handles it.
    if (getCurrentFragment() != object) {
      currentFragment = ((Fragment) object);
    }
    super.b(container, position, object);
  }

  public void refresh() {
    c();
  }

  public Fragment getCurrentFragment() {
    return currentFragment;
  }
}
