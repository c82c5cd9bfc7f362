package app.highlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dralara.instastorysave.ig.MainActivity;
import dralara.instastorysave.ig.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Site.reset();
    }

    @Test
    public void closingTheBrowserKeepsTheSessionAndFetchesTheOwners() {
        MainActivity activity = Site.signedIn();
        assertEquals("sessionid=alice", SessionData.cookies);
        assertTrue(SessionData.userAgent.length() > 0);
        assertEquals(2, activity.results.size());
        assertEquals("alice", activity.results.get(0).get("username").getAsString());
        assertEquals(View.GONE, activity.findViewById(R.id.llHowToUse).getVisibility());
    }
}
