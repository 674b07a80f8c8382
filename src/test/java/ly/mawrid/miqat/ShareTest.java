/*
 * Covers the app-sharing section: a local HTTP server on port 8790 serves a download page and the
 * app's own package file, and a send action offers the file through ApkProvider. It also checks
 * that ApkProvider reports name and size and refuses write modes. The update test downloads from
 * another phone's link into Updater's file and offers the install; ApkServer is stopped after
 * every test.
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Reads the whole body. A refused connection throws an IOException, which the tests use to
     * detect a stopped server.
     */
    static byte[] get(String url) throws Exception { try(InputStream in = new URL(url).openStream()){ return in.readAllBytes(); } }
    /**
     * Bytes of the installed app's own package file, which the server and provider must return
     * unchanged.
     */
    byte[] apk() throws Exception { return Files.readAllBytes(Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir)); }

    /**
     * Stopping the server after each test frees port 8790 for the next one.
     */
    @After public void stop(){ ApkServer.stop(); }

    @Test public void shareLinkServesThePageAndTheApkAndSendOffersTheFile() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.click(a, "مشاركة التطبيق");
        // The displayed link uses the device's address, while the test fetches through loopback on
        // the same port.
        assertTrue(Ui.texts(a), Ui.texts(a).contains("http://" + ScreenServer.ip() + ":8790"));
        // Exceptions count as "not yet" while the server is still starting.
        Ui.until(() -> { try{ return new String(get("http://127.0.0.1:8790/"), "UTF-8").contains("تنزيل التطبيق"); }catch(Exception e){ return false; } });
        assertArrayEquals(apk(), get("http://127.0.0.1:8790/miqat.apk"));
        Ui.click(a, "إرسال الملف");
        // The started activity is a chooser that carries the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ApkProvider.URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Ui.click(a, "إيقاف المشاركة");
        // A short pause lets the server close its socket before refusal is expected.
        Thread.sleep(200);
        try{ get("http://127.0.0.1:8790/"); fail("still serving"); }catch(java.io.IOException expected){}
    }

    @Test public void providerGivesNameAndSizeAndIsReadOnly() throws Exception {
        ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTH);
        // A 3-byte update file makes the expected size of the UPD row 3.
        Files.write(Updater.file(RuntimeEnvironment.getApplication()).toPath(), new byte[]{1, 2, 3});
        // Each row holds the URI, the expected display name and the expected size.
        Object[][] want = {{ApkProvider.URI, "Miqat.apk", (long) apk().length}, {ApkProvider.UPD, "update.apk", 3L}};
        for(Object[] w : want){
            Cursor c = p.query((Uri) w[0], null, null, null, null);
            assertTrue(c.moveToFirst());
            // Column 0 holds the display name and column 1 the size.
            assertEquals(w[1], c.getString(0)); assertEquals(w[2], c.getLong(1));
            assertEquals(w[2], p.openFile((Uri) w[0], "r").getStatSize());
            for(String mode : new String[]{"w", "rw"}){
                try{ p.openFile((Uri) w[0], mode); fail(mode); }catch(FileNotFoundException expected){}
            }
        }
    }

    @Test public void updateFromAnotherPhonesLinkOffersTheInstallAndAFailingLinkDoesNot() throws Exception {
        ApkServer.start(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.show("share");
        // Drains the activity start made when the share section opens, so the null check below
        // concerns only the failed download.
        shadowOf(a).getNextStartedActivity();
        // Nothing listens on port 1, so the download fails and no install activity may start.
        Ui.type(a, "رابط المشاركة من هاتف آخر", "http://127.0.0.1:1");
        Ui.click(a, "تحديث من الرابط");
        Ui.until(() -> Ui.texts(a).contains("تعذّر التنزيل"));
        assertNull(shadowOf(a).getNextStartedActivity());
        Ui.type(a, "رابط المشاركة من هاتف آخر", "http://127.0.0.1:8790/");
        Ui.click(a, "تحديث من الرابط");
        Ui.until(() -> Ui.texts(a).contains("نُزّل التحديث"));
        assertArrayEquals(apk(), Files.readAllBytes(Updater.file(a).toPath()));
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals(ApkProvider.UPD, in.getData());
        assertEquals("application/vnd.android.package-archive", in.getType());
        assertTrue((in.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
