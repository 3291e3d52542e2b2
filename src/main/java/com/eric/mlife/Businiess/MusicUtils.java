/*
 * Formats millisecond times as minutes and seconds. It also reads the title, artist and file path
 * of each external audio item from the media store into Music objects, giving an empty list when
 * the query returns no cursor.
 */
package com.eric.mlife.Businiess;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.eric.mlife.model.Music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 音乐工具类
 */

public class MusicUtils {

    /**
     * 毫秒转为 分:秒
     * @param ms
     * @return
     */
    public static String timeParse(int ms) {
        // Integer division drops leftover milliseconds, so 65999 gives 01:05. Minutes are never
        // carried into hours, so an hour gives 60:00.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 从媒体库查询设备上的音乐
     * @param context
     * @return
     */
    public static List<Music> findMusicFromDB(Context context) {
        List<Music> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new Music(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return list;
    }
}
