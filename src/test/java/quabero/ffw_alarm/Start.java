/*
 * Opens Main under Robolectric through the launcher intent, with native graphics, as a runner
 * rather than a check. It prints each visible text, or the hint in brackets for an empty field,
 * and renders the whole window to target/main.png.
 */
package quabero.ffw_alarm;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Startet die App unter Robolectric (mvn -B -q test -Dtest=Start): Main über den Launcher-Intent,
 * gibt die angezeigten Texte aus und schreibt den Bildschirm nach target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // visible attaches and lays out the window, so the decor view has a width and height
        // before the bitmap is created.
        Main main = Robolectric.buildActivity(Main.class, launch).setup().visible().get();

        View screen = main.getWindow().getDecorView();
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bildschirm: target/main.png");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children, such as the alarm panel when no
        // alarm is pending.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
