package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.registry.SavedFilter;
import t3.utils.settings.WindowStateRegistry;

/**
 * Holds one SavedFilter and, on each selection, registers it with the WindowStateRegistry
 * singleton and then saves the registry, so the filter is in place before the write.
 */
public class SaveFilterListener extends SelectionAdapter {

  private SavedFilter filter;

  public SaveFilterListener(SavedFilter filter) {
    this.filter = filter;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    WindowStateRegistry.getInstance().register(filter);
    WindowStateRegistry.getInstance().save();
  }
}
