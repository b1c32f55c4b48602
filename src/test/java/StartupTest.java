import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void midletCreatesCanvasAndRunsFirstState() throws Exception {
        assertNotNull(GameDriver.start());
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.get("Midlet", "canvas") != null;
            }
        }, 10000));
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.state() != 1 || GameDriver.getInt("SmsPayCanvas", "frameCount") > 3;
            }
        }, 10000));
    }
}
