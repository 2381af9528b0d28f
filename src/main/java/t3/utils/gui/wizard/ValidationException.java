/*
 * Lets a page's validate call abort Next and decide in a handler whether to proceed: canGoNext
 * catches it and returns the validator's result for the page's shell. The one-argument form always
 * blocks, and a null validator fails at construction.
 */
package t3.utils.gui.wizard;

import java.util.Objects;
import java.util.function.Function;

import org.eclipse.swt.widgets.Shell;

public class ValidationException extends RuntimeException {

  final BaseWizardPage page;

  protected final Function validator;

  public ValidationException(BaseWizardPage page, Function validator) {
    super();
    this.page = page;
    this.validator = Objects.requireNonNull(validator);
  }

  public ValidationException(BaseWizardPage page) {
    this(page, shell -> false);
  }

  public boolean isProceedAllowed(Shell shell) {
    return (boolean) validator.apply(shell);
  }
}
