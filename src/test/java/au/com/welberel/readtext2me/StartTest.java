/*
 * Launches MainActivity and clicks its settings button, then checks that the started intent
 * targets SettingsActivity. It builds SettingsActivity from that intent and checks that its two
 * preference headers name the general and SMS fragments. Each screen, plus each fragment opened
 * directly, is drawn with native graphics at the fixed w360dp-h640dp-xhdpi configuration and saved
 * as a PNG under target/screens.
 */
package au.com.welberel.readtext2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;

import au.com.welberel.readtext2me.ui.GeneralSettingsFragment;
import au.com.welberel.readtext2me.ui.SmsSettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, opens the settings from it, and writes a picture of each
 * screen to target/screens (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Before
    public void grantInstallTimePermissions() {
        // BLUETOOTH is a normal permission, granted on install; Robolectric grants none by itself.
        AppDriver.grant(android.Manifest.permission.BLUETOOTH);
    }

    @Test
    public void mainActivityOpensTheSettingsWithBothHeaders() throws IOException {
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // has a laid-out size before writeScreen draws it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        writeScreen(main, "main.png");

        main.findViewById(R.id.open_settings).performClick();
        // The click only records the intent under Robolectric. The test reads that recorded intent
        // and builds SettingsActivity from the same intent, so any extras the click put on it are
        // used.
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        assertNotNull(settings.getSupportActionBar());
        ListAdapter headers = settings.getListView().getAdapter();
        // Exactly two headers are expected, in order: general settings at index 0 and SMS settings
        // at index 1.
        assertEquals(2, headers.getCount());
        assertEquals(GeneralSettingsFragment.class.getName(), ((PreferenceActivity.Header) headers.getItem(0)).fragment);
        assertEquals(SmsSettingsFragment.class.getName(), ((PreferenceActivity.Header) headers.getItem(1)).fragment);
        writeScreen(settings, "settings.png");

        for (Class<?> fragment : new Class<?>[] { GeneralSettingsFragment.class, SmsSettingsFragment.class }) {
            // EXTRA_SHOW_FRAGMENT makes PreferenceActivity open straight on that fragment instead
            // of the header list. The picture is named after the class's simple name, for example
            // GeneralSettingsFragment.png.
            Intent screenIntent = new Intent(main, SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
            writeScreen(Robolectric.buildActivity(SettingsActivity.class, screenIntent).setup().get(),
                    fragment.getSimpleName() + ".png");
        }
    }

    private static void writeScreen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size. Bitmap.createBitmap rejects a zero
        // width or height, so the activity must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists; its result is ignored, so
        // repeated runs overwrite the same files.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
