package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's web client: reads commands from standard input, one a line,
 * hands each to the open form as the client would, and prints what the view then shows (new
 * notifications and forms, then each line of the view that changed). "help" lists the commands.
 */
public class ConsoleHost {
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final PrintStream out;
    private Map<String, String> last = new LinkedHashMap<>();
    private final Map<FormView, Map<String, String>> lastOfParent = new java.util.HashMap<>();

    public ConsoleHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        new ConsoleHost(out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        Database.close();
    }

    public void run(BufferedReader in) throws IOException {
        out.println("console host: type help for the commands");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit") || line.equals("exit")) {
                break;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (RuntimeException e) {
                Throwable t = e;
                while (t.getCause() != null && !(t instanceof kd.bos.exception.KDException)) {
                    t = t.getCause();
                }
                out.println("[error] " + t.getMessage());
            }
            report();
        }
    }

    public FormView current() {
        return forms.peek();
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        }
        return words;
    }

    static Object value(String s) {
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1); // a text kept as typed, such as JSON a plugin parses itself
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        return s;
    }

    /** A filter value as typed: a date-time for "yyyy-MM-dd[ HH:mm[:ss]]", else the text. */
    static Object filterValue(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}.*") ? DataModel.parseDate(s) : s;
    }

    private static void params(FormShowParameter p, List<String> words, int from) {
        for (int i = from; i < words.size(); i++) {
            String w = words.get(i);
            int eq = w.indexOf('=');
            if (eq > 0) {
                p.setCustomParam(w.substring(0, eq), value(w.substring(eq + 1)));
            }
        }
    }

    public void execute(String line) {
        List<String> w = split(line);
        String cmd = w.get(0);
        FormView view = current();
        switch (cmd) {
            case "help":
                out.println(HELP);
                break;
            case "open": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(w.get(1));
                params(p, w, 2);
                push(FormRuntime.open(p, null));
                break;
            }
            case "edit": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(w.get(1));
                p.setPkId(w.get(2));
                params(p, w, 3);
                push(FormRuntime.open(p, null));
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setFormId(w.get(1));
                params(p, w, 2);
                push(FormRuntime.openList(p, null));
                break;
            }
            case "filter": {
                ListView list = (ListView) view;
                if ("clear".equals(w.get(1))) {
                    list.filters.clear();
                } else if ("between".equals(w.get(2))) {
                    list.filters.add(new QFilter(w.get(1), ">=", filterValue(w.get(3))).and(new QFilter(w.get(1), "<=", filterValue(w.get(4)))));
                } else {
                    list.filters.add(new QFilter(w.get(1), w.get(2), filterValue(w.get(3))));
                }
                list.refresh();
                break;
            }
            case "select": {
                ListView list = (ListView) view;
                List<Integer> rows = new ArrayList<>();
                for (String s : w.subList(1, w.size())) {
                    String[] r = "all".equals(s) ? new String[] { "0", String.valueOf(list.rows().size() - 1) } : s.split("-");
                    for (int i = Integer.parseInt(r[0]); i <= Integer.parseInt(r[r.length - 1]); i++) {
                        rows.add(i);
                    }
                }
                list.select(rows.stream().mapToInt(Integer::intValue).toArray());
                out.println(rows.size() + " row(s) selected");
                break;
            }
            case "page": {
                ListView list = (ListView) view;
                list.page = Integer.parseInt(w.get(1));
                list.pageSize = w.size() > 2 ? Integer.parseInt(w.get(2)) : list.pageSize;
                list.refresh();
                break;
            }
            case "sort": {
                ListView list = (ListView) view;
                list.sort = w.get(1) + (w.size() > 2 ? " " + w.get(2) : " asc");
                list.page = 1;
                list.refresh();
                break;
            }
            case "link":
                ((ListView) view).hyperLinkClick(Integer.parseInt(w.get(1)), w.size() > 2 ? w.get(2) : "id");
                break;
            case "set":
                if (w.size() > 3) {
                    view.getModel().setValue(w.get(1), value(w.get(3)), Integer.parseInt(w.get(2)));
                } else {
                    view.getModel().setValue(w.get(1), w.size() > 2 ? value(w.get(2)) : null);
                }
                break;
            case "newrow":
                out.println("row " + view.getModel().createNewEntryRow(w.get(1)) + " of " + w.get(1));
                break;
            case "row":
                view.getModel().setEntryCurrentRowIndex(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "fieldlink":
                ((kd.bos.form.field.TextEdit) view.getControl(w.get(1))).hyperLinkClick(w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "click":
                ((Control) view.getControl(w.get(1))).click();
                break;
            case "check":
            case "uncheck":
                for (String node : w.subList(2, w.size())) {
                    ((kd.bos.form.control.TreeView) view.getControl(w.get(1))).check(node, "check".equals(cmd));
                }
                break;
            case "upload": {
                java.io.File file = new java.io.File(w.get(2));
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200);
                    ((kd.bos.form.control.Toolbar) view.getControl(w.get(1))).upload(file.getName(), url);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            }
            case "item":
                ((Control) view.getControl(w.get(1))).itemClick(w.get(2), w.size() > 3 ? w.get(3) : w.get(2));
                break;
            case "tab":
                ((kd.bos.form.container.Tab) view.getControl(w.get(1))).select(w.get(2));
                break;
            case "pick":
                ((kd.bos.ext.form.control.Listbox) view.getControl(w.get(1))).pick(w.get(2));
                break;
            case "rowclick":
                ((kd.bos.form.cardentry.CardEntry) view.getControl(w.get(1))).rowClick(Integer.parseInt(w.get(2)));
                break;
            case "search":
                ((kd.bos.form.control.Search) view.getControl(w.get(1))).enter(w.size() > 2 ? w.get(2) : "");
                break;
            case "op":
                view.invokeOperation(w.get(1));
                break;
            case "ask":
                view.showConfirm(w.size() > 2 ? String.join(" ", w.subList(2, w.size())) : w.get(1), kd.bos.form.MessageBoxOptions.YesNo,
                        new kd.bos.form.ConfirmCallBackListener(w.get(1), null));
                break;
            case "answer":
                view.answer(w.get(1).equalsIgnoreCase("yes") ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "close":
                if (w.size() > 1) {
                    view.returnDataToParent(value(String.join(" ", w.subList(1, w.size()))));
                }
                view.close();
                break;
            case "tick": {
                kd.bos.form.control.ProgressBar bar = view.getControl(w.get(1));
                int n = w.size() > 2 ? Integer.parseInt(w.get(2)) : 1;
                for (int i = 0; i < n && bar.tick(); i++) {
                    // one onProgress a tick while the bar runs
                }
                break;
            }
            case "show":
                last = new LinkedHashMap<>();
                break;
            case "messages":
                sql("SELECT ftitle, fcontent, ftag, freceivers, fchannels FROM t_stub_message ORDER BY fid");
                break;
            case "sql":
                sql(line.substring(3).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd + " (type help)");
        }
    }

    private void sql(String sql) {
        if (sql.toLowerCase().startsWith("select")) {
            try (DataSet ds = DB.queryDataSet("console", DBRoute.basedata, sql, new Object[0])) {
                out.println(String.join(" | ", ds.columns()));
                for (Row row : ds) {
                    List<String> cells = new ArrayList<>();
                    row.values().values().forEach(v -> cells.add(FormView.text(v)));
                    out.println(String.join(" | ", cells));
                }
            }
        } else {
            out.println(Database.execute(sql, new ArrayList<>()) + " row(s)");
        }
    }

    private void push(FormView view) {
        forms.push(view);
        last = new LinkedHashMap<>();
    }

    /** Prints what the current form shows that is new, following child forms opened and closed. */
    private void report() {
        FormView view = current();
        while (view != null) {
            for (String s : view.shown) {
                out.println(s);
            }
            view.shown.clear();
            if (view.child != null && !view.child.closed) {
                FormView c = view.child;
                view.child = null;
                lastOfParent.put(view, last);
                push(c);
                view = c;
                continue;
            }
            if (view.closed) {
                forms.pop();
                out.println("== closed " + view.metadata().number + " ==");
                last = new LinkedHashMap<>();
                view = current();
                if (view != null) {
                    last = lastOfParent.getOrDefault(view, last);
                    continue;
                }
                return;
            }
            break;
        }
        if (view == null) {
            return;
        }
        Map<String, String> now = view.snapshot();
        if (last.isEmpty()) {
            out.println("== " + view.metadata().number + " (" + view.getPageId() + ") ==");
        }
        now.forEach((k, v) -> {
            if (!v.equals(last.get(k))) {
                out.println(k + ": " + v);
            }
        });
        last.keySet().stream().filter(k -> !now.containsKey(k)).forEach(k -> out.println(k + ": (gone)"));
        last = now;
    }

    static final String HELP = String.join("\n",
            "open FORM [param=value ...]     open a new form with custom params",
            "edit FORM PK [param=value ...]  open an existing record by pk",
            "list ENTITY [param=value ...]   open the list of an entity",
            "filter FIELD OP VALUE | filter FIELD between FROM TO | filter clear   filter the list",
            "select ROW|FROM-TO|all ...      select rows of the list page (0-based)",
            "page N [SIZE]                   show the list's page N (from 1), SIZE rows a page",
            "sort FIELD [asc|desc]           click a list column's header to order the list by it",
            "link ROW [FIELD]                click a list row's hyperlink",
            "set FIELD VALUE | set FIELD ROW VALUE   set a header field or an entry cell",
            "newrow ENTRY | row ENTRY ROW    add an entry row | make an entry row the current one (0-based)",
            "fieldlink FIELD [ROW]           click a field's hyperlink",
            "click KEY                       click a control",
            "item TOOLBAR ITEM               click a toolbar item",
            "check TREE NODE... | uncheck TREE NODE...   check or uncheck tree nodes (by id or text) and their subtrees",
            "upload TOOLBAR FILE             upload a local file through a toolbar",
            "tab TAB PAGE                    choose a tab page",
            "pick LISTBOX ITEM               pick a list-box item",
            "rowclick CARDENTRY ROW          click a card entry's row",
            "search KEY [TEXT]               enter a search text",
            "op KEY                          run an operation (save, ...)",
            "ask CALLBACKID [TEXT]           the server asks the form a yes/no confirmation with that callback id",
            "answer yes|no                   answer the pending confirmation",
            "close [JSON]                    close the form, returning data to its parent",
            "tick BAR [N]                    tick a running progress bar N times (stops when it stops)",
            "show                            print the whole form",
            "sql STATEMENT                   run SQL on the stand-in database",
            "messages                        list the messages the message center sent",
            "quit");
}
