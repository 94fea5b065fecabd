/*
 * Text field that shows a light gray placeholder while empty and unfocused, and reports that state
 * as empty text. Gaining focus clears the placeholder and losing focus with no text restores it.
 * The overridden setText and getText share the mHasDefaultValue flag with those focus handlers.
 */
package com.garmin.connectiq.era.ui;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

public class DefaultValueTextField extends JTextField {
    private boolean mHasDefaultValue;
    private String mDefaultValue;
    
    /**
     * With no default value, no focus listener is added, so no placeholder is ever shown.
     */
    public DefaultValueTextField() {
        mHasDefaultValue = false;       
    }

    public DefaultValueTextField(String defaultValue) {
        setDefaultValue(defaultValue);
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
        valueNotSet();
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (mHasDefaultValue) {
                    setText("");
                    valueSet();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                String text = getText();
                if (text.equals("")) {
                    valueNotSet();
                }
            }
        });        
    }

    private void valueSet() {
        setForeground(Color.BLACK);
        mHasDefaultValue = false;
    }

    private void valueNotSet() {
        // Order matters here: setText clears the flag through valueSet, so the flag must be raised
        // after it or the placeholder would read back as real text.
        setText(mDefaultValue);
        mHasDefaultValue = true;
        setForeground(Color.LIGHT_GRAY);
    }

    public void setText(String text) {
        super.setText(text);
        valueSet();
    }

    public String getText() {
        // While the placeholder shows, callers and focusLost get "" instead of the placeholder, so
        // an untouched field reads as empty.
        if (mHasDefaultValue) {
            return "";
        }
        return super.getText();
    }
}
