/*
 * Supplies list rows for a list of song maps read by the keys "title", "artist" and "path". Each
 * row uses one of two layouts chosen by showTitleOnly, and each layout has its own holder subclass
 * so a recycled view is reused only when its holder matches the current mode. Full rows show the
 * artist and a cover taken from the file's embedded picture, cached by path, or else a random
 * bundled cover. Row clicks and favourite-button clicks are forwarded with the position and song
 * map to listeners set by the owner.
 */
package com.yl.musica;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class SongListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference: updateData empties and refills this same list object, so a caller that
     * passed it in sees the change, while setSongs swaps in a different list instead.
     */
    private List<Map<String, String>> songs;
    private LayoutInflater inflater;
    private OnFavoriteClickListener favoriteClickListener;
    private OnSongClickListener songClickListener;
    private boolean showTitleOnly = false;
    // 添加缓存避免重复加载
    private WeakHashMap<String, Bitmap> albumArtCache = new WeakHashMap<>();

    /**
     * Both callbacks receive the adapter position and the song map itself, not a copy made here.
     */
    public interface OnFavoriteClickListener {
        void onFavoriteClick(int position, Map<String, String> song);
    }

    public interface OnSongClickListener {
        void onSongClick(int position, Map<String, String> song);
    }

    public SongListAdapter(Context context, List<Map<String, String>> songs) {
        this.context = context;
        this.songs = songs;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSongs(List<Map<String, String>> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
        this.favoriteClickListener = listener;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        this.songClickListener = listener;
    }

    /**
     * Does not refresh by itself; rows switch layout only as they are next bound, for example
     * after notifyDataSetChanged.
     */
    public void setShowTitleOnly(boolean showTitleOnly) {
        this.showTitleOnly = showTitleOnly;
    }

    /**
     * Mutates the current list in place rather than replacing it, then redraws.
     */
    public void updateData(List<Map<String, String>> newData) {
        songs.clear();
        songs.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        int layoutResId = showTitleOnly ? R.layout.music_item_song_title_only : R.layout.music_item_song_with_cover_and_favorite;
        
        // A new row is inflated when there is nothing to recycle or the recycled tag belongs to
        // the other layout; otherwise the casts below would hit the wrong holder type after
        // showTitleOnly changes.
        if (convertView == null || convertView.getTag() == null ||
            (showTitleOnly && !(convertView.getTag() instanceof TitleOnlyViewHolder)) ||
            (!showTitleOnly && !(convertView.getTag() instanceof FullInfoViewHolder))) {
            convertView = inflater.inflate(layoutResId, parent, false);
            if (showTitleOnly) {
                viewHolder = new TitleOnlyViewHolder();
                TitleOnlyViewHolder titleHolder = (TitleOnlyViewHolder) viewHolder;
                titleHolder.textViewSongTitle = convertView.findViewById(R.id.textViewSongTitle);
            } else {
                viewHolder = new FullInfoViewHolder();
                FullInfoViewHolder fullHolder = (FullInfoViewHolder) viewHolder;
                fullHolder.imageViewAlbumCover = convertView.findViewById(R.id.imageViewAlbumCover);
                fullHolder.textViewSongTitle = convertView.findViewById(R.id.textViewSongTitle);
                fullHolder.textViewSongArtist = convertView.findViewById(R.id.textViewSongArtist);
                fullHolder.buttonFavorite = convertView.findViewById(R.id.buttonFavorite);
                // Clips the cover to its view outline, such as a rounded background shape; guarded
                // because findViewById can return null.
                if(fullHolder.imageViewAlbumCover!=null)
                    fullHolder.imageViewAlbumCover.setClipToOutline(true);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        final Map<String, String> song = songs.get(position);
        
        if (showTitleOnly) {
            TitleOnlyViewHolder titleHolder = (TitleOnlyViewHolder) viewHolder;
            titleHolder.textViewSongTitle.setText(song.get("title"));
        } else {
            FullInfoViewHolder fullHolder = (FullInfoViewHolder) viewHolder;
            fullHolder.textViewSongTitle.setText(song.get("title"));
            fullHolder.textViewSongArtist.setText(song.get("artist"));

            // 设置专辑封面
            String path = song.get("path");
            // Lookup order is cache then file; only successful decodes are cached, so songs
            // without embedded art are read again on every bind.
            if (path != null && !path.isEmpty()) {
                Bitmap albumArt = albumArtCache.get(path);
                if (albumArt == null) {
                    albumArt = getEmbeddedAlbumArt(path);
                    if (albumArt != null) {
                        albumArtCache.put(path, albumArt);
                    }
                }
                if (albumArt != null) {
                    fullHolder.imageViewAlbumCover.setImageBitmap(albumArt);
                } else {
                    // 设置随机默认专辑封面
                    fullHolder.imageViewAlbumCover.setImageResource(getRandomDefaultCover());
                }
            } else {
                // 设置随机默认专辑封面
                fullHolder.imageViewAlbumCover.setImageResource(getRandomDefaultCover());
            }

            // 设置收藏按钮点击事件
            fullHolder.buttonFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favoriteClickListener != null) {
                        favoriteClickListener.onFavoriteClick(position, song);
                    }
                }
            });
        }

        // 设置歌曲点击事件
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songClickListener != null) {
                    songClickListener.onSongClick(position, song);
                }
            }
        });

        return convertView;
    }

    /**
     * Empty base type lets the tag be read once before branching on the layout mode.
     */
    static class ViewHolder {
    }

    static class TitleOnlyViewHolder extends ViewHolder {
        TextView textViewSongTitle;
    }

    static class FullInfoViewHolder extends ViewHolder {
        ImageView imageViewAlbumCover;
        TextView textViewSongTitle;
        TextView textViewSongArtist;
        ImageButton buttonFavorite;
    }

    /**
     * Returns the embedded picture decoded at half width and height (600×600 becomes 300×300) in
     * RGB_565, or null when there is no picture or any step throws, such as a path that cannot be
     * opened.
     */
    private Bitmap getEmbeddedAlbumArt(String songPath) {
        try {
            // 检查缓存
            if (albumArtCache.containsKey(songPath)) {
                return albumArtCache.get(songPath);
            }

            // 直接从音频文件提取专辑封面
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte[] art;
            try {
                retriever.setDataSource(songPath);
                art = retriever.getEmbeddedPicture();
            } finally {
                // Released before decoding, and also when reading fails, because only the byte
                // array is needed from here on.
                retriever.release();
            }
            if (art != null) {
                // 优化Bitmap加载
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2; // 缩小一半
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更省内存的格式
                return BitmapFactory.decodeByteArray(art, 0, art.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    // 清除缓存方法
    public void clearCache() {
        // 清除所有缓存的Bitmap
        for (Bitmap bitmap : albumArtCache.values()) {
            // A recycled bitmap can no longer be drawn; emptying the map afterwards makes later
            // binds decode fresh copies.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        albumArtCache.clear();
    }

    /**
     * Chooses uniformly among the seven bundled covers, using a new Random on each call.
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
