package app.util;

/**
 * A dotted version name ("2.10.1"), compared number by number; a missing number counts as 0 and
 * a part that is not a number as 0. compareTo answers -1, 0 or 1.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String name) {
        String[] texts = name == null || name.trim().isEmpty() ? new String[0] : name.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i].replaceAll("\\D.*$", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
