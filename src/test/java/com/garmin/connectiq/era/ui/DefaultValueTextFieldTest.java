/*
 * Checks that the placeholder text, here "App id", reads back as empty while typed text reads back
 * unchanged.
 */
package com.garmin.connectiq.era.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultValueTextFieldTest {
    @Test
    void placeholderReadsAsEmpty() {
        DefaultValueTextField field = new DefaultValueTextField("App id");
        assertEquals("", field.getText());
        field.setText("typed");
        assertEquals("typed", field.getText());
    }
}
