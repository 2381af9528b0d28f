package t3.dataman.filterbar;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;

/**
 * Runs on a Timer thread and hands the panel refresh to the default Display's UI thread with
 * asyncExec.
 */
class RefreshTimerTask extends TimerTask {
  final FilterPanel owner;

  RefreshTimerTask(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void run() {
    Display.getDefault().asyncExec(() -> owner.refresh());
  }
}
