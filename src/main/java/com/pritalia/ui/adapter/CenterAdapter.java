/*
 * RecyclerView adapter that binds a list of centre configurations to cells showing each name. The
 * list is kept as given, not copied, so the caller must notify the adapter after changing it.
 */
package com.pritalia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pritalia.R;
import com.prinedor.proxyclient.model.remote.CenterConfiguration;

import java.util.List;

/**
 * One cell per shopping centre, showing its name; a tap is handed to the listener.
 */
public class CenterAdapter extends RecyclerView.Adapter<CenterAdapter.CenterViewHolder> {

    public interface OnCenterClickListener {
        void onCenterClick(CenterConfiguration center);
    }

    private final LayoutInflater inflater;

    private final List<CenterConfiguration> centers;

    private final OnCenterClickListener listener;

    public CenterAdapter(Context context, Activity activity, List<CenterConfiguration> centers, OnCenterClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.centers = centers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CenterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but with attachToRoot false gives the cell the parent's layout
        // params and leaves attaching it to RecyclerView.
        return new CenterViewHolder(inflater.inflate(R.layout.cell_center, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CenterViewHolder holder, int position) {
        CenterConfiguration center = centers.get(position);
        holder.name.setText(center.getName());
        // The listener is set again on every bind, because a recycled holder would otherwise still
        // report its previous centre.
        holder.itemView.setOnClickListener(v -> listener.onCenterClick(center));
    }

    @Override
    public int getItemCount() {
        return centers.size();
    }

    static class CenterViewHolder extends RecyclerView.ViewHolder {

        final TextView name;

        CenterViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding doesn't search the view tree
            // again.
            name = itemView.findViewById(R.id.center_name);
        }
    }
}
