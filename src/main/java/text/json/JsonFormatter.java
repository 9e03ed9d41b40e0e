package text.json;

import java.util.ArrayList;

public class JsonFormatter {

    /**
     * Pretty-prints the given JSON string with tab indentation.
     */
    public static String format(String json) {

        // Checks if the string is null or empty
        // and returns an empty string if True
        if (json == null || json.trim().length() == 0)
            return "";

        // Makes a list of tokens.
        // Each token is a key, value, brace, bracket or separator
        ArrayList<String> tokens = new ArrayList<String>();
        // Advances by the returned token's length, not by the characters readToken looked at. A
        // separator that ended a token is therefore read again on the next pass.
        while (json.length() > 0) {
            String token = readToken(json);
            json = json.substring(token.length());
            tokens.add(token.trim());
        }

        // Finds the longest key so that the colons can be lined up
        int padding = 0;
        for (int i = 0; i < tokens.size(); i++) {
            // Width is counted in bytes of the default charset, with the quotes included. A
            // non-ASCII key can measure wider than its character count.
            int len = tokens.get(i).getBytes().length;
            if (len > padding) {
                // Only a token directly followed by ":" counts as a key. One maximum is kept for
                // the whole document, not one per object.
                if (i < tokens.size() - 1 && tokens.get(i + 1).equals(":"))
                    padding = len;
            }
        }

        // Creates the string to send back
        StringBuilder str = new StringBuilder();
        int indent = 0;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);

            if (token.equals(",")) {
                str.append(token);
                appendIndent(str, indent, "\t");

            } else if (token.equals(":")) {
                str.append(" ").append(token).append(" ");

            } else if (token.equals("{")) {
                // An empty object becomes "{ }". Its "}" is skipped, so the indent is never raised
                // and lowered.
                if (tokens.get(i + 1).equals("}")) {
                    str.append("{ }");
                    i++;
                } else {
                    indent++;
                    str.append(token);
                    appendIndent(str, indent, "\t");
                }

            } else if (token.equals("}")) {
                // Lowered before the newline so the closing brace lines up with the line that
                // opened it.
                indent--;
                appendIndent(str, indent, "\t");
                str.append(token);

            } else if (token.equals("[")) {
                if (tokens.get(i + 1).equals("]")) {
                    str.append("[ ]");
                    i++;
                } else {
                    indent++;
                    str.append(token);
                    appendIndent(str, indent, "\t");
                }

            } else if (token.equals("]")) {
                indent--;
                appendIndent(str, indent, "\t");
                str.append(token);

            } else {

                // Pads the keys so that the colons line up
                str.append(token);
                // Pads every key to the longest one. With keys "a" (3 bytes quoted) and "name" (6
                // bytes), "a" gets 3 spaces before " : ".
                if (i < tokens.size() - 1 && tokens.get(i + 1).equals(":")) {
                    int len = token.getBytes().length;
                    if (padding - len > 0) {
                        for (int j = 0; j < padding - len; j++)
                            str.append(" ");
                    }
                }

            }
        }

        return str.toString();
    }

    /**
     * Returns a single token at the start of the string
     */
    private static String readToken(String str) {
        // Returns at least one character for non-empty input. Whitespace before a separator stays
        // in the token, and the caller trims it.
        StringBuilder buf = new StringBuilder();
        boolean inQuotes = false;
        while (str.length() > 0) {
            String c = str.substring(0, 1);
            str = str.substring(1);

            if (!inQuotes && (c.equals(":") || c.equals("{") || c.equals("}")
                    || c.equals("[") || c.equals("]") || c.equals(","))) {
                // The separator is kept only when it is the whole token. Otherwise it ends the
                // token, and the caller re-reads it.
                if (buf.toString().trim().length() == 0) {
                    buf.append(c);
                }
                break;
            } else if (c.equals("\\")) {
                buf.append(c);
                buf.append(str.substring(0, 1));
                str = str.substring(1);
            } else if (c.equals("\"")) {
                buf.append(c);
                // A closing quote ends the token, so a quoted string is one token even if it
                // contains separators.
                if (inQuotes) {
                    break;
                } else {
                    inQuotes = true;
                }
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Appends a newline and tabs to the string builder.
     */
    private static void appendIndent(final StringBuilder sb, int indent, final String tab) {
        // Writes a newline, then indent copies of tab. Zero or a negative indent writes only the
        // newline.
        final String newLine = "\n";
        sb.append(newLine);
        for (int i = 0; i < indent; i++) {
            sb.append(tab);
        }
    }

}
