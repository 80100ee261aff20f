/*
 * Stand-in for AndroidX core's FileProvider (not served on Maven Central). getPathStrategy() reads the roots of
 * the provider declared under an authority from its android.support.FILE_PROVIDER_PATHS
 * meta-data (files-path and cache-path); as a provider it opens content://authority/root/path
 * files that lie inside those roots.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    /** The provider's path strategy: its authority and named roots. */
    public static class SimplePathStrategy {
        public final String mAuthority;
        public final HashMap<String, File> mRoots = new HashMap<>();

        public SimplePathStrategy(String authority) {
            this.mAuthority = authority;
        }

        /** Whether path lies inside root (or is root). */
        public static boolean belongsToRoot(String path, String root) {
            final String base = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
            return path.equals(base) || path.startsWith(base + "/");
        }
    }

    /**
     * Only files-path and cache-path entries become roots here, and the meta-data is parsed anew
     * on each call, whereas AndroidX FileProvider also reads root-path and the external-path
     * kinds.
     */
    public static SimplePathStrategy getPathStrategy(Context context, String authority) {
        final PackageManager pm = context.getPackageManager();
        final ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        final SimplePathStrategy strategy = new SimplePathStrategy(authority);
        try (XmlResourceParser in = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            if (in == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                final File base = "files-path".equals(in.getName()) ? context.getFilesDir()
                        : "cache-path".equals(in.getName()) ? context.getCacheDir() : null;
                if (base != null) {
                    final String path = in.getAttributeValue(null, "path");
                    strategy.mRoots.put(
                            in.getAttributeValue(null, "name"),
                            new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return strategy;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        final SimplePathStrategy strategy = getPathStrategy(getContext(), uri.getAuthority());
        final String path = uri.getEncodedPath().substring(1);
        final int slash = path.indexOf('/');
        final File root = strategy.mRoots.get(Uri.decode(path.substring(0, slash)));
        try {
            final File file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
            if (root == null || !SimplePathStrategy.belongsToRoot(file.getPath(), root.getPath())) {
                throw new SecurityException("Failed to find configured root that contains " + file);
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The mode argument is ignored and every file opens read-only, whereas AndroidX FileProvider
     * opens it in the mode that was asked for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            final File file = fileFor(uri);
            final MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"}, 1);
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Every uri answers text/plain here, whereas AndroidX FileProvider takes the type from the
     * file's extension.
     */
    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    /**
     * AndroidX FileProvider deletes the file and answers 1 or 0, but this stub throws instead.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
