/*
 * Turns a query written with record type names, aliases and ':name' parameters into SQL with
 * positional '?' markers, and collects the bound values in argList in marker order. The
 * constructor keeps the original text in oldQuery and a working copy in useQuery. rewrite() then
 * passes useQuery through three steps in this order: type and wildcard expansion (via
 * RecordManager and RecordTypeMetadata), named-parameter substitution, and collection expansion.
 * The static replace and iterate helpers run each step by handing every regex match to a
 * MatcherCallback.
 */
package net.mivivel.sql.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueryRewriter {
    public static void main(String[] args) {
        String typePattern = "[A-Z][a-z][a-zA-Z]+";

        String input = "SELECT TestRecord:xyz.* FROM TestRecord AS xyz WHERE xyz.id=:id";
        Pattern pattern = Pattern.compile("("+typePattern+")\\s*:\\s*([a-z]+)\\s*\\.\\s*\\*");
        String out = replace(input, pattern, new MatcherCallback() {
@Override
public String callback(Matcher m) {
    String type = m.group(1);
    String alias = m.group(2);
    System.out.println("["+type+" "+alias+"]");
    return "!!";
}
        });
        System.out.println(input);
        System.out.println(out);
    }

    public static String replace(String s, Pattern p, MatcherCallback callback) {
        Matcher m = p.matcher(s);
        // appendReplacement reads the callback's result as a replacement string, so a '$' or '\'
        // in it is treated as a group reference or escape, not as literal text.
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, callback.callback(m));
        m.appendTail(out);
        return out.toString();
    }
    public static void iterate(String s, Pattern p, MatcherCallback callback) {
        Matcher m = p.matcher(s);
        while (m.find())
            callback.callback(m);
    }
    public static interface MatcherCallback {
        String callback(Matcher m);
    }

    public final String oldQuery;
    public String useQuery;

    public QueryRewriter(String query) {
        this.oldQuery = query;
        this.useQuery = query;
    }

    /**
     * One entry per '?' in query order; a parameter used twice appears twice, and a Collection
     * stays one entry even after its marker is expanded.
     */
    public List<Object> argList = new ArrayList<>();
    
    /**
     * rewriteNamedParams refuses any existing '?', so it must run before rewriteInClauses adds
     * markers, and rewriteInClauses reads the argList that only rewriteNamedParams fills.
     */
    public void rewrite(final Map<String, Object> params) {
        rewriteTypes();
        rewriteNamedParams(params);
        rewriteInClauses();
    }

    private <T extends Record<T>> void rewriteTypes() {
        String typePattern = "[A-Z][a-z][a-zA-Z]+";
        String aliasPattern = "[a-z][a-zA-Z0-9]+";

        final Map<String, String> alias2type = new HashMap<>();

        // This step only collects ' Type AS alias' pairs: the type needs at least three
        // characters, the alias at least two followed by whitespace or a comma, and a repeated
        // alias throws even for the same type.
        iterate(useQuery, Pattern.compile("\\s+(?<type>"+typePattern+")\\s+AS\\s+(?<alias>"+aliasPattern+")[\\s,]"), new MatcherCallback() {
@Override
public String callback(Matcher m) {
    if(alias2type.put(m.group("alias"), m.group("type")) != null)
        throw new IllegalStateException("duplicate alias definition: "+m.group("alias"));
    return "";
}
        });

        // With 'TestRecord AS xyz' defined, ' xyz.*' becomes the space plus
        // columnNamesForSelect(that class, "xyz"), while ' TestRecord.*' uses the table name as
        // qualifier; an undefined alias is left as written.
        useQuery = replace(useQuery, Pattern.compile("(?<prefix>\\s)((?<type>"+typePattern+")|(?<alias>"+aliasPattern+"))\\s*\\.\\s*\\*"), new MatcherCallback() {
@Override
public String callback(Matcher m) {
    String prefix = m.group("prefix");
    String typeName = m.group("type");
    String aliasName = m.group("alias");

    if (typeName == null) {
        if (!alias2type.containsKey(aliasName)) {
            return m.group();
        }
        typeName = alias2type.get(aliasName);
    }

    Class<T> type = RecordManager.lookupTypeByName(typeName);
    String tableName = RecordManager.getThreadLocalConfig().tableDescriptor.getTableName(type);

    if (aliasName == null)
        aliasName = tableName;
    return prefix + RecordTypeMetadata.columnNamesForSelect(type, aliasName);
}
        });

        // This also catches COUNT(*) and a '*' inside a literal.
        if(useQuery.contains("*"))
            throw new IllegalStateException("query must not contain unmanaged wildcards");

        // All-upper-case keywords such as FROM never match, since the second letter must be lower
        // case, but any other capitalised word here must name a known type or the lookup throws.
        useQuery = replace(useQuery, Pattern.compile("(?<prefix>\\s)(?<type>"+typePattern+")(?<postfix>[\\s\\.])"), new MatcherCallback() {
@Override
public String callback(Matcher m) {
    String prefix = m.group("prefix");
    String postfix = m.group("postfix");
    String typeName = m.group("type");

    Class<T> type = RecordManager.lookupTypeByName(typeName);
    String tableName = RecordManager.getThreadLocalConfig().tableDescriptor.getTableName(type);
    return prefix + tableName + postfix;
}
        });
    }

    void rewriteNamedParams(final Map<String, Object> param2arg) {
        if(useQuery.contains("?"))
            throw new IllegalStateException("query must not contain unmanaged questions, use named parameter");

        final List<String> inorderParamNameUsage = new ArrayList<>();
        final Set<String> unknownParameters = new HashSet<>();
        Pattern pattern = Pattern.compile(":([a-zA-Z_]+)");
        // Only letters and underscores form a name. useQuery is reassigned before the checks
        // below, so if they throw it already holds '?' markers while argList is still empty.
        useQuery = replace(useQuery, pattern, new MatcherCallback() {
@Override
public String callback(Matcher m) {
    String var = m.group(1);
    if(param2arg.containsKey(var))
        inorderParamNameUsage.add(var);
    else
        unknownParameters.add(var);
    return "?";
}
        });

        if(!unknownParameters.isEmpty())
            throw new IllegalStateException("unknown parameters: "+unknownParameters);

        Set<String> unusedParamNames = new HashSet<>();
        unusedParamNames.addAll(param2arg.keySet());
        unusedParamNames.removeAll(inorderParamNameUsage);
        if(!unusedParamNames.isEmpty())
            throw new IllegalStateException("missing arguments for parameters: "+unusedParamNames);

        for(String param : inorderParamNameUsage) {
            argList.add(param2arg.get(param));
        }
    }

    // expands the placeholder of each collection argument into "?,?,..." (or NULL when empty)
    private void rewriteInClauses() {
        int[] collectionSizes = null;
        // Indexed like argList, with -1 for non-collection arguments; it is only created once a
        // Collection is seen, so otherwise the query is left as it is.
        for(int i=0;i<argList.size();i++) {
            if(argList.get(i) instanceof Collection) {
                if(collectionSizes == null) {
                    collectionSizes = new int[argList.size()];
                    Arrays.fill(collectionSizes, -1);
                }
                collectionSizes[i] = ((Collection<?>)argList.get(i)).size();
            }
        }
        if(collectionSizes != null) {
            // The -1 limit keeps trailing empty pieces, so parts has one entry more than there are
            // markers, and holders[i] belongs to argList[i].
            String[] parts = useQuery.split("\\?", -1);
            String[] holders = new String[parts.length - 1];
            for(int i=0;i<holders.length;i++)
                holders[i] = "?";
            for(int i=0;i<collectionSizes.length;i++) {
                if(collectionSizes[i] != -1) {
                    if(collectionSizes[i] != 0) {
                        // A size of 3 gives 5 characters: "?,?,?".
                        char[] s = new char[collectionSizes[i] * 2 - 1];
                        for(int k=0;k<s.length;k++)
                            s[k] = (k % 2) == 0 ? '?' : ',';
                        holders[i] = new String(s);
                    }
                    else {
                        holders[i] = "NULL";
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<parts.length;i++) {
                sb.append(parts[i]);
                if(i != holders.length)
                    sb.append(holders[i]);
            }
            useQuery = sb.toString();
        }
    }

    public String debug() {
        // Collections add their elements, and an empty one adds a single null; in the v3 section
        // each '?' piece is followed by the next of these values in brackets.
        List<Object> flattened = new ArrayList<Object>();
        for(Object param : argList) {
            if(param instanceof Collection) {
                Collection<?> col = (Collection<?>)param;
                if(col.isEmpty())
                    flattened.add(null);
                else
                    flattened.addAll(col);
            }
            else {
                flattened.add(param);
            }
        }

        StringBuilder q = new StringBuilder();
        q.append("\n--v1--\n");
        q.append(oldQuery);
        q.append("\n--v2--\n");
        q.append(useQuery);
        q.append("\n--v3--\n");
        for(String part : useQuery.split("\\?")) {
            q.append(part);
            if(!flattened.isEmpty())
                q.append('[').append(flattened.remove(0)).append(']');
        }
        q.append("\n----\n");
        return q.toString();
    }
}
