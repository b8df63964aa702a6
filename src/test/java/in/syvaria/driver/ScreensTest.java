/*
 * Covers the login form's checks and its success path, and the About screen reached from the
 * drawer, both under Robolectric.
 */
package in.syvaria.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.syvaria.driver.activity.Login;
import in.syvaria.driver.fragment.About;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log in, and the About screen. */
public class ScreensTest extends AppTest {

    /**
     * Each tap is refused until both fields are filled, the email first and then the password; a
     * wrong password brings a failure dialog and stores no token, and the right one stores a
     * token, finishes Login and opens MainActivity.
     */
    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenOpensMain() throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText email = login.findViewById(R.id.et_email);
        EditText password = login.findViewById(R.id.et_password);
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(email.getError());

        email.setText("ravi@syvaria.in");
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(password.getError());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "Login failed: wrong email or password".equals(dialogMessage()));
        assertNull(token());

        password.setText("ravi1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        assertNotNull(token());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsWhatTheAppIs() throws Exception {
        MainActivity main = loggedIn();
        select(main, R.id.nav_about);
        About about = (About) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The About text is the layout root's second child, checked against the about_text string
        // and for being visible.
        View text = ((ViewGroup) about.getView()).getChildAt(1);
        assertEquals(app.getString(R.string.about_text), ((TextView) text).getText().toString());
        assertTrue(text.isShown());
    }
}
