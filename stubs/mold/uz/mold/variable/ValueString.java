// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.variable;

/** A text value of at most maxLength characters, never null. */
public final class ValueString {

    private final int maxLength;
    private String value = "";

    public ValueString(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getValue() {
        return value;
    }

    /** Null becomes "", longer text is cut to maxLength. */
    public void setValue(String value) {
        String text = value == null ? "" : value;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
