package t3.utils.options.output;

/**
 * How serialized documents are laid out in a text output: one document per line.
 */
public class EncodingProfile {
}
