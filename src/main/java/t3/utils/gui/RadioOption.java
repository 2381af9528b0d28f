/*
 * Holds one radio choice's label, description and value, builds its SWT radio button on demand,
 * and keeps that button so callers can later read its selection through getButton.
 */
package t3.utils.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * One choice of a radio group: its label, the description shown beside it and the value it
 * stands for.
 */
public class RadioOption {
    private final String buttonText;
    private final String description;
    private final Object value;
    /**
     * Null until createButton runs; a second call replaces it with the newer button.
     */
    private Button button;

    public RadioOption(String buttonText, String description, Object value) {
        this.buttonText = buttonText;
        this.description = description;
        this.value = value;
    }

    public Button createButton(Composite parent, Consumer<SelectionEvent> onSelection) {
        this.button = new Button(parent, SWT.RADIO);
        this.button.setText(this.buttonText);
        // Only widgetSelected events reach the handler; default-selection events are ignored.
        this.button.addSelectionListener(SelectionListener.widgetSelectedAdapter(onSelection));
        return this.button;
    }

    public Button getButton() {
        return this.button;
    }

    public Object getValue() {
        return this.value;
    }

    public String getButtonText() {
        return this.buttonText;
    }

    public String getDescription() {
        return this.description;
    }
}
