package com.dalnevio.chinatours.host;

import android.view.View;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app from SplashActivity against the tour server
 * stand-in, then prints the texts on the home screen and draws it to target/start-screen.png; the
 * first launch shows the ad over it, so the home screen is drawn again without it to
 * target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        MainUi main = AppDriver.launch();
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        for (String text : AppDriver.visibleTexts(main.getWindow().getDecorView())) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        File png = new File("target/start-screen.png");
        AppDriver.screenshot(main, png);
        System.out.println("== screen drawn to " + png.getAbsolutePath());
        View close = main.findViewById(R.id.iv_cancel);
        if (close != null) {
            close.performClick();
            File home = new File("target/start-home.png");
            AppDriver.screenshot(main, home);
            System.out.println("== without the ad, drawn to " + home.getAbsolutePath());
        }
    }
}
