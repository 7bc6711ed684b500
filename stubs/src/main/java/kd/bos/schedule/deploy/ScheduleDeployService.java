package kd.bos.schedule.deploy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployMainEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.DeployTable;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.stub.Database;

/**
 * Stand-in implementation of the scheduler's deploy service, in one transaction: task definitions,
 * jobs and plans are written with all their rows (an existing one is replaced when the plan says
 * override, else kept); one whose number belongs to another id is not written and is reported in
 * the repeated-number list of its kind; a script "ID.ts" becomes row ID of t_meta_kscript.
 * A failure rolls back and reports success false with its message.
 */
public class ScheduleDeployService implements IScheduleDeployService {
    @Override
    public Map<String, Object> deploy(List<AbstractDeployEntity> entities) {
        Map<String, Object> result = new HashMap<>();
        List<String> taskRepeats = new ArrayList<>();
        List<String> jobRepeats = new ArrayList<>();
        List<String> scheduleRepeats = new ArrayList<>();
        result.put("taskDefineMainEntityLRepeatIndexMsg", taskRepeats);
        result.put("jobMainEntityLRepeatIndexMsg", jobRepeats);
        result.put("scheduleMainEntityLRepeatIndexMsg", scheduleRepeats);
        Connection c = Database.get();
        try {
            c.setAutoCommit(false);
            for (AbstractDeployEntity e : entities) {
                if (e instanceof DeployScheduleEntity) {
                    DeployScheduleEntity d = (DeployScheduleEntity) e;
                    for (TaskDefineMainEntity task : d.getJobTaskMainEntityList()) {
                        write(task, d.isOverride(), taskRepeats);
                    }
                    for (JobMainEntity job : d.getJobMainEntityList()) {
                        write(job, d.isOverride(), jobRepeats);
                    }
                    write(d.getScheduleMainEntity(), d.isOverride(), scheduleRepeats);
                } else if (e instanceof DeployScriptEntity) {
                    DeployScriptEntity s = (DeployScriptEntity) e;
                    String name = s.getFileName().substring(s.getFileName().lastIndexOf('/') + 1);
                    DB.execute(DBRoute.meta, "MERGE INTO t_meta_kscript (fid, fcontent) KEY (fid) VALUES (?, ?)",
                            new Object[] { name.substring(0, name.lastIndexOf('.')), s.getContent() });
                }
            }
            c.commit();
            result.put("success", true);
        } catch (SQLException | RuntimeException ex) {
            rollback(c);
            result.put("success", false);
            result.put("msg", ex.getMessage());
        } finally {
            try {
                c.setAutoCommit(true);
            } catch (SQLException ex) {
                result.put("msg", ex.getMessage());
            }
        }
        return result;
    }

    private static void rollback(Connection c) {
        try {
            c.rollback();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void write(DeployMainEntity e, boolean override, List<String> repeats) {
        String[][] keys = e.tableKeys();
        String main = keys[0][0];
        String other = DB.query(DBRoute.basedata, "SELECT fid FROM " + main + " WHERE fnumber = ? AND fid <> ?", new Object[] { e.getNumber(), e.getId() },
                rs -> rs.next() ? rs.getString(1) : null);
        if (other != null) {
            repeats.add(String.format("%s（%s）: fid %s, 已有 fid %s", e.getNumber(), e.getName(), e.getId(), other));
            return;
        }
        boolean exists = DB.query(DBRoute.basedata, "SELECT 1 FROM " + main + " WHERE fid = ?", new Object[] { e.getId() }, rs -> rs.next());
        if (exists && !override) {
            return;
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            DB.execute(DBRoute.basedata, "DELETE FROM " + keys[i][0] + " WHERE " + keys[i][1], new Object[] { e.getId() });
        }
        List<String> tables = new ArrayList<>();
        for (String[] key : keys) {
            tables.add(key[0]);
        }
        for (DeployTable t : e.getTables()) {
            if (!tables.contains(t.getName())) {
                throw new IllegalArgumentException("table " + t.getName() + " is not one of " + main);
            }
            for (Map<String, String> row : t.getRows()) {
                if (!row.keySet().stream().allMatch(col -> col.matches("[a-z][a-z0-9_]*"))) {
                    throw new IllegalArgumentException("bad column in " + row.keySet());
                }
                String cols = String.join(", ", row.keySet());
                String marks = String.join(", ", java.util.Collections.nCopies(row.size(), "?"));
                DB.execute(DBRoute.basedata, "INSERT INTO " + t.getName() + " (" + cols + ") VALUES (" + marks + ")", row.values().toArray());
            }
        }
    }
}
