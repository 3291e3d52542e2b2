/*
 * Answers audio queries from the WAV files of one folder in file-name order. While a query runs,
 * it also registers each file's duration with Robolectric's MediaPlayer.
 */
package com.eric.mlife.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for Android's media store, which Robolectric does not have: a provider under
 * MediaStore's authority that answers an audio query with a row for each WAV file of one folder
 * ("Artist - Title.wav": title, artist, absolute path), and tells Robolectric's MediaPlayer each
 * file's duration, read from the file.
 */
public class MediaStoreStub extends ContentProvider {

    private static File folder;

    /** Registers the provider for the folder whose WAV files are the device's music. */
    public static void install(File musicFolder) {
        folder = musicFolder;
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - 4);
            int dash = name.indexOf(" - ");
            String artist = dash < 0 ? "<unknown>" : name.substring(0, dash);
            String title = dash < 0 ? name : name.substring(dash + 3);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.Audio.Media.TITLE.equals(projection[i])) row[i] = title;
                if (MediaStore.Audio.Media.ARTIST.equals(projection[i])) row[i] = artist;
                if (MediaStore.Audio.Media.DATA.equals(projection[i])) row[i] = file.getAbsolutePath();
            }
            cursor.addRow(row);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(durationMs(file), 0));
        }
        return cursor;
    }

    private static int durationMs(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new IllegalStateException("not a readable WAV file: " + file, e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
