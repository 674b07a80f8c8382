/*
 * Read-only content provider that exposes either the installed package file or the update file
 * from Updater.file(). pick() maps the path /update.apk to the update and every other path to the
 * installed package. openFile and query both go through pick(), and insert, delete and update
 * change nothing.
 */
package ly.mawrid.miqat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * يُتيح قراءة ملف الـ APK الحالي أو ملف التحديث عبر uri للقراءة فقط.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTH = "ly.mawrid.miqat.apk";
    static final Uri URI = Uri.parse("content://" + AUTH + "/Miqat.apk");
    static final Uri UPD = Uri.parse("content://" + AUTH + "/update.apk");

    File apk(){
        return new File(getContext().getApplicationInfo().sourceDir);
    }

    File pick(Uri uri){
        return "/update.apk".equals(uri.getPath()) ? Updater.file(getContext()) : apk();
    }

    @Override public boolean onCreate(){ return true; }

    @Override public String getType(Uri uri){ return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw".
        if(!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(pick(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o){
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File f = pick(uri);
        // Returns one row: the display name matching the chosen file and its length in bytes,
        // which File.length() gives as 0 when the file is absent.
        c.addRow(new Object[]{ "/update.apk".equals(uri.getPath()) ? "update.apk" : "Miqat.apk", f.length() });
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v){ return null; }
    @Override public int delete(Uri u, String s, String[] a){ return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a){ return 0; }
}
