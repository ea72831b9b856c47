package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ImageView;

import com.valtaren.jpsangoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsSplashLogo() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mainActivity activity = Robolectric.buildActivity(mainActivity.class, launcher).setup().get();
        ImageView logo = activity.findViewById(R.id.splash_screen_logo);
        assertNotNull(logo.getDrawable());
        assertEquals(android.view.View.VISIBLE, logo.getVisibility());
    }
}
