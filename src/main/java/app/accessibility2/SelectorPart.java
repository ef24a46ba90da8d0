/*
 * Holds one selector condition: parse records a type code and an optional leading '!' negation,
 * then reads the pattern's shape to choose a match kind and its value; toString spells the codes
 * out by name.
 */
package app.accessibility2;

import java.util.regex.Pattern;


public final class SelectorPart {
    /**
     * Type codes named in toString: 1 package name, 2 resource id, 3 class name, 4 text, 5
     * description, 6 inside bound, 7 input type, 8 child count.
     */
    public int type;
    /**
     * Match kind: parse sets only 1 full, 2 start, 3 end, 4 contains and 5 regex; toString also
     * names 6 bound and 7 integer.
     */
    public int matchType;
    /**
     * A compiled Pattern for match kind 5, otherwise the String left after stripping the markers.
     */
    public Object value;
    public boolean isNot;

    public int intComparator;

    public SelectorPart() {
        this.isNot = false;
        this.intComparator = 0;
    }

    /**
     * Returns false for blank input or a lone '!'. Examples: '/ab+c/' gives regex ab+c, '*foo*'
     * contains foo, '*foo' ends with foo, 'foo*' starts with foo, and '!foo' is a negated full
     * match on foo. An invalid regex makes Pattern.compile throw PatternSyntaxException.
     */
    public final boolean parse(int type, String input1) {
        this.type = type;
        this.isNot = false;
        String input = input1.trim();
        if (!input.isEmpty()) {
            int index = 0;
            if (input.charAt(0) == '!') {
                this.isNot = true;
                ++index;
                // Text after '!' is trimmed again, so '! foo' parses the same as '!foo'.
                input = input.substring(index).trim();
            }

            int length = input.length();
            if (length == 0) {
                return false;
            } else {
                int l = length - 1;
                char first = input.charAt(0);
                char last = input.charAt(l);
                // The length check keeps a lone '/' or '*' out of the two-marker forms, where
                // substring(1, 0) would throw.
                if (length > 1 && first == '/' && last == '/') {
                    this.value = Pattern.compile(input.substring(1, l));
                    this.matchType = 5;
                } else if (length > 1 && first == '*' && last == '*') {
                    this.value = input.substring(1, l);
                    this.matchType = 4;
                } else if (first == '*') {
                    this.value = input.substring(1, length);
                    this.matchType = 3;
                } else if (last == '*') {
                    this.value = input.substring(0, l);
                    this.matchType = 2;
                } else {
                    this.value = input;
                    this.matchType = 1;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = (new StringBuilder()).append("type: ");
        String typeName;
        switch (this.type) {
            case 1:
                typeName = "PACKAGE_NAME";
                break;
            case 2:
                typeName = "RESOURCE_ID";
                break;
            case 3:
                typeName = "CLASS_NAME";
                break;
            case 4:
                typeName = "TEXT_VALUE";
                break;
            case 5:
                typeName = "DESCRIPTION";
                break;
            case 6:
                typeName = "INSIDE_BOUND";
                break;
            case 7:
                typeName = "INPUT_TYPE";
                break;
            case 8:
                typeName = "CHILD_COUNT";
                break;
            default:
                typeName = "Others: " + this.type;
        }

        builder = builder.append(typeName).append(", matchType: ");
        String matchName;
        switch (this.matchType) {
            case 1:
                matchName = "MATCH_FULL";
                break;
            case 2:
                matchName = "MATCH_START";
                break;
            case 3:
                matchName = "MATCH_END";
                break;
            case 4:
                matchName = "MATCH_CONTAIN";
                break;
            case 5:
                matchName = "MATCH_REGEX";
                break;
            case 6:
                matchName = "MATCH_BOUND";
                break;
            case 7:
                matchName = "MATCH_INTEGER";
                break;
            default:
                matchName = "others: " + this.matchType;
        }

        builder = builder.append(matchName).append(", isNot: ").append(this.isNot).append(", value: ").append(this.value.toString()).append(", intComparator: ");
        char comparator = this.intComparator > 1 ? "=<>".charAt(this.intComparator) : ' ';
        builder = builder.append(comparator);
        return builder.toString();
    }
}
