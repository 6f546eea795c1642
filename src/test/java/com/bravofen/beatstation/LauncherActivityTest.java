package com.bravofen.beatstation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LauncherActivityTest extends AppTestBase {

    @Test
    public void startOpensMainScreenWithCurrentSong() throws Exception {
        MainActivity main = Start.launch();
        assertEquals("My Song", main.titleView.getText().toString());
    }
}
