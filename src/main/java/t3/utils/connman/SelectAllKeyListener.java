/*
 * Key listener that selects every table row on MOD1+A, where MOD1 is Ctrl, or Command on macOS.
 */
package t3.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class SelectAllKeyListener extends KeyAdapter {
    final ConnectionTable table;

    SelectAllKeyListener(ConnectionTable table) {
        this.table = table;
    }

    public void keyPressed(KeyEvent event) {
        if ((event.stateMask & SWT.MOD1) > 0) {
            // Both letter cases are accepted for the key code.
            if (event.keyCode == 'A' || event.keyCode == 'a') {
                table.tableWidget.selectAll();

                // Setting doit to false stops the key press from being handled further.
                event.doit = false;
            }
        }
    }
}
