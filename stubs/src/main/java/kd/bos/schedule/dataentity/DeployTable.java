package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the rows of one table that a deployed entity carries: column to value text (null for SQL NULL). */
public class DeployTable {
    private String name;
    private List<Map<String, String>> rows = new ArrayList<>();

    public DeployTable() {
    }

    public DeployTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }
}
