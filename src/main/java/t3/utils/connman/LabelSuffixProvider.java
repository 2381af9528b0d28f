package t3.utils.connman;

/**
 * Returns text to decorate a row's icon with, or null for none.
 */
public interface LabelSuffixProvider {
    String getLabelSuffix(Object element);
}
