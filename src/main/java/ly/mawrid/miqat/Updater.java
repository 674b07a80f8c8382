package ly.mawrid.miqat;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * يُنزّل التطبيق من رابط مشاركة هاتف آخر إلى update.apk ثم يعرض تثبيته عبر ApkProvider.UPD.
 */
public class Updater {
    static File file(Context c){ return new File(c.getFilesDir(), "update.apk"); }

    /** Downloads link + "/miqat.apk" into file(c); any answer but 200 throws. */
    static void fetch(Context c, String link) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(link.trim().replaceAll("/+$", "") + "/miqat.apk").openConnection();
        h.setConnectTimeout(8000); h.setReadTimeout(30000);
        if(h.getResponseCode() != 200) throw new Exception("HTTP " + h.getResponseCode());
        try(InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(file(c))){
            byte[] buf = new byte[65536]; int n;
            while((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }finally{ h.disconnect(); }
    }

    static Intent install(){
        return new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.UPD, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
