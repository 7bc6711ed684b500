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

/**
 * Stand-in for the Cosmic platform's web client: reads commands from standard input, one a line,
 * hands each to the open form as the client would, and prints what the view then shows (new
 * notifications and forms, then each line of the view that changed). "help" lists the commands.
 */
public class ConsoleHost {
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final PrintStream out;
    private Map<String, String> last = new LinkedHashMap<>();

    public ConsoleHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        new ConsoleHost(out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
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
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        return s;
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
            case "set":
                if (w.size() > 3) {
                    view.getModel().setValue(w.get(1), value(w.get(3)), Integer.parseInt(w.get(2)));
                } else {
                    view.getModel().setValue(w.get(1), w.size() > 2 ? value(w.get(2)) : null);
                }
                break;
            case "click":
                ((Control) view.getControl(w.get(1))).click();
                break;
            case "item":
                ((Control) view.getControl(w.get(1))).itemClick(w.get(2), w.size() > 3 ? w.get(3) : w.get(2));
                break;
            case "op":
                view.invokeOperation(w.get(1));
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
            case "show":
                last = new LinkedHashMap<>();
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
                out.println("== " + c.metadata().number + " (" + c.getPageId() + ") ==");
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
                    last = view.snapshot();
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
            "set FIELD VALUE | set FIELD ROW VALUE   set a header field or an entry cell",
            "click KEY                       click a control",
            "item TOOLBAR ITEM               click a toolbar item",
            "op KEY                          run an operation (save, ...)",
            "answer yes|no                   answer the pending confirmation",
            "close [JSON]                    close the form, returning data to its parent",
            "show                            print the whole form",
            "sql STATEMENT                   run SQL on the stand-in database",
            "quit");
}
