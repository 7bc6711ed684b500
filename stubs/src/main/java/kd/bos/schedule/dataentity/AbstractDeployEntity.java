package kd.bos.schedule.dataentity;

/** Stand-in for the Cosmic scheduler's deployable item (a plan with its jobs and task definitions, or a script). */
public abstract class AbstractDeployEntity {
}
