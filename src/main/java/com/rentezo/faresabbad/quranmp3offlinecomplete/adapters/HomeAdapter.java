/*
 * Binds a list of HomeItem rows to the item_home layout, filling each row's title, subtitle and
 * icon. Taps are passed on as row positions to a CallbackHome, which decides what each row opens.
 * The adapter keeps the caller's list by reference, so the caller must notify the adapter after
 * changing that list.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rentezo.faresabbad.quranmp3offlinecomplete.R;
import com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks.CallbackHome;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.HomeItem;

import java.util.ArrayList;

/**
 * The home rows; a tap hands the row's position to the callback.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    private final Context context;
    private final CallbackHome callback;
    /**
     * Not copied, so the adapter sees any change the caller makes to this list.
     */
    private final ArrayList<HomeItem> items;

    public HomeAdapter(Context context, CallbackHome callback, ArrayList<HomeItem> items) {
        this.context = context;
        this.callback = callback;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView, as it
        // requires.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HomeItem item = items.get(position);
        holder.tvTitle.setText(item.title);
        holder.tvSubtitle.setText(item.subtitle);
        holder.ivIcon.setImageResource(item.drawableRes);
        // The position is read when the tap happens, not when the row is bound. A recycled or
        // shifted holder therefore reports the row it shows at that moment.
        holder.itemView.setOnClickListener(v -> callback.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvTitle;
        final TextView tvSubtitle;

        /**
         * The lookups run once per holder, so binding only sets values on views that were already
         * found.
         */
        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_row_icon);
            tvTitle = itemView.findViewById(R.id.tv_row_title);
            tvSubtitle = itemView.findViewById(R.id.tv_row_subtitle);
        }
    }
}
