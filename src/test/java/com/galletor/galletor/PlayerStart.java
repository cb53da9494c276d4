package com.galletor.galletor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server over -Dcontent, MainActivity launched with
 * -Dsignageparams, the looper run for -Dseconds; then the request log, the screen as text and
 * target/screen.png. Not a test: surefire runs it only when asked with -Dtest=PlayerStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.serve(new File(System.getProperty("content", "stubs/content")));
        MainActivity activity = Host.launch(System.getProperty("signageparams", Host.PARAMS)).get();
        Host.run(Long.parseLong(System.getProperty("seconds", "30")) * 1000);
        ShadowLog.stream = null;
        System.out.println("==== requests");
        Host.server.requests().forEach(System.out::println);
        View root = activity.getWindow().getDecorView();
        System.out.println("==== screen");
        System.out.print(Host.dump(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.server.stop();
    }
}
