// Stands in for the phone's media store: content://media/external/images/media/N answers the DATA column of the Nth file given to uri().
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStand extends ContentProvider {
    private static final List<String> FILES = Collections.synchronizedList(new ArrayList<String>());

    /** Registers the store for the "media" authority and returns the media Uri a gallery would give for file. */
    public static synchronized Uri uri(File file) {
        Robolectric.setupContentProvider(MediaStand.class, "media");
        FILES.add(file.getAbsolutePath());
        return Uri.parse("content://media/external/images/media/" + (FILES.size() - 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        c.addRow(new Object[]{FILES.get(Integer.parseInt(uri.getLastPathSegment()))});
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
