/*
 * Native graphics mode makes the decor view draw real pixels; the landscape hdpi qualifiers fix
 * the screen size. The activity is opened with no service, and the image is written relative to
 * the working directory, so a missing target folder makes FileOutputStream throw
 * FileNotFoundException.
 */
package online.lorvoza.roadrecord;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start example, run with `mvn test -Dtest=Start`: opens MainActivity as the launcher
 * does (the host's part is MainActivityTest.open), prints the texts on the screen and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class Start {
    @Test public void start() throws Exception {
        View screen = Fixtures.open().getWindow().getDecorView();
        for (String text : Fixtures.texts(screen)) System.out.println(text);
        // The decor view must already be laid out; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
