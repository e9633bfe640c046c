/*
 * Prints the launched screen's toolbar title, every row's title and the now-playing line with both
 * times, then renders the window. To render, it measures and lays out the decor view at 480 × 800
 * and draws it into a bitmap saved as a PNG file.
 */
package com.dranelix.laguiwanfals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, under Robolectric as its host, prints what the screen
 * shows and saves a picture of it to target/screen.png. Run it with
 * mvn test -Dtest=StartScreen (surefire leaves it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

  @Test
  public void start() throws Exception {
    Host host = new Host();
    Audio501248 screen = host.launch();

    System.out.println("Title: " + screen.getSupportActionBar().getTitle());
    int rows = host.list().getAdapter().getItemCount();
    for (int row = 0; row < rows; row++) {
      // Rows are numbered from 1 in the printout.
      System.out.println("Track " + (row + 1) + ": " + host.rowTitle(row));
    }
    System.out.println("Now playing: " + host.text(R.id.track_title) + "  "
        + host.text(R.id.time_current) + " / " + host.text(R.id.time_total));

    View decor = screen.getWindow().getDecorView();
    // EXACTLY specs force the decor view to 480 × 800 whatever its content asks for; layout and
    // draw then use the same bounds.
    decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 480, 800);
    Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(picture));
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless, so the quality value 100 has no effect on the output.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: target/screen.png");
  }
}
