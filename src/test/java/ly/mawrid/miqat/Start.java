package ly.mawrid.miqat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test suite): opens MainActivity under Robolectric on the section named
 * by -Dgo, with the settings of -Dcfg if given, prints the texts on screen and writes
 * target/start-SECTION.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class Start {
    @Test public void start() throws Exception {
        String go = System.getProperty("go", ""), cfg = System.getProperty("cfg");
        if(cfg != null) Sched.prefs(RuntimeEnvironment.getApplication()).edit().putString("cfg", cfg).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("go", go)).setup().get();
        Thread.sleep(Long.getLong("wait", 0)); Ui.idle();
        View v = a.getWindow().getDecorView();
        System.out.println("── MainActivity, section \"" + a.go + "\":\n" + Ui.texts(v));
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        String png = "target/start-" + (go.isEmpty() ? "home" : go) + ".png";
        try(FileOutputStream out = new FileOutputStream(png)){ b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("── screenshot: " + png);
    }
}
