package com.pelvatix.bhr4.common;

import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * This class encapsulates a group of <code>CompoundButton</code>s.
 */
public class CompoundButtonGroup {
    /**
     * The checked change listener.
     */
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * The OnChecked change listener.
     */
    private CompoundButton.OnCheckedChangeListener checkedChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Keeps at most one button checked. Unchecking another button re-enters this listener
            // with isChecked false, and that change is forwarded to listener too.
            if (isChecked) {
                for (CompoundButton button : buttons) {
                    if (button != buttonView && button.isChecked()) {
                        // Uncheck all other buttons
                        button.setChecked(false);
                    }
                }
            }
            // Call the listener, if any.
            if (listener != null) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        }
    };

    /**
     * The buttons.
     */
    private ArrayList<CompoundButton> buttons = new ArrayList<CompoundButton>();

    /**
     * Set the listener.
     *
     * @param listener The listener.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clear the buttons.
     */
    public void clear() {
        buttons.clear();
    }

    /**
     * Add a button.
     *
     * @param button The button.
     * @return The CompoundButtonGroup
     */
    public CompoundButtonGroup add(CompoundButton button) {
        // Only the first button added is checked automatically; any later buttons keep their
        // state.
        if (buttons.size() == 0) {
            button.setChecked(true);
        }
        // Replaces any listener already set on the button.
        button.setOnCheckedChangeListener(checkedChange);
        buttons.add(button);
        return this;
    }

    /**
     * Get the checked button.
     *
     * @return The checked button.
     */
    public CompoundButton getCheckedButton() {
        for (CompoundButton button : buttons) {
            if (button.isChecked()) {
                return button;
            }
        }
        // Returns null when the group is empty or no button is checked.
        return null;
    }
}
