package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * <p>
 * A {@link UriContentManager} created with the MediaStore song URI, so that a {@link WordList} created from it will yield the
 * titles of the songs on the device.
 * </p>
 */
public class SongManager extends UriContentManager {

    private static final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String[] projection = new String[] { MediaStore.Audio.Media.TITLE };

    /**
     * Create a SongManager.
     * 
     * @param fileName The name of the file to store the songs
     * @param fileManager The FileManager for reading/writing to the fileName
     * @param context The Context that the ContentManager is associated with
     */
    public SongManager(final String fileName, final FileManager fileManager, final Context context) {
        // Defaults: not normal form, and the cache is reused.
        this(fileName, fileManager, false, false, context);
    }

    /**
     * Create a SongManager.
     * 
     * @param fileName The name of the file to store the songs
     * @param fileManager The FileManager for reading/writing to the fileName
     * @param forceBuild <code>true</code> if the ContentManager is not to reuse previously stored data
     * @param context The Context that the ContentManager is associated with
     */
    public SongManager(final String fileName, final FileManager fileManager, final boolean forceBuild, final Context context) {
        this(fileName, fileManager, false, forceBuild, context);
    }

    /**
     * Create a SongManager.
     * 
     * @param fileName The name of the file to store the songs
     * @param fileManager The FileManager for reading/writing to the fileName
     * @param normalForm whether the WordList created with this ContentManager is in normal form (see
     *            {@link WordList#isNormalForm()})
     * @param forceBuild <code>true</code> if the ContentManager is not to reuse previously stored data
     * @param context The Context that the ContentManager is associated with
     */
    public SongManager(final String fileName, final FileManager fileManager, final boolean normalForm,
            final boolean forceBuild, final Context context) {
        // Passes the external MediaStore audio URI, so the words are the song titles from shared
        // storage.
        super(fileName, fileManager, SongManager.contentUri, normalForm, forceBuild, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new UriContentManager.UriPlatformFullIterator(this._context, this._uri, SongManager.projection) {
            private int columnIndex;

            @Override
            protected WordAction getNext(final Cursor iterator) {
                String title = null;
                WordAction o = null;
                while (iterator.moveToNext()) {
                    title = iterator.getString(this.columnIndex);
                    if (title != null && title.length() == 0) {
                        title = null;
                    }
                    if (title != null) {
                        o = new WordAction(new Word(title, null), true);
                        break;
                    }
                }
                return o;
            }

            @Override
            protected void init(final Cursor iterator) {
                // Looks up the title column once per cursor. The lookup gives -1 if the column is
                // missing from the cursor.
                this.columnIndex = iterator.getColumnIndex(SongManager.projection[0]);
            }
        };
    }
}
