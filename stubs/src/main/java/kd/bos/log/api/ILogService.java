package kd.bos.log.api;

/** Stand-in for the Cosmic platform's operation log service. */
public interface ILogService {
    void addLog(AppLogInfo logInfo);
}
