package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

/** Stand-in for the Cosmic scheduler's task interface: the class a job runs. */
public interface Task {
    void execute(RequestContext rc, Map<String, Object> params);
}
