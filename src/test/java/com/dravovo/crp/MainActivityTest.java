package com.dravovo.crp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void lifecycleReachesNativeSide() {
        controller.pause().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(asList("setAppState(1)", "setAppState(0)", "backPressed()", "setAppState(1)",
                "setAppState(2)", "setAppState(3)"), calls("setAppState", "backPressed"));
    }
}
