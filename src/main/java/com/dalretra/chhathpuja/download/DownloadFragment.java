/*
 * Lists the stored downloads, lets the user swipe a row left to delete it with a five-second undo,
 * and shows a banner ad. onCreateView builds the view, points a DownloadAdapter at the downloads
 * list and starts LoadDownloadsTask. That task reads the Paper "downList" entry off the main
 * thread and refills the same list. Swipes reach onSwiped through SwipeCallback, and both removal
 * and undo go through the adapter, which writes the list back to Paper each time. Paper.init runs
 * in onCreateView before the first read, and refresh() is the only place the banner is asked to
 * load.
 */
package com.dalretra.chhathpuja.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import io.paperdb.Paper;

import java.util.ArrayList;

public class DownloadFragment extends Fragment implements SwipeCallback.SwipeListener, AdListener {

    private CoordinatorLayout coordinatorLayout;

    /**
     * Set only when the attaching context implements DownloadHost and cleared in onDetach;
     * otherwise it stays null.
     */
    private DownloadHost host;

    private DownloadAdapter adapter;
    /**
     * This list is handed to the adapter as its backing list, so it must be changed in place,
     * never reassigned, or the adapter would keep showing the old list.
     */
    public ArrayList<Track> downloads;
    private RecyclerView recyclerView;
    LinearLayout noRecordView;
    TextView noRecordText;

    RelativeLayout downLayout;
    ProgressBar progressBar;




    // Banner Ad
    private LinearLayout bannerContainer;
    private AdView adView;
    private int counter=1;

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Creates a fresh AdView in the banner container but does not request an ad; that request
     * happens in refresh().
     */
    private void loadBannerAd() {
        // Any earlier banner is destroyed first, so rebuilding the view does not leave the
        // previous AdView alive.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.density;
        boolean adaptiveBanner = false;

        // density is the display scale factor: a density of 3.5 picks the 90-height banner, while
        // exactly 3.0 or below keeps the 50-height one.
        if (dpWidth > 3.0) {
            adaptiveBanner = true;
        }
        adView = new AdView(getActivity(), getString(R.string.banneradidbottom),
                adaptiveBanner ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);

        bannerContainer.addView(adView);
        adView.setAdListener(this);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_main_list, container, false);
        // This must run before LoadDownloadsTask or any swipe touches Paper.book().
        Paper.init(getActivity());
        downLayout=view.findViewById(R.id.downLayout);
        progressBar=view.findViewById(R.id.downProgress);
        bannerContainer = view.findViewById(R.id.banner_containerdown);

        loadBannerAd();

        noRecordView = view.findViewById(R.id.norecordview);
        noRecordText = view.findViewById(R.id.norecordtextView);
        recyclerView =  view.findViewById(R.id.recycler_view);
        coordinatorLayout = view.findViewById(R.id.coordinator_layout);



        downloads = new ArrayList<>();
        // The adapter starts on an empty list; the task below fills it and calls
        // notifyDataSetChanged.
        adapter = new DownloadAdapter(getActivity(), downloads);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        new LoadDownloadsTask().execute();

        // No drag directions and left swipe only; the callback hands each finished swipe to this
        // fragment's onSwiped.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);


        ItemTouchHelper.SimpleCallback itemTouchHelper = new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT){
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }


            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            }
        };

        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadHost) {
            host = (DownloadHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {

        if (viewHolder instanceof DownloadAdapter.DownloadViewHolder) {
            try {

                // get the removed item name to display it in snack bar
                String name = downloads.get(viewHolder.getAdapterPosition()).getTitle();
                final Track deletedItem = downloads.get(viewHolder.getAdapterPosition());
                final int deletedIndex = viewHolder.getAdapterPosition();

                // remove the item from recycler view
                adapter.removeItem(viewHolder.getAdapterPosition());

                // Reads back the list that removeItem just wrote, so an empty result means the
                // last row was deleted and the empty message replaces the list.
                if(Paper.book().read("downList",new ArrayList<Track>()).size()==0){
                    recyclerView.setVisibility(View.GONE);
                    noRecordView.setVisibility(View.VISIBLE);
                    noRecordText.setText("No downloads found.");

                }

                // showing snack bar with Undo option
                Snackbar snackbar = Snackbar.make(coordinatorLayout,name + " removed!", 5000);

                View sbView = snackbar.getView();
                CoordinatorLayout.LayoutParams params=(CoordinatorLayout.LayoutParams)sbView.getLayoutParams();
                params.gravity=Gravity.TOP;
                sbView.setLayoutParams(params);
                snackbar.show();
                // Undo puts the same Track back at its old index, which also writes it to Paper
                // again, and shows the list again in case it had become empty.
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // undo is selected, restore the deleted item
                        adapter.insertItem(deletedItem, deletedIndex);
                        recyclerView.setVisibility(View.VISIBLE);
                        noRecordView.setVisibility(View.GONE);

                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

          }
    }

    // Refresh Fragment
    public void refresh(){
        try {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_1");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_2");
            // Requests an ad for the banner that loadBannerAd created; if this throws, the list
            // reload below still runs.
            adView.loadAd();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reads the stored list again, so changes made elsewhere to "downList" appear.
        new LoadDownloadsTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
    @Override
    public void onDestroyView() {
        // This only detaches the banner from its container; onDestroy() destroys it.
        bannerContainer.removeView(adView);
        super.onDestroyView();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (adView == ad) {
            // Ad error callback
        }

    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (adView == ad) {
            // Ad loaded callback
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    public interface DownloadHost {

    }

    /**
     * Loads the stored list off the main thread; onPreExecute and onPostExecute run on the main
     * thread, so all view changes happen there.
     */
    class LoadDownloadsTask extends AsyncTask<String, Integer, ArrayList<Track>> {



        /**
         * Hides the list area and shows the spinner until the load finishes.
         */
        protected void onPreExecute(){
            downLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected ArrayList<Track> doInBackground(String... values) {
            ArrayList<Track> lstDemo=new ArrayList<Track>();
            // When nothing is stored, Paper returns the empty default, and that leads to the
            // no-downloads message.
            ArrayList<Track> dataList = Paper.book().read("downList",lstDemo);
            return dataList;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(ArrayList<Track> dataList) {
            // The list is cleared and refilled in place, on the main thread the adapter reads it
            // on, so the adapter's reference stays the same list.
            downloads.clear();
            downloads.addAll(dataList);


            if(downloads.size()== 0){
                recyclerView.setVisibility(View.GONE);
                noRecordView.setVisibility(View.VISIBLE);
                noRecordText.setText("No downloads found.");
            }else{
                recyclerView.setVisibility(View.VISIBLE);
                noRecordView.setVisibility(View.GONE);
            }

            // The spinner is swapped back for the list area in both cases, and then the adapter
            // redraws from the refilled list.
            downLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        }
    }



}
