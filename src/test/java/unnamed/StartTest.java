package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The start: logos, the music question and the main menu, driven by the keys a user presses. */
public class StartTest {
    private MIDlet midlet;

    @After
    public void tearDown() throws Exception {
        Harness.stop(midlet);
    }

    @Test
    public void logosThenMusicQuestionThenMainMenuAnswersArrowsAndOk() throws Exception {
        midlet = Harness.start(Main.class);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.state == 1; }
        });
        Harness.press(midlet, Harness.OK);
        assertTrue(GameConfig.useMusic);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.state == 3 && GameView.instance.optionsScreen.state == 3; }
        });
        // Down moves from "new game" to "continue"; OK opens the save-slot picker.
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.OK);
        assertEquals(10, GameView.instance.optionsScreen.state);
    }
}
