package t3.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DiffState;
import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Compares a source and a target document field by field. Fields of the same name (array elements:
 * of the same index) become counterparts and get IDENTICAL or DIFFERING_SOURCE_SIDE and
 * DIFFERING_TARGET_SIDE. A field found on one side only gets a placeholder of the same name and
 * shape on the other side, so that both trees show the same rows: the field is SOURCE_ONLY_SOURCE_SIDE
 * (or TARGET_ONLY_TARGET_SIDE), the placeholder SOURCE_ONLY_TARGET_SIDE (or TARGET_ONLY_SOURCE_SIDE).
 * Fields of a document come in the order of the source, then those found only in the target. The
 * documents themselves are IDENTICAL when all their fields are.
 */
public class DocumentComparator {

  /**
   * @param ignoredFields fields that count as identical whatever their values
   */
  public static void compare(Document source, Document target, Collection<Field> ignoredFields) {
    boolean identical = compareFields(source, target, ignoredFields);
    source.setDiffState(identical ? DiffState.IDENTICAL : DiffState.DIFFERING_SOURCE_SIDE);
    target.setDiffState(identical ? DiffState.IDENTICAL : DiffState.DIFFERING_TARGET_SIDE);
  }

  /**
   * Pairs the fields of two containers of the same kind and puts them back in the shown order.
   */
  private static boolean compareFields(ContainerField source, ContainerField target,
      Collection<Field> ignoredFields) {
    // Copies are needed because both containers are cleared and refilled below, in paired order.
    List<Field> sourceFields = new ArrayList<>(source.getFields());
    List<Field> targetFields = new ArrayList<>(target.getFields());
    source.getFields().clear();
    target.getFields().clear();
    boolean identical = true;
    if (source instanceof ArrayField) {
      for (int i = 0; i < Math.max(sourceFields.size(), targetFields.size()); i++) {
        // Uses &= rather than &&, so every pair is still added after the first difference.
        // Elements pair by index, and the longer array's extras pair with placeholders.
        identical &= pair(source, i < sourceFields.size() ? sourceFields.get(i) : null,
            target, i < targetFields.size() ? targetFields.get(i) : null, ignoredFields);
      }
    } else {
      // If the target has duplicate names, only the last field of each name is paired and put
      // back.
      Map<String, Field> targetByName = new LinkedHashMap<>();
      for (Field field : targetFields) {
        targetByName.put(field.getName(), field);
      }
      for (Field field : sourceFields) {
        // remove leaves in the map only the target fields with no source counterpart, in target
        // order.
        identical &= pair(source, field, target, targetByName.remove(field.getName()), ignoredFields);
      }
      for (Field field : targetByName.values()) {
        identical &= pair(source, null, target, field, ignoredFields);
      }
    }
    return identical;
  }

  /**
   * Adds the source field (or a placeholder) to the source container and the target field (or a
   * placeholder) to the target container, and tells whether they are identical.
   */
  private static boolean pair(ContainerField sourceParent, Field source, ContainerField targetParent,
      Field target, Collection<Field> ignoredFields) {
    boolean identical;
    // At most one side is null here.
    if (target == null) {
      target = placeholder(source, DiffState.SOURCE_ONLY_SOURCE_SIDE, DiffState.SOURCE_ONLY_TARGET_SIDE);
      identical = false;
    } else if (source == null) {
      source = placeholder(target, DiffState.TARGET_ONLY_TARGET_SIDE, DiffState.TARGET_ONLY_SOURCE_SIDE);
      identical = false;
    } else {
      identical = compareField(source, target, ignoredFields);
    }
    sourceParent.addField(source);
    targetParent.addField(target);
    return identical;
  }

  private static boolean compareField(Field source, Field target, Collection<Field> ignoredFields) {
    source.setCounterpart(target);
    target.setCounterpart(source);
    boolean identical;
    // An ignored field counts as identical, and its children are neither compared nor marked.
    if (ignoredFields.contains(source) || ignoredFields.contains(target)) {
      identical = true;
    } else if (source instanceof ContainerField || target instanceof ContainerField) {
      // A container against a scalar, or an array against a document, differs without its children
      // being compared.
      identical = source instanceof ContainerField && target instanceof ContainerField
          && (source instanceof ArrayField) == (target instanceof ArrayField)
          && compareFields((ContainerField) source, (ContainerField) target, ignoredFields);
    } else {
      // The types must match as well, so the same value stored under two types differs.
      identical = source.getType() == target.getType() && valuesEqual(source.getValue(), target.getValue());
    }
    source.setDiffState(identical ? DiffState.IDENTICAL : DiffState.DIFFERING_SOURCE_SIDE);
    target.setDiffState(identical ? DiffState.IDENTICAL : DiffState.DIFFERING_TARGET_SIDE);
    return identical;
  }

  private static boolean valuesEqual(Object source, Object target) {
    // Pattern has no value equality, so regexes compare by pattern text and flags.
    if (source instanceof Pattern && target instanceof Pattern) {
      return ((Pattern) source).pattern().equals(((Pattern) target).pattern())
          && ((Pattern) source).flags() == ((Pattern) target).flags();
    }
    // deepEquals compares arrays, e.g. binary values, by content.
    return Objects.deepEquals(source, target);
  }

  /**
   * Marks the field and all below it with the state, and returns a placeholder of the same shape
   * whose fields are counterparts of the field's.
   */
  private static Field placeholder(Field field, DiffState state, DiffState placeholderState) {
    Field placeholder;
    if (field instanceof ArrayField) {
      placeholder = new ArrayField(field.getName());
    } else if (field instanceof ContainerField) {
      placeholder = new ContainerField(field.getName(), field.getType());
    } else {
      placeholder = new Field(field.getName(), field.getType());
    }
    // Every child below the field gets the same pair of states and its own placeholder.
    if (field instanceof ContainerField) {
      for (Field child : ((ContainerField) field).getFields()) {
        ((ContainerField) placeholder).addField(placeholder(child, state, placeholderState));
      }
    }
    // The field and its placeholder become each other's counterparts, just as paired fields do.
    field.setDiffState(state);
    placeholder.setDiffState(placeholderState);
    field.setCounterpart(placeholder);
    placeholder.setCounterpart(field);
    return placeholder;
  }
}
