/*
 * Shows a list of file paths as thumbnail rows in a RecyclerView. A tap on a thumbnail goes from
 * the Holder back to this adapter through the clickListener interface, carrying the row's adapter
 * position. The adapter then opens whatsapp_player with that row's path. A tap on the row's save
 * view instead hands the path bound at that time to the supplied downloadListener. The list is
 * kept by reference, so the adapter reads whatever the owner's list holds when it binds or counts.
 */
package com.teltetix.teltetix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltetix.teltetix.R;
import com.teltetix.teltetix.interfaces.clickListener;
import com.teltetix.teltetix.interfaces.downloadListener;
import com.teltetix.teltetix.whats.whatsapp_player;

import java.util.List;

/**
 * One row per status path: a thumbnail that opens the viewer and a download button.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.Holder> implements clickListener {
    private Context context;
    private List<String> list;
    private downloadListener downloadListener;

    public RecyclerAdapter(Context context, List<String> list, downloadListener downloadListener) {
        this.context = context;
        this.list = list;
        this.downloadListener = downloadListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.whatsapp_row, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final String path = list.get(position);
        // The test is on the suffix alone. A path ending in mp4 gets a MINI_KIND frame from the
        // video, and any other path is decoded as an image file.
        if (path.endsWith("mp4"))
            holder.thumb.setImageBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
        else
            holder.thumb.setImageBitmap(BitmapFactory.decodeFile(path));
        // A new listener is set on every bind, so a recycled row's button reports the path of its
        // current item, captured in the final local.
        holder.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadListener.onDownloadBtnClicked(path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View view, int position, boolean isLongClick) {
        // The position is looked up in list when the tap happens, and the viewer receives the path
        // under the extra key path.
        context.startActivity(new Intent(context, whatsapp_player.class).putExtra("path", list.get(position)));
    }

    /**
     * Holds the row's two views. Only the thumbnail's listener is set here; the save view's
     * listener is replaced on each bind by the adapter.
     */
    static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        View save;
        private clickListener clickListener;

        Holder(View itemView, clickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            thumb = itemView.findViewById(R.id.thumb);
            save = itemView.findViewById(R.id.save);
            thumb.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the adapter position rather than an index stored at bind time, so the adapter
            // resolves the row's current item. isLongClick is false because only short clicks are
            // wired.
            clickListener.onClick(view, getAdapterPosition(), false);
        }
    }
}
