/*
 * Appends prefix, value and suffix to a caller's StringBuilder in that order; the report builders
 * use it for bullet lines.
 */
package galnolix.obf;

public abstract class StringUtils {


    public static void appendParts(StringBuilder sb, String prefix, String value, String suffix) {
        sb.append(prefix).append(value).append(suffix);
    }

}
