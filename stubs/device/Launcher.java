/*
 * Stand-in for the device's launcher: starts ClassicTank under Robolectric (the host) as a launcher
 * does, presses Play, lets the game run in real time for -Dseconds (5 unless given) and leaves the
 * last frame of the game's surface in target/frame.png. Run it with: mvn -q test -Dtest=Launcher
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import ru.welrirex.classictank.ClassicTank;
import ru.welrirex.classictank.R;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void play() throws Exception {
        ActivityController<ClassicTank> controller = Robolectric.buildActivity(ClassicTank.class).setup();
        ClassicTank activity = controller.get();
        activity.findViewById(R.id.play).performClick();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowSurfaceView surface = Shadow.extract(activity.findViewById(R.id.tank));
        Bitmap frame = surface.getFrame();
        try (OutputStream out = new FileOutputStream("target/frame.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last frame: target/frame.png");
        controller.pause().stop().destroy();
    }
}
