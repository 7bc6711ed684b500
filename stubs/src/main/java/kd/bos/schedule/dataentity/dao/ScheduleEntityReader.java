package kd.bos.schedule.dataentity.dao;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.DeployMainEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployTable;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;

/**
 * Stand-in for the Cosmic scheduler's reader of deploy data: each plan with its jobs (the header job
 * and the job entries) and their task definitions, read row by row from the database.
 */
public class ScheduleEntityReader {
    public static List<DeployScheduleEntity> getDeployDatasByScheduleId(List<String> scheduleIds, Map<String, Object> params) {
        List<DeployScheduleEntity> datas = new ArrayList<>();
        for (String id : scheduleIds) {
            ScheduleMainEntity schedule = read(new ScheduleMainEntity(), id);
            if (schedule == null) {
                continue;
            }
            DeployScheduleEntity data = new DeployScheduleEntity();
            data.setOverride(Boolean.parseBoolean(String.valueOf(params.get("override"))));
            data.setScheduleMainEntity(schedule);
            Set<String> jobIds = new LinkedHashSet<>();
            jobIds.add(schedule.getTables().get(0).getRows().get(0).get("fjob"));
            for (Map<String, String> row : table(schedule, "t_sch_schedule_job").getRows()) {
                jobIds.add(row.get("fjobnumber"));
            }
            Set<String> taskIds = new LinkedHashSet<>();
            for (String jobId : jobIds) {
                JobMainEntity job = jobId == null ? null : read(new JobMainEntity(), jobId);
                if (job != null) {
                    data.getJobMainEntityList().add(job);
                    taskIds.add(job.getTables().get(0).getRows().get(0).get("ftaskclassname"));
                }
            }
            for (String taskId : taskIds) {
                TaskDefineMainEntity task = taskId == null ? null : read(new TaskDefineMainEntity(), taskId);
                if (task != null) {
                    data.getJobTaskMainEntityList().add(task);
                }
            }
            datas.add(data);
        }
        return datas;
    }

    private static DeployTable table(DeployMainEntity e, String name) {
        for (DeployTable t : e.getTables()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return new DeployTable(name);
    }

    /** The entity's rows of each of its tables, or null when its main row is missing. */
    static <T extends DeployMainEntity> T read(T entity, String id) {
        for (String[] key : entity.tableKeys()) {
            DeployTable table = new DeployTable(key[0]);
            DB.query(DBRoute.basedata, "SELECT * FROM " + key[0] + " WHERE " + key[1], new Object[] { id }, rs -> {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
                    }
                    table.getRows().add(row);
                }
                return null;
            });
            if (entity.getTables().isEmpty() && table.getRows().isEmpty()) {
                return null;
            }
            entity.getTables().add(table);
        }
        return entity;
    }
}
