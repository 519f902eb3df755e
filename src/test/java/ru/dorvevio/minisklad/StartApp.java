/*
 * Launches SBMiniSklad under Robolectric with native graphics and walks its window's view tree
 * depth-first. It prints the selected item of each visible Spinner and the text of each visible
 * non-empty TextView, marking disabled ones. It then draws the same tree into a bitmap and saves
 * it as a PNG.
 */
package ru.dorvevio.minisklad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the launcher screen SBMiniSklad in Robolectric, prints each
 * visible control's label and whether it is enabled, and writes target/main-screen.png.
 * Not part of the test run (excluded in pom.xml); run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through to visible, so the decor view is laid out with a real
        // size; createBitmap below rejects a zero width or height.
        SBMiniSklad activity = Robolectric.buildActivity(SBMiniSklad.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/main-screen.png");
    }

    private static void print(View view) {
        // Returning here skips a hidden or gone view's whole subtree, because the recursion below
        // is never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            // With an empty adapter there is no selection, so this prints "null".
            Object item = ((Spinner) view).getSelectedItem();
            System.out.println("[spinner] " + item + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        // Children are visited in index order, so the lines follow the layout's nesting.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
