package harness;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunAsksForSound() {
        Phone.start();
        Phone.waitUntil("the sound question", 5000, () -> Phone.canvasState() == 70);
        assertEquals(Boolean.TRUE, Phone.stat("common.UiCore", "storeError"));
    }
}
