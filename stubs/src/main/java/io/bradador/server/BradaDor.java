package io.bradador.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.server.annotation.Editable;
import io.bradador.server.buildspec.step.Step;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.entitymanager.ProjectManager;
import io.bradador.server.entitymanager.PullRequestManager;
import io.bradador.server.model.Build;
import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.subscription.DefaultSubscriptionManager;
import io.bradador.server.web.BradaDorWebApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for the host server that loads the plug-in: a plain registry of the instances that the
 * plug-in asks for, and the two starts.
 * <ul>
 * <li><code>job &lt;workspace&gt; &lt;steps.json&gt;</code> validates the steps of the file and runs
 * their actions in the workspace, in place of a job executor</li>
 * <li><code>web &lt;port&gt; &lt;data.json&gt;</code> loads the projects and pull requests of the file
 * and serves the pages on localhost until stopped</li>
 * </ul>
 */
public class BradaDor {

	private static final Map<Class<?>, Object> instances = new HashMap<>();
	
	static {
		instances.put(ObjectMapper.class, new ObjectMapper());
		instances.put(EESubscriptionManager.class, new DefaultSubscriptionManager());
		instances.put(ProjectManager.class, new ProjectManager());
		instances.put(PullRequestManager.class, new PullRequestManager());
	}
	
	public static <T> T getInstance(Class<T> type) {
		return type.cast(instances.get(type));
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("job")) {
			System.exit(runJob(new File(args[1]), new File(args[2])));
		} else if (args.length == 3 && args[0].equals("web")) {
			serve(Integer.parseInt(args[1]), new File(args[2]));
		} else {
			System.err.println("Usage: job <workspace> <steps.json> | web <port> <data.json>");
			System.exit(2);
		}
	}
	
	/**
	 * Returns the exit code: 0 when the job is successful, 1 when it fails, 2 when a step is invalid.
	 */
	public static int runJob(File workspace, File stepsFile) throws Exception {
		List<Step> steps = getInstance(ObjectMapper.class).readValue(stepsFile, new TypeReference<List<Step>>() {});
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		TaskLogger logger = new TaskLogger();
		Build build = new Build(workspace);
		List<Action> actions = new ArrayList<>();
		for (Step step: steps) {
			Editable editable = step.getClass().getAnnotation(Editable.class);
			logger.log("Step: " + (editable != null && editable.name().length() != 0? editable.name(): step.getClass().getSimpleName()));
			if (editable != null && editable.descriptionProvider().length() != 0) {
				Method method = step.getClass().getDeclaredMethod(editable.descriptionProvider());
				method.setAccessible(true);
				logger.log(String.valueOf(method.invoke(null)));
			}
			Set<ConstraintViolation<Step>> violations = validator.validate(step);
			if (!violations.isEmpty()) {
				for (ConstraintViolation<Step> violation: violations) {
					String path = violation.getPropertyPath().toString();
					logger.log(TaskLogger.wrapWithAnsiError("Invalid step: " + (path.length() != 0? path + ": ": "") + violation.getMessage()));
				}
				return 2;
			}
			actions.add(step.getAction(build, null, null, null));
		}
		if (Action.execute(actions, workspace, logger)) {
			logger.log("Job SUCCESSFUL");
			return 0;
		} else {
			logger.log("Job FAILED");
			return 1;
		}
	}
	
	private static void serve(int port, File dataFile) throws Exception {
		load(dataFile);
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		WicketFilter filter = new WicketFilter(new BradaDorWebApplication());
		filter.setFilterPath("");
		context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.start();
		System.out.println("Serving on http://localhost:" + port + "/projects/<project id>/pulls");
		server.join();
	}
	
	private static void load(File dataFile) throws IOException {
		ObjectMapper mapper = getInstance(ObjectMapper.class);
		JsonNode data = mapper.readTree(dataFile);
		for (JsonNode node: data.path("projects"))
			getInstance(ProjectManager.class).save(mapper.treeToValue(node, Project.class));
		for (JsonNode node: data.path("pullRequests"))
			getInstance(PullRequestManager.class).save(mapper.treeToValue(node, PullRequest.class));
	}
	
}
