/*
 * Hosts the main screen: a toolbar with an options menu, and a four-tab bottom navigation that
 * drives a view pager backed by MainPagerAdapter. onCreate stores the screen width in Paper
 * storage, builds the tabs in the same order as the adapter's pages, and turns each tab selection
 * into a page change. The menu shares the app, opens an email chooser, goes to the store listing,
 * or opens upload pages in a Custom Tab. The activity is registered on the default EventBus
 * between onStart and onStop.
 */
package com.dalretra.chhathpuja;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

  private AHBottomNavigationViewPager viewPager;
  /**
   * Static, so it can be read without an instance. It is set true in onStart and false only in
   * onDestroy, so it stays true while the activity is stopped but not yet destroyed.
   */
  public static boolean isActive;
  MainPagerAdapter pagerAdapter;

  int screenWidth;

/**
 * Empty event type; its only subscriber here is onMessageEvent, which does nothing with it.
 */
public static class MessageEvent { }

  /**
   * Tries the store app's market URI first, and falls back to the web listing for the same package
   * name if no app handles it. Any other exception, including one from the fallback, is printed
   * and swallowed, so callers never see a failure.
   */
  public static void openPlayStore(Context context) {
    try {
      final Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
      Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
      marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
              | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      try {
        context.startActivity(marketIntent);
      } catch (ActivityNotFoundException e) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
      }
    } catch (Exception ev) {
      ev.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    // Must run before Paper.book() is used below.
    Paper.init(this);

    DisplayMetrics displaymetrics = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int height = displaymetrics.heightPixels;
    screenWidth = displaymetrics.widthPixels;

    // Writes the width in pixels under the key "screenwidth" on every onCreate, so a recreation
    // such as a rotation overwrites it with the current orientation's width.
    Paper.book().write("screenwidth", screenWidth);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    AHBottomNavigation bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

    viewPager = (AHBottomNavigationViewPager) findViewById(R.id.view_pager);

    // Items are added in this order so that tab positions 0 to 3 match the adapter's pages: music,
    // video, favorites and downloads.
    AHBottomNavigationItem music = new AHBottomNavigationItem(R.string.music, R.drawable.music, R.color.colorAccent);
    AHBottomNavigationItem videos = new AHBottomNavigationItem(R.string.video, R.drawable.videos, R.color.colorAccent);
    AHBottomNavigationItem favorites = new AHBottomNavigationItem(R.string.favriote, R.drawable.favorites, R.color.colorAccent);
    AHBottomNavigationItem downloads = new AHBottomNavigationItem(R.string.download, R.drawable.downloads, R.color.colorAccent);

    bottomNavigation.addItem(music);
    bottomNavigation.addItem(videos);
    bottomNavigation.addItem(favorites);
    bottomNavigation.addItem(downloads);

    bottomNavigation.setAccentColor(Color.parseColor("#d32f2f"));
    bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

    bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
      @Override
      public boolean onTabSelected(int position, boolean wasSelected) {
        viewPager.setCurrentItem(position, true);
        // Positions 2 and 3 are the favorites and downloads pages. refresh makes the adapter
        // reload them each time their tab is tapped, even if it was already selected.
        if (position == 2) {
          pagerAdapter.refresh();
        }

        if (position == 3) {
          pagerAdapter.refresh();
        }

        // Returning true accepts the selection.
        return true;
        }
      });
    // With four pages, a limit of 4 keeps every page alive, so switching tabs never destroys a
    // fragment.
    viewPager.setOffscreenPageLimit(4);
    viewPager.setAdapter(pagerAdapter);
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    isActive = false;
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      // Each handled item returns true; any other id goes to the superclass.
      switch (item.getItemId()) {
        case R.id.shareapp:
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
          intent.putExtra(Intent.EXTRA_SUBJECT, "Download " + getString(R.string.app_name) + " Music App");
          String shareMessage = "- All type of audio and video songs\n" +
                  "- Make your own favorite list \n" +
                  "- Download any song to listen offline\n\n" +
                  "Only for Android users\n" +
                  "Have a look @\n" + "https://play.google.com/store/apps/details?id=" + this.getApplicationContext()
                  .getPackageName() + "\n";
          intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
          startActivity(Intent.createChooser(intent, "Share app link!"));
          return true;

        case R.id.contacktus:
          // A mailto SENDTO intent limits the chooser to email apps. If none is installed, the
          // ActivityNotFoundException is ignored and the tap does nothing.
          intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                  "mailto","contact@app.example", null));
          intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) +
                  " Music Application");
          try {
            intent.putExtra(Intent.EXTRA_TEXT, "Query : ");
          }
          catch (Exception e) {
            e.printStackTrace();
            intent.putExtra(Intent.EXTRA_TEXT, "");
          }
          try {
            startActivity(Intent.createChooser(intent, "Send email..."));
          } catch (ActivityNotFoundException ex) {
            // no e-mail app available; ignore
          }
          return true;

        case R.id.rateus:
          openPlayStore(this);
          return true;

        case R.id.uploadAudio:
          // Opens the upload page in a Custom Tab instead of an external browser task.
          new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(
                  "https://portal.example/admin/bhaktisongs/audiouploadportal.php"));
          return true;

        case R.id.uploadVideo:
          new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(
                  "https://portal.example/admin/bhaktisongs/videouploadportal.php"));
          return true;

      }
      return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
      super.onStart();
      isActive = true;
      // Paired with unregister in onStop, so events arrive only while the activity is started.
      org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      // Unregisters on every stop to match the register in onStart, so the next start does not
      // register the same subscriber twice.
      org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
