package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;
import static t3.utils.compare.Location.TARGET;

import t3.utils.compare.Location;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * The source and the target document of a row, as shown side by side.
 */
class DocumentPair {

  private final Document source;
  private final Document target;

  DocumentPair(Document source, Document target) {
    this.source = source;
    this.target = target;
  }

  public Document getSource() {
    return source;
  }

  public Document getTarget() {
    return target;
  }

  /**
   * Places the source document on the source side. Its fields the comparison left without a state
   * (all of a document found on one side only, those below a field whose type differs) take the
   * state of their parent.
   */
  public void updateSourceStates() {
    updateStates(source, SOURCE);
  }

  public void updateTargetStates() {
    updateStates(target, TARGET);
  }

  /**
   * The location is set before states are inherited, and the whole tree is walked once per side.
   */
  private static void updateStates(Document document, Location location) {
    document.setLocation(location);
    inheritStates(document);
  }

  /**
   * Top-down, so a parent's state is filled in before its children look at it. For example, a
   * DIFFERING document, a null child and a null grandchild all end up DIFFERING. Fields that have
   * their own state keep it and pass it down. If the document itself has none, all stay null.
   */
  private static void inheritStates(ContainerField container) {
    for (Field field : container.getFields()) {
      if (field.getDiffState() == null) {
        field.setDiffState(container.getDiffState());
      }
      if (field instanceof ContainerField) {
        inheritStates((ContainerField) field);
      }
    }
  }
}
