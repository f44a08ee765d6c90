/*
 * This class launches one screen under Robolectric with native drawing at a fixed 360x640dp xhdpi
 * size and waits until its list shows rows and AudioService plays. It then draws the window into a
 * bitmap and walks the view tree to print its texts. ScreenHarness supplies the launch, the
 * polling wait and the service lookup; close ends the run after the output is written.
 */
package com.mivorio.dev657132.app931897;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not one of the tests: mvn -B test -Dtest=StartScreen [-Dscreen=Audio496625]
 * launches the screen (Audio496624 by default) as its launcher activity, lets it load its list and
 * auto-play, saves its window to target/SCREEN.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // The property names a class in this package; Class.forName throws if there is none, and
        // asSubclass throws if it is not an Activity.
        String name = System.getProperty("screen", "Audio496624");
        ScreenHarness h = new ScreenHarness();
        Activity a = h.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class), new Bundle()).get();
        RecyclerView list = a.findViewById(R.id.recycler);
        // Both conditions are needed before the capture, so that the image shows the loaded list
        // while playback runs.
        h.until(() -> list.getChildCount() > 0 && h.service(AudioService.class).isPlaying());

        View window = a.getWindow().getDecorView();
        // At xhdpi, 2 px per dp, the 360x640dp qualifiers give a window of about 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + name + ": " + png.getAbsolutePath());
        printTexts(window);
        h.close();
    }

    private static void printTexts(View view)
    {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
