/*
 * Binds SurahItem rows to the item_surah layout and marks the current surah and each favorite. The
 * screen that owns the adapter pushes state in through filterList, onItemSelected and
 * setPlayWhenReady. Each of these redraws every row, and binding then reads the favorite flag from
 * DatabaseHelper and compares the row with selectedItem. Taps and long presses go back through
 * CallbackSurah with the row's item.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks.CallbackSurah;
import com.rentezo.faresabbad.quranmp3offlinecomplete.database.DatabaseHelper;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.util.ArrayList;

/**
 * Surah rows: the current surah is highlighted with its play state, and a heart shows each
 * favorite. A tap selects a surah, a long press opens its menu.
 */
public class SurahAdapter extends RecyclerView.Adapter<SurahAdapter.ViewHolder> {
    private final Context context;
    private final CallbackSurah callback;
    /**
     * Favorites are read from here on every bind, so a change in the database shows after the next
     * redraw.
     */
    private final DatabaseHelper databaseHelper;
    private ArrayList<SurahItem> items;
    /**
     * May be null or missing from the current list. Then no row is highlighted.
     */
    private SurahItem selectedItem;
    private boolean playWhenReady;

    public SurahAdapter(Context context, ArrayList<SurahItem> items, CallbackSurah callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
        this.databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Keeps the given list itself rather than a copy and rebinds every row against it. The
     * selection is kept, so a selected surah that survives the filter stays highlighted.
     */
    public void filterList(ArrayList<SurahItem> filteredList) {
        items = filteredList;
        notifyDataSetChanged();
    }

    /**
     * Changes only the icon of the selected row, but rebinding all rows is how that row gets
     * redrawn.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        notifyDataSetChanged();
    }

    public void onItemSelected(SurahItem item) {
        selectedItem = item;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_surah, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SurahItem item = items.get(position);
        holder.tvTitle.setText(item.title);
        holder.tvDescription.setText(item.description);
        // This is a database query on every bind, keyed by the item's file.
        holder.ivFavorite.setImageResource(databaseHelper.isFavorite(item.file) ? R.drawable.ic_like : R.drawable.ic_unlike);
        // Relies on SurahItem.equals, so which row counts as the current surah follows that
        // method.
        boolean selected = item.equals(selectedItem);
        // Both branches set the colour because holders are recycled. Without the transparent
        // reset, a reused holder would keep an old highlight.
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#C8E6C9") : Color.TRANSPARENT);
        if (selected) {
            holder.ivState.setImageResource(playWhenReady ? R.drawable.ic_state_playing : R.drawable.ic_state_paused);
        } else {
            // Clears the state icon on rows that are not selected, for the same recycling reason.
            holder.ivState.setImageDrawable(null);
        }
        // Captures the item bound here, so the callback gets the surah that was on screen at bind
        // time.
        holder.itemView.setOnClickListener(v -> callback.onSurahSelected(item));
        holder.itemView.setOnLongClickListener(v -> {
            callback.onSurahLongClicked(v, item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivState;
        final ImageView ivFavorite;
        final TextView tvTitle;
        final TextView tvDescription;

        ViewHolder(View itemView) {
            super(itemView);
            ivState = itemView.findViewById(R.id.iv_row_state);
            ivFavorite = itemView.findViewById(R.id.iv_row_favorite);
            tvTitle = itemView.findViewById(R.id.tv_row_title);
            tvDescription = itemView.findViewById(R.id.tv_row_description);
        }
    }
}
