/*
 * Routes row swipes on the downloads list to a SwipeListener and, while a row is being swiped,
 * moves only its foreground layout instead of the whole item view. The direction flags come from
 * the constructor, with two overrides that return 0 for one specific value. Rows that are not
 * DownloadViewHolder get no drawing from this class.
 */
package com.dalretra.chhathpuja.download;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives every completed swipe; it must not be null, because onSwiped calls it without a
     * check.
     */
    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Returning true reports a move as done, but no drag happens when the constructor gets
        // drag directions 0, as it does in the fragment.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position passed on is the adapter position at the moment the swipe ends.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        // The row at adapter position 3 gets flags 0, so it can be neither swiped nor dragged;
        // every other row uses the directions given to the constructor.
        if (viewHolder.getAdapterPosition() == 3) {
            dragFlags = 0;
        } else {
            dragFlags = super.getMovementFlags(recyclerView, viewHolder);
        }
        return dragFlags;
    }

    @Override
    public int convertToAbsoluteDirection(int actionState, int isCurrentlyActive) {
        int movementFlags = 0;
        // When the first argument is 3 the result is 0; otherwise the superclass conversion
        // applies.
        if (actionState == 3) {
            movementFlags = 0;
        } else {
            movementFlags = super.convertToAbsoluteDirection(actionState, isCurrentlyActive);
        }
        return movementFlags;
    }


    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof DownloadAdapter.DownloadViewHolder) {
            // Get RecyclerView item from the ViewHolder
            RelativeLayout foregroundView = ((DownloadAdapter.DownloadViewHolder) viewHolder).foregroundLayout;

            // Drawing, drawing over, clearing and selecting are all applied to foregroundLayout
            // through the default UI util, so only that layer follows the finger and is reset
            // afterwards.
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof DownloadAdapter.DownloadViewHolder) {
            // Get RecyclerView item from the ViewHolder
            RelativeLayout foregroundView = ((DownloadAdapter.DownloadViewHolder) viewHolder).foregroundLayout;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);

        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof DownloadAdapter.DownloadViewHolder) {
            // Get RecyclerView item from the ViewHolder
            RelativeLayout foregroundView = ((DownloadAdapter.DownloadViewHolder) viewHolder).foregroundLayout;
            // Resets the foreground's translation after the swipe ends or is cancelled, so a
            // reused holder does not keep an offset.
            getDefaultUIUtil().clearView(foregroundView);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when the selection ends, which is why the
        // check is needed.
        if (viewHolder != null) {
            if (viewHolder instanceof DownloadAdapter.DownloadViewHolder) {
                // Get RecyclerView item from the ViewHolder
                RelativeLayout foregroundView = ((DownloadAdapter.DownloadViewHolder) viewHolder).foregroundLayout;
                getDefaultUIUtil().onSelected(foregroundView);

            }
        }

    }

    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
