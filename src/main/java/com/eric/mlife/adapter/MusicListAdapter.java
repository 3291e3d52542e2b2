/*
 * Shows each song of a shared list as one row holding its name. The adapter keeps the list it is
 * given, not a copy. Its owner therefore updates the rows by changing that same list and notifying
 * the adapter, and the item count and each bound row read the list at call time.
 */
package com.eric.mlife.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eric.mlife.R;
import com.eric.mlife.component.BaseRecyclerAdapter;
import com.eric.mlife.component.BaseViewHolder;
import com.eric.mlife.model.Music;

import java.util.List;

/**
 *
 * 音乐文件列表适配器
 */

public class MusicListAdapter extends BaseRecyclerAdapter{

    List<Music> musicList;

    public MusicListAdapter(List<Music> musicList) {
        this.musicList = musicList;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the row root's layout parameters are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_music,null);
        return new MusicViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    class MusicViewHolder extends BaseViewHolder{

        private TextView tvMusicName;

        MusicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findViewById(View itemView) {
            tvMusicName = itemView.findViewById(R.id.tv_music_name);
        }

        @Override
        protected void onBind(int position) {
            tvMusicName.setText(musicList.get(position).getName());
        }
    }
}
