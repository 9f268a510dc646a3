/*
 * Waits on the list with TestStore.idleUntil, as the category list tests do, but asserts nothing,
 * so a slow or silent server still gives output. Native graphics mode makes draw() paint real
 * pixels into the bitmap that is saved.
 */
package com.rallerel.apktime;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start, not a test (surefire's default names leave it out): opens the phone list,
 * or the TV list with -Dlist=tv, lets it load from the base URL (-Dapktime.base_url), prints
 * what the screen shows and saves it as target/&lt;list&gt;-list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        boolean tv = "tv".equals(System.getProperty("list"));
        Class<? extends Activity> list = tv ? com.rallerel.apktime.tv.CategoryListActivity.class : CategoryListActivity.class;
        Activity activity = Robolectric.buildActivity(list).setup().get();
        View progress = activity.findViewById(R.id.progress_bar);
        // Both waits ignore their result and give up after ten seconds, so a run that shows no
        // update dialog ends after that wait.
        TestStore.idleUntil(() -> progress.getVisibility() == View.GONE);
        TestStore.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // 200 ms more of looper time lets posted layout and toast work run before anything is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        System.out.println((tv ? "TV" : "Phone") + " category list from " + System.getProperty("apktime.base_url"));
        ListView rows = activity.findViewById(R.id.lv_category_list);
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // The footer row comes through the list's adapter with a null item, so it is printed
            // as the ad footer.
            System.out.println("  row: " + (row != null ? row : "[ad footer]"));
        }
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText()
                    + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog has its own window outside the decor view, so it is painted separately
            // over a translucent black scrim. It is centred by shifting half the size difference:
            // a 1080-wide screen and an 880-wide dialog shift it by 100.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        String png = "target/" + (tv ? "tv" : "phone") + "-list.png";
        // FileOutputStream creates no folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen saved as " + png);
    }
}
