/*
 * Turns ItemTouchHelper gestures on FavoriteViewHolder rows into a swipe callback, and moves only
 * the row's foreground view. The selection, drawing and clearing methods each give foregroundView
 * to the default UI util. The rest of the row, including backgroundView, is not moved.
 * getMovementFlags and convertToAbsoluteDirection use the parent's behavior, so the allowed
 * directions are the ones given to the constructor. When a swipe ends, onSwiped passes the holder,
 * the direction and the holder's current adapter position to the SwipeListener.
 */
package com.dalretra.chhathpuja.favorites;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeListener listener;

    /**
     * Called once per finished swipe. The position may be NO_POSITION if the holder was already
     * detached from the adapter.
     */
    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    /**
     * dragDirs and swipeDirs go straight to SimpleCallback, which returns them from
     * getMovementFlags.
     */
    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // This runs only during a drag. With the fragment's drag directions set to 0, no drag ever
        // starts.
        return true;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The helper passes null when nothing is selected any more, so only a real
        // FavoriteViewHolder has its foreground marked as selected.
        if (viewHolder != null) {
            if (viewHolder instanceof FavoritesAdapter.FavoriteViewHolder) {
                FavoritesAdapter.FavoriteViewHolder viewHolder2 = (FavoritesAdapter.FavoriteViewHolder) viewHolder;

                final View foreground = viewHolder2.foregroundView;
                getDefaultUIUtil().onSelected(foreground);
            }
        }

    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FavoritesAdapter.FavoriteViewHolder) {
        FavoritesAdapter.FavoriteViewHolder viewHolder2 = (FavoritesAdapter.FavoriteViewHolder) viewHolder;
        final View foreground = viewHolder2.foregroundView;
        // This puts the foreground view back after the swipe or the release animation, so a
        // recycled row does not keep the swipe offset.
        getDefaultUIUtil().clearView(foreground);}
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FavoritesAdapter.FavoriteViewHolder) {
            FavoritesAdapter.FavoriteViewHolder viewHolder1 = (FavoritesAdapter.FavoriteViewHolder) viewHolder;

            final View foreground = viewHolder1.foregroundView;
            // The over-draw pass is also applied only to the foreground, matching onChildDraw.
            getDefaultUIUtil().onDrawOver(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof FavoritesAdapter.FavoriteViewHolder) {
            FavoritesAdapter.FavoriteViewHolder viewHolder1 = (FavoritesAdapter.FavoriteViewHolder) viewHolder;
            final View foreground = viewHolder1.foregroundView;
            // Only foregroundView is moved by dX, so the background part of the row stays where it
            // is while the row slides.
            getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is taken when the swipe ends. The listener reads the adapter position again
        // before it removes anything.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

}
