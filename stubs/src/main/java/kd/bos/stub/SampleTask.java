package kd.bos.stub;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.Task;

/** A task class of the stand-in that a task definition or job can name from the console host: it logs its parameters. */
public class SampleTask implements Task {
    private static final Log log = LogFactory.getLog(SampleTask.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) {
        log.info("SampleTask ran for user " + rc.getUserId() + " with " + params);
    }
}
