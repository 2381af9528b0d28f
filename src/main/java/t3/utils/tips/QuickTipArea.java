package t3.utils.tips;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only line below the results where the active panel tells what it shows.
 */
public class QuickTipArea extends StyledText {

    public QuickTipArea(Composite parent) {
        // SINGLE keeps the tip to one line, and READ_ONLY stops the user editing it.
        super(parent, SWT.SINGLE | SWT.READ_ONLY);
    }

    public void setTip(String tip) {
        // StyledText refuses null text, so a null tip clears the line.
        setText(tip == null ? "" : tip);
    }
}
