package in.syvaria.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import in.syvaria.driver.activity.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithoutSessionOpensLogin() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithSessionShowsDriverAndActiveTrip() throws Exception {
        final MainActivity main = loggedIn();
        waitFor(() -> main.findViewById(R.id.ll_trip).getVisibility() == View.VISIBLE);
        assertEquals("Ravi Kumar", ((TextView) main.findViewById(R.id.tv_driver_name)).getText().toString());
    }
}
