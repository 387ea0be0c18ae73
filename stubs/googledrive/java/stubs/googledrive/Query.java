// Replacement Drive v2 server used by this project's tests and start command; not Google's server.
// Parses the files.list "q" search expression (the subset the app sends, plus and/or/not and brackets)
// into a test on one item.
package stubs.googledrive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class Query {
    /** What a query can look at for one item. */
    interface Item {
        String title();

        String mimeType();

        String parentId();

        boolean trashed();
    }

    private final List<String> tokens = new ArrayList<>();
    private final List<Boolean> quoted = new ArrayList<>();
    private int p;
    private final String rootId;

    private Query(String q, String rootId) {
        this.rootId = rootId;
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= q.length())
                        throw new IllegalArgumentException("unterminated string in q");
                    char d = q.charAt(i++);
                    if (d == '\\' && i < q.length()) {
                        b.append(q.charAt(i++));
                    } else if (d == c) {
                        break;
                    } else {
                        b.append(d);
                    }
                }
                add(b.toString(), true);
            } else if (c == '(' || c == ')' || c == '=') {
                add(String.valueOf(c), false);
                i++;
            } else if (c == '!' && q.startsWith("!=", i)) {
                add("!=", false);
                i += 2;
            } else {
                int st = i;
                while (i < q.length() && !Character.isWhitespace(q.charAt(i)) && "()='\"!".indexOf(q.charAt(i)) < 0)
                    i++;
                add(q.substring(st, i), false);
            }
        }
    }

    private void add(String t, boolean q) {
        tokens.add(t);
        quoted.add(q);
    }

    /** A null or empty q matches every item. */
    static Predicate<Item> parse(String q, String rootId) {
        if (q == null || q.trim().isEmpty())
            return it -> true;
        Query parser = new Query(q, rootId);
        Predicate<Item> r = parser.or();
        if (parser.p != parser.tokens.size())
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.p) + "' in q");
        return r;
    }

    private boolean word(String w) {
        if (p < tokens.size() && !quoted.get(p) && tokens.get(p).equalsIgnoreCase(w)) {
            p++;
            return true;
        }
        return false;
    }

    private String next() {
        if (p >= tokens.size())
            throw new IllegalArgumentException("q ends too early");
        return tokens.get(p++);
    }

    private Predicate<Item> or() {
        Predicate<Item> r = and();
        while (word("or"))
            r = r.or(and());
        return r;
    }

    private Predicate<Item> and() {
        Predicate<Item> r = not();
        while (word("and"))
            r = r.and(not());
        return r;
    }

    private Predicate<Item> not() {
        if (word("not"))
            return not().negate();
        if (word("(")) {
            Predicate<Item> r = or();
            if (!word(")"))
                throw new IllegalArgumentException("')' expected in q");
            return r;
        }
        return clause();
    }

    private Predicate<Item> clause() {
        boolean valueFirst = quoted.get(p);
        String a = next();
        if (valueFirst) {
            // 'value' in parents
            if (!word("in") || !word("parents"))
                throw new IllegalArgumentException("only 'id' in parents is supported");
            String id = "root".equals(a) ? rootId : a;
            return it -> id.equals(it.parentId());
        }
        String field = a;
        String op = next().toLowerCase();
        boolean valQuoted = p < tokens.size() && quoted.get(p);
        String v = next();
        switch (field) {
        case "title":
            return text(op, v, Item::title);
        case "mimeType":
            return text(op, v, Item::mimeType);
        case "trashed":
            if (valQuoted)
                throw new IllegalArgumentException("trashed takes true or false");
            boolean want = Boolean.parseBoolean(v);
            if ("=".equals(op))
                return it -> it.trashed() == want;
            if ("!=".equals(op))
                return it -> it.trashed() != want;
            throw new IllegalArgumentException("bad operator for trashed: " + op);
        default:
            throw new IllegalArgumentException("unsupported field in q: " + field);
        }
    }

    private static Predicate<Item> text(String op, String v, java.util.function.Function<Item, String> get) {
        switch (op) {
        case "=":
            return it -> v.equals(get.apply(it));
        case "!=":
            return it -> !v.equals(get.apply(it));
        case "contains":
            // Drive matches title words case-insensitively; a plain substring test is used here.
            return it -> get.apply(it) != null && get.apply(it).toLowerCase().contains(v.toLowerCase());
        default:
            throw new IllegalArgumentException("bad operator: " + op);
        }
    }
}
