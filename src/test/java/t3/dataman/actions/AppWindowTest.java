/*
 * Runs the application's entry point end to end: main opens the window and blocks in its event
 * loop, so a timer queued beforehand checks the shown shell and fires File > Exit. After main
 * returns, the test checks that the shutdown hook ran, that the deleted settings file was written
 * again, and that the display was disposed.
 */
package t3.dataman.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.AppCore;

class AppWindowTest {

    @Test
    void startShowsTheWindowAndExitRunsTheShutdown() throws Exception {
        // Deleted first, so that its presence at the end shows that exiting wrote it.
        Files.deleteIfExists(AppCore.resolveAppFile("settings.properties"));
        AtomicBoolean hookRan = new AtomicBoolean();
        AppCore.addShutdownHook(() -> hookRan.set(true));
        String[] seen = new String[2];
        Display display = Display.getDefault();
        // Queued before main, because main returns only after Exit is chosen.
        display.timerExec(500, () -> {
            Shell shell = display.getShells()[0];
            seen[0] = shell.isVisible() ? shell.getText() : null;
            Menu file = shell.getMenuBar().getItem(0).getMenu();
            MenuItem exit = file.getItem(file.getItemCount() - 1);
            seen[1] = exit.getText();
            exit.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        });
        AppWindow.main(new String[0]);
        assertTrue(seen[0].endsWith("Core"));
        assertEquals("E&xit", seen[1]);
        assertTrue(hookRan.get());
        assertTrue(Files.exists(AppCore.resolveAppFile("settings.properties")));
        assertTrue(display.isDisposed());
    }
}
