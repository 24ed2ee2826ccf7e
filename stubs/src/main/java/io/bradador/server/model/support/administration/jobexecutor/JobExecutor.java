package io.bradador.server.model.support.administration.jobexecutor;

/**
 * Stand-in for the host's job executor setting: a type only. The job start runs the commands
 * itself, in place of the docker executor.
 */
public class JobExecutor {

}
