/*
 * Wraps a Document together with the moment the wrapper was built, so callers can test whether a
 * given number of seconds has passed and then grey out and flag the document. The constructor
 * prepends a boolean "expired" field set to false, and markExpired later sets it to true. Equality
 * and hashing use the document id plus the desc, threadId, connectionId, client and active values,
 * so the expired flag and creation time play no part.
 */
package t3.dataman.filterbar;

import com.google.common.base.Objects;

import org.eclipse.swt.graphics.Color;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import t3.utils.document.ColorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.GuiColors;

class ExpiredDocument {
  Document document;

  /**
   * Taken once when the wrapper is built, and isExpired always measures from it.
   */
  private final DateTime created = DateTime.now();

  public ExpiredDocument(Document document) {
    this.document = document;
    // The document itself gains the field, placed first at index 0.
    this.document.insertField(0, new Field("expired", FieldType.BOOLEAN, false));
  }

  public boolean isExpired(int seconds) {
    // The long literal makes the product a long, so large second counts don't overflow int; for
    // example, seconds = 30 gives a 30000 ms duration, so this returns true once more than 30 s
    // have passed.
    return DateTime.now().isAfter(created.plus(new Duration(seconds * 1000l)));
  }

  static final Color expiredColor = GuiColors.rgb(100, 100, 100);

  // Shows the document greyed out and flags it as expired
  public void markExpired() {
    document.putAttribute(ColorProvider.class, () -> expiredColor);
    document.getField("expired").setValue(true);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExpiredDocument that = (ExpiredDocument) o;
    return Objects.equal(document.getId(), that.document.getId()) &&
        Objects.equal(document.getFieldValue("desc"), that.document.getFieldValue("desc")) &&
        Objects.equal(document.getFieldValue("threadId"), that.document.getFieldValue("threadId")) &&
        Objects.equal(document.getFieldValue("connectionId"), that.document.getFieldValue("connectionId")) &&
        Objects.equal(document.getFieldValue("client"), that.document.getFieldValue("client")) &&
        Objects.equal(document.getFieldValue("active"), that.document.getFieldValue("active"));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(document.getId(), document.getFieldValue("desc"), document.getFieldValue("threadId"), document.getFieldValue("connectionId"), document.getFieldValue("client"), document.getFieldValue("active"));
  }
}
