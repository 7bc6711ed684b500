/*
 * Checks the stub ORM that the plugins rely on. It covers how a QFilter renders as readable text
 * and as parameterised SQL. It also checks that entities saved through EntityStore come back
 * through BusinessDataServiceHelper and QueryServiceHelper, with their references, entry rows and
 * dotted field keys that join across tables.
 */
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The ORM rules the plugins rest on: QFilter to SQL, metadata mapping, writing and reading entities. */
class EntityStoreTest {
    @Test
    void qfilterGivesSqlWithParametersAndReadableText() {
        Date from = DataModel.parseDate("2026-01-01 00:00:00");
        Date to = DataModel.parseDate("2026-05-01 08:30:00");
        QFilter f = new QFilter("fexecutetime", ">=", from).and(new QFilter("fexecutetime", "<=", to));
        // toString inlines the values, with dates as yyyy-MM-dd HH:mm:ss, joined by AND without
        // parentheses.
        assertEquals("fexecutetime >= '2026-01-01 00:00:00' AND fexecutetime <= '2026-05-01 08:30:00'", f.toString());
        List<Object> params = new ArrayList<>();
        // toSql maps each key (here by prefixing the A. alias) and passes values through
        // unchanged. It wraps each condition in parentheses and turns each value into a ? appended
        // to params in order.
        String sql = f.toSql(k -> "A." + k, v -> v, params);
        assertEquals("(A.fexecutetime >= ?) AND (A.fexecutetime <= ?)", sql);
        assertEquals(Arrays.asList(from, to), params);

        params.clear();
        // An IN list gets one ? per element; is null takes no parameter, so its empty value is not
        // added.
        String in = new QFilter("id", "in", Arrays.asList("a", "b")).or(new QFilter("number", "is null", "")).toSql(k -> k, v -> v, params);
        assertEquals("(id IN (?,?)) OR (number IS NULL)", in);
        assertEquals(Arrays.asList("a", "b"), params);
        // An empty IN renders as 1 = 0, which matches no row, where IN () would not be valid SQL.
        assertEquals("1 = 0", new QFilter("id", "in", new String[0]).toSql(k -> k, v -> v, params));
    }

    @Test
    void entitiesRoundTripThroughTheirTablesAndDottedKeysJoin() {
        DynamicObject def = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_taskdefine"));
        def.set("number", "td_rt");
        def.set("name", "清理任务");
        def.set("classname", "x.CleanTask");
        DynamicObject row = def.getDynamicObjectCollection("paramentry").addNew();
        row.set("paramname", "days");
        // The definition is saved first because setting it as the job's reference stores its pk in
        // taskclassname_id at that moment.
        EntityStore.save(def);

        DynamicObject job = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_job"));
        job.set("number", "job_rt");
        job.set("name", "清理作业");
        job.set("taskclassname", def);
        job.set("enable", false);
        EntityStore.save(job);

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(job.getPkValue(), "sch_job");
        // name is stored per locale and read back for the current language.
        assertEquals("清理作业", loaded.getLocaleString("name").getLocaleValue());
        assertEquals(false, loaded.getBoolean("enable"));
        assertEquals("td_rt", loaded.getDynamicObject("taskclassname").getString("number"));
        DynamicObjectCollection params = loaded.getDynamicObject("taskclassname").getDynamicObjectCollection("paramentry");
        assertEquals("days", params.get(0).getString("paramname"));
        // seq was never set on the entry row, yet it comes back as 1 after saving.
        assertEquals(1, params.get(0).getInt("seq"));

        // Dotted keys join through the reference and into its entry; each becomes a flat column of
        // the result row, named by the key as written.
        DynamicObjectCollection rows = QueryServiceHelper.query("sch_job", "id,name,taskclassname.classname,taskclassname.paramentry.paramname",
                new QFilter[] { new QFilter("taskclassname.number", "=", "td_rt") });
        assertEquals(1, rows.size());
        assertEquals("清理作业", rows.get(0).getString("name"));
        assertEquals("x.CleanTask", rows.get(0).getString("taskclassname.classname"));
        assertEquals("days", rows.get(0).getString("taskclassname.paramentry.paramname"));
        // A stored false matches a boolean filter; and(String, String, Object) adds the second
        // condition by its parts.
        assertTrue(QueryServiceHelper.exists("sch_job", new QFilter[] { new QFilter("enable", "=", false).and("number", "=", "job_rt") }));
    }
}
