package com.callanix;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BootTest {
    @Test
    void serverStartsWithTheModAndAnswersCommands() {
        assertTrue(TestServer.console("bw game status").contains("No match running."));
    }
}
