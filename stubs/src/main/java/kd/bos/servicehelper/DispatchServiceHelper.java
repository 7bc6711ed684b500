package kd.bos.servicehelper;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskType;

/**
 * Stand-in for the Cosmic platform's service dispatcher: calls an app's named service. Only the
 * scheduler's SchTaskFormService.getTaskType is served: a class TypesContainer can create and that
 * is a Task supports rescheduling; anything else does not.
 */
public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if ("SchTaskFormService".equals(serviceName) && "getTaskType".equals(methodName)) {
            String className = (String) params[0];
            boolean isTask;
            try {
                isTask = TypesContainer.createInstance(className) instanceof Task;
            } catch (RuntimeException e) {
                isTask = false;
            }
            return new TaskType(className, isTask);
        }
        throw new KDException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
