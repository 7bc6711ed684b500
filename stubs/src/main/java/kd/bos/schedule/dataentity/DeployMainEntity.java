package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the Cosmic scheduler's deployed main entity: the rows of its tables, read from and
 * written to the database as they are. The first table is the main one (one row, pk fid); each
 * table comes with the condition (one "?" for the main id) that picks its rows.
 */
public abstract class DeployMainEntity {
    private List<DeployTable> tables = new ArrayList<>();

    /** Each table of the entity with the WHERE condition picking its rows by the main id. */
    public abstract String[][] tableKeys();

    public List<DeployTable> getTables() {
        return tables;
    }

    protected String value(String column) {
        List<Map<String, String>> rows = tables.isEmpty() ? new ArrayList<>() : tables.get(0).getRows();
        return rows.isEmpty() ? null : rows.get(0).get(column);
    }

    public String getId() {
        return value("fid");
    }

    public String getNumber() {
        return value("fnumber");
    }

    /** The name in the user's language (else any), from the "_l" table. */
    public String getName() {
        String name = null;
        for (DeployTable t : tables) {
            if (t.getName().endsWith("_l")) {
                for (Map<String, String> row : t.getRows()) {
                    if (name == null || RequestContext.get().getLang().toString().equals(row.get("flocaleid"))) {
                        name = row.get("fname");
                    }
                }
            }
        }
        return name;
    }
}
