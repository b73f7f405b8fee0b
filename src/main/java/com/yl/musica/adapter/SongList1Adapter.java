/*
 * Binds a list of song maps (read by the keys "title", "artist" and "path") to a RecyclerView in
 * one of two row styles chosen by the showTitleOnly flag: a title-only row, or a row with cover
 * art, artist and a favorite button. For full rows the cover is the file's embedded picture, read
 * with MediaMetadataRetriever, downsampled, and kept in a weak cache keyed by path. When there is
 * no path or no picture, a random bundled cover is used. Row clicks and favorite clicks go to the
 * registered listeners with the holder's current adapter position and the bound song map.
 */
package com.yl.musica.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.yl.musica.R;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class SongList1Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference; updateData clears and refills this same list, so the list given to the
     * constructor or setSongs must be mutable and is changed under the caller.
     */
    private List<Map<String, String>> songs;
    private LayoutInflater inflater;

    private OnFavoriteClickListener favoriteClickListener;
    private OnSongClickListener songClickListener;

    /**
     * False by default, so full rows with covers are used until setShowTitleOnly(true) is called.
     */
    private boolean showTitleOnly = false;

    /**
     * Keys are path strings held weakly, so an entry can vanish once nothing else references that
     * key string; a miss only costs re-reading the file.
     */
    private WeakHashMap<String, Bitmap> albumArtCache = new WeakHashMap<>();

    public interface OnFavoriteClickListener {
        void onFavoriteClick(int position, Map<String, String> song);
    }

    public interface OnSongClickListener {
        void onSongClick(int position, Map<String, String> song);
    }

    public SongList1Adapter(Context context, List<Map<String, String>> songs) {
        this.context = context;
        this.songs = songs;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSongs(List<Map<String, String>> songs) {
        // Stores the caller's list itself, not a copy, so a later updateData empties and refills
        // that list.
        this.songs = songs;
        notifyDataSetChanged();
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
        this.favoriteClickListener = listener;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        this.songClickListener = listener;
    }

    public void setShowTitleOnly(boolean titleOnly) {
        // Only sets the flag without notifying, so rows already on screen keep their old layout
        // until they are rebound or the data is refreshed.
        this.showTitleOnly = titleOnly;
    }

    public void updateData(List<Map<String, String>> newSongs) {
        songs.clear();
        songs.addAll(newSongs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so the flag switches the whole list at once: 0
        // selects the title-only layout, 1 the full layout.
        return showTitleOnly ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = (viewType == 0) ?
                R.layout.music_item_song_title_only :
                R.layout.music_item_song_with_cover_and_favorite;

        View view = inflater.inflate(layout, parent, false);

        if (viewType == 0) {
            return new TitleOnlyViewHolder(view);
        } else {
            return new FullInfoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The lambdas below capture this map at bind time, while the position they report is read
        // from the holder when the click happens.
        Map<String, String> song = songs.get(position);

        if (holder instanceof TitleOnlyViewHolder) {
            TitleOnlyViewHolder titleHolder = (TitleOnlyViewHolder) holder;
            titleHolder.textViewSongTitle.setText(song.get("title"));
        } else if (holder instanceof FullInfoViewHolder) {
            FullInfoViewHolder fullHolder = (FullInfoViewHolder) holder;

            fullHolder.textViewSongTitle.setText(song.get("title"));
            fullHolder.textViewSongArtist.setText(song.get("artist"));

            String path = song.get("path");
            // A null or empty path skips the cache and the file read entirely and shows a default
            // cover.
            if (path != null && !path.isEmpty()) {
                Bitmap art = albumArtCache.get(path);
                // Only non-null bitmaps are cached, so a file with no embedded picture is opened
                // again on every bind.
                if (art == null) {
                    art = getEmbeddedAlbumArt(path);
                    if (art != null) {
                        albumArtCache.put(path, art);
                    }
                }
                if (art != null) {
                    fullHolder.imageViewAlbumCover.setImageBitmap(art);
                } else {
                    // The default is picked anew on each bind, so a song without art can show a
                    // different cover after its row is recycled.
                    fullHolder.imageViewAlbumCover.setImageResource(getRandomDefaultCover());
                }
            } else {
                fullHolder.imageViewAlbumCover.setImageResource(getRandomDefaultCover());
            }

            fullHolder.buttonFavorite.setOnClickListener(v -> {
                if (favoriteClickListener != null) {
                    favoriteClickListener.onFavoriteClick(holder.getAdapterPosition(), song);
                }
            });
        }

        // Set for both holder types on every bind, replacing the previous listener, so a recycled
        // row never reports the song it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (songClickListener != null) {
                songClickListener.onSongClick(holder.getAdapterPosition(), song);
            }
        });
    }

    /**
     * Reads the file's embedded picture and decodes it with inSampleSize 2 and RGB_565. A
     * 1000×1000 picture decodes to 500×500 at 2 bytes per pixel, about 500 KB instead of about 4
     * MB at full ARGB_8888 size. Any exception, such as an unreadable path, is printed and yields
     * null.
     */
    private Bitmap getEmbeddedAlbumArt(String filePath) {
        try {
            if (albumArtCache.containsKey(filePath)) {
                return albumArtCache.get(filePath);
            }

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            byte[] art;
            try {
                mmr.setDataSource(filePath);
                art = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }

            if (art != null) {
                // 添加缩放减少以减少内存消耗
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2; // 缩小为原来的一半
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更节省内存的格式
                return BitmapFactory.decodeByteArray(art, 0, art.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recycles every cached bitmap before dropping the entries, so any ImageView still showing one
     * would draw a recycled bitmap; call it only when these rows are no longer displayed.
     */
    public void clearCache() {
        for (Bitmap bitmap : albumArtCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        albumArtCache.clear();
    }

    /**
     * Holds the views of the full layout; clipping to the outline makes the cover follow the shape
     * of the view's outline.
     */
    static class FullInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewAlbumCover;
        TextView textViewSongTitle;
        TextView textViewSongArtist;
        ImageButton buttonFavorite;

        public FullInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewAlbumCover = itemView.findViewById(R.id.imageViewAlbumCover);
            textViewSongTitle = itemView.findViewById(R.id.textViewSongTitle);
            textViewSongArtist = itemView.findViewById(R.id.textViewSongArtist);
            buttonFavorite = itemView.findViewById(R.id.buttonFavorite);

            if (imageViewAlbumCover != null) {
                imageViewAlbumCover.setClipToOutline(true);
            }
        }
    }

    static class TitleOnlyViewHolder extends RecyclerView.ViewHolder {
        TextView textViewSongTitle;

        public TitleOnlyViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewSongTitle = itemView.findViewById(R.id.textViewSongTitle);
        }
    }

    /**
     * Returns one of seven bundled drawables uniformly at random, building the array and a new
     * Random on every call.
     */
    private int getRandomDefaultCover() {
        int[] defaultCovers = {
                R.drawable.music_yinyue1,
                R.drawable.music_yinyue2,
                R.drawable.music_yinyue3,
                R.drawable.music_yinyue4,
                R.drawable.music_yinyue5,
                R.drawable.music_yinyue6,
                R.drawable.music_yinyue7
        };
        Random random = new Random();
        return defaultCovers[random.nextInt(defaultCovers.length)];
    }
}
