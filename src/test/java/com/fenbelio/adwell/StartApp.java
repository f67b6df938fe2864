package com.fenbelio.adwell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Progress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the server stand-in, then the app's launcher screen as its host would, waits for
 * the destination list, prints the texts on the screen and writes target/home.png. Not a test; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.start();
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size before it is drawn.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Any state but IN_PROGRESS ends the wait, failure included; the last printed line tells
        // which state was reached.
        StandIn.waitFor(() -> AreaList.getInstance().getState() != Progress.State.IN_PROGRESS);
        View decor = home.getWindow().getDecorView();
        print(decor);
        // A zero decor width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Destinations: " + AreaList.getInstance().getState() + "; screenshot: target/home.png");
    }

    /**
     * Depth-first walk that drops any view that is not VISIBLE together with its subtree. An empty
     * TextView prints its hint in brackets, such as "[Where to?]", or "[null]" if it has none.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
