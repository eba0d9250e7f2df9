package com.ValteRix.opustomp3converter.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ValteRix.opustomp3converter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens Converting_Activity on the .opus file named by -Dopus, as Android would,
 * lets it play for two seconds and prints what the screen shows. Run by name (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void open() {
        Intent intent = new Intent().putExtra("path", System.getProperty("opus"));
        Converting_Activity activity = Robolectric.buildActivity(Converting_Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int id : new int[] {R.id.txt_path, R.id.start_duration, R.id.duration}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
