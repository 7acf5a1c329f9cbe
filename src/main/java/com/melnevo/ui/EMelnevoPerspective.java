/*
 * Lists the perspectives of the Melnevo UI. For each one it holds a single
 * MelnevoPerspectiveDescriptor, built in the constructor from the constant name, display name,
 * HTML page, visible and project-specific flags, perspective class, summary, description and a
 * visibility check. Every getter reads from that descriptor. The createLink overloads turn the
 * page name into fragment links of the form page#view/project/path?key=value. BundleContext walks
 * all constants and registers the licensed ones as JavaScript modules, page services and registry
 * entries, and DASHBOARD serves as the default.
 */
package com.melnevo.ui;

import com.melnevo.ui.activity.MelnevoActivityPerspective;
import com.melnevo.ui.admin.MelnevoAdminPerspective;
import com.melnevo.ui.architecture.MelnevoArchitecturePerspective;
import com.melnevo.ui.audit.MelnevoAuditPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;
import com.melnevo.ui.code.MelnevoCodePerspective;
import com.melnevo.ui.compare.MelnevoComparePerspective;
import com.melnevo.ui.dashboard.MelnevoDashboardPerspective;
import com.melnevo.ui.delta.MelnevoDeltaPerspective;
import com.melnevo.ui.findings.MelnevoFindingsPerspective;
import com.melnevo.ui.issues.MelnevoIssuesPerspective;
import com.melnevo.ui.metrics.MelnevoMetricsPerspective;
import com.melnevo.ui.project.MelnevoProjectsPerspective;
import com.melnevo.ui.reviews.MelnevoReviewsPerspective;
import com.melnevo.ui.search.MelnevoSearchPerspective;
import com.melnevo.ui.system.MelnevoSystemPerspective;
import com.melnevo.ui.tasks.MelnevoTasksPerspective;
import com.melnevo.ui.user.MelnevoUserPerspective;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Perspectives of the Melnevo UI.
 */
public enum EMelnevoPerspective {

	/** Dashboard perspective */
	DASHBOARD("Dashboard", "dashboard.html", true, false, MelnevoDashboardPerspective.class,
			"Provides an overview of the quality of your code base.",
			"Use trends and visualizations to get a birds-eye view of your project's"
					+ " quality and evolution. Compare the quality status of multiple"
					+ " projects with each other and monitor progress on your projects."
					+ " Drill down to the source of your quality defects by narrowing"
					+ " visualizations to individual directories or components,"
					+ " down to individual files."),

	/** Activity perspective */
	ACTIVITY("Activity", "activity.html", true, true, MelnevoActivityPerspective.class,
			"Browse recent activities and events in your development environment.",
			"Lists recent commits and changes to your projects. Determine the"
					+ " code churn and inspect new and resolved findings and clones"
					+ " for each change."
					+ " Apply filters to further aggregate the change information."),

	/** Findings perspective */
	FINDINGS("Findings", "findings.html", true, true, MelnevoFindingsPerspective.class,
			"Analyze the quality defects found in your code base.",
			"Search, list, and filter the clones and findings in your projects."
					+ " Manage applicability and priority of findings and delegate findings"
					+ " to your team mates. Track the progress of removal of findings."),

	/** Metrics perspective */
	METRICS("Metrics", "metrics.html", true, true, MelnevoMetricsPerspective.class,
			"Explore analyzed source code and metrics.",
			"View metrics for your code, architecture, and non-code metrics."
					+ "Browse the source code along the directory structure."
					+ "Find quality hot-spots in your code base and view clones and findings "
					+ "in the context of the source code."),

	/** Code perspective */
	CODE("Code", "code.html", false, true, MelnevoCodePerspective.class,
			"Explore analyzed source code and metrics.",
			"Code centric view of metrics, clones, and findings."
					+ " Browse the source code along the directory structure."
					+ " Find quality hot-spots in your code base and view clones and findings"
					+ " in the context of the source code."),

	/** Issues perspective */
	ISSUES("Issues", "issues.html", true, true, MelnevoIssuesPerspective.class, "View issues.",
			"Browse and analyse issues from connected issue trackers."),

	/** Tasks perspective */
	TASKS("Tasks", "tasks.html", true, true, MelnevoTasksPerspective.class, "Manage quality tasks.",
			"Group related findings and assign them as tasks to users."
					+ " Edit and resolve these tasks."),

	/** Audit perspective */
	AUDIT("Audit", "audit.html", true, true, MelnevoAuditPerspective.class, "Audit support.",
			"Functionality used for simplifying common tasks during audits."),

	/** Compare perspective */
	COMPARE("Compare", "compare.html", false, false, MelnevoComparePerspective.class, "Compare code files.", ""),

	/** Architecture perspective */
	ARCHITECTURE("Architecture", "architecture.html", true, true, MelnevoArchitecturePerspective.class,
			"Ensure architectural conformance of your projects. ",
			"Explore the conformance of your project's code base to an architecture specification."
					+ " Inspect dependency violations and drill-down to violating source code."),

	/** Delta baseline-delta perspective */
	DELTA("Delta", "delta.html", true, true, MelnevoDeltaPerspective.class,
			"Perform baseline-delta analyses. ",
			"Compare the changes in metric values and get an overview of added/removed"
					+ " findings for two different snapshots of your code base."),

	/** Projects perspective */
	PROJECTS("Projects", "project.html", true, false, MelnevoProjectsPerspective.class, "Manage Melnevo projects.",
			"Create and configure projects and analysis configurations.",
			permissions -> permissions.mayConfigureProjects()),

	/** System perspective */
	SYSTEM("System", "system.html", true, false, MelnevoSystemPerspective.class, "View Melnevo status.",
			"Inspect logs, execution status and system information.",
			permissions -> permissions.mayViewSystemStatus()),

	/** Admin perspective */
	ADMIN("Admin", "admin.html", true, false, MelnevoAdminPerspective.class, "Manage your melnevo instance.",
			"Configure users and permissions.", permissions -> permissions.hasAdminUsersPermission()),

	/** Search page */
	SEARCH("Search", "search.html", false, false, MelnevoSearchPerspective.class, "Search for code and artefacts.",
			""),

	/** User page */
	USER("Users", "user.html", false, false, MelnevoUserPerspective.class,
			"Display and edit information of system users.", ""),

	/** Reviews perspective */
	REVIEWS("Reviews", "reviews.html", false, true, MelnevoReviewsPerspective.class, "View reviews.", "");

	/**
	 * The default perspective.
	 */
	public static final EMelnevoPerspective DEFAULT = DASHBOARD;

	/** The plain descriptor class */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;

	/** Private constructor */
	private EMelnevoPerspective(String displayName, String page,
			boolean visible, boolean projectSpecific, Class<? extends MelnevoPerspectiveBase> perspectiveClass,
			String shortSummary, String description) {
		// Perspectives built through this constructor are visible to any permissions; only
		// PROJECTS, SYSTEM and ADMIN pass their own check, and each of those tests one permission
		// method.
		this(displayName, page, visible, projectSpecific, perspectiveClass, shortSummary, description,
				permissions -> true);
	}

	/** Private constructor */
	private EMelnevoPerspective(String displayName, String page,
			boolean visible, boolean projectSpecific, Class<? extends MelnevoPerspectiveBase> perspectiveClass,
			String shortSummary, String description,
			MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck visibilityCheck) {
		// name() gives the constant's identifier, such as "PROJECTS", which is stored apart from
		// the display name and the page. The page is not derived from it: PROJECTS uses
		// "project.html", and USER shows "Users".
		perspectiveDescriptor = new MelnevoPerspectiveDescriptor(name(), displayName, page, visible, projectSpecific,
				shortSummary, description, perspectiveClass, visibilityCheck);
	}

	/** See {@link #perspectiveDescriptor}. */
	public String getDisplayName() {
		// Like the other getters, this one only reads the descriptor; the enum keeps no other
		// per-constant state.
		return perspectiveDescriptor.getDisplayName();
	}

	/**
	 * Returns the page name on which the perspective is visible for the HTTP
	 * service.
	 */
	public String getHtmlPageName() {
		// BundleContext uses this page, for example "findings.html", as the name of the global
		// service for the perspective class, and createLink starts every link with it.
		return perspectiveDescriptor.getPage();
	}

	/** See {@link #perspectiveDescriptor}. */
	public boolean isVisible() {
		// The flag is false for CODE, COMPARE, SEARCH, USER and REVIEWS and true for every other
		// constant.
		return perspectiveDescriptor.isVisible();
	}

	/** See {@link #perspectiveDescriptor}. */
	public boolean isProjectSpecific() {
		// For example, FINDINGS, METRICS, CODE and REVIEWS are project-specific, while DASHBOARD,
		// PROJECTS, SYSTEM, ADMIN, COMPARE, SEARCH and USER are not.
		return perspectiveDescriptor.isProjectSpecific();
	}

	/** See {@link #perspectiveDescriptor}. */
	public String getShortSummary() {
		return perspectiveDescriptor.getShortSummary();
	}

	/** See {@link #perspectiveDescriptor}. */
	public String getDescription() {
		// Empty for COMPARE, SEARCH, USER and REVIEWS.
		return perspectiveDescriptor.getDescription();
	}

	/** See {@link #perspectiveDescriptor}. */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		// BundleContext registers this class both as a JavaScript module and as a global service.
		return perspectiveDescriptor.getPerspectiveClass();
	}

	/**
	 * Constructs a link for a deep-link in a specific perspective.
	 * 
	 * @param viewName
	 *            The view name.
	 * @param project
	 *            The project.
	 * @param uniformPath
	 *            The uniform path.
	 * @param arguments
	 *            Arguments for the deep-link.
	 */
	public String createLink(String viewName, String project, String uniformPath, PairList<String, String> arguments) {
		// Worked example: FINDINGS.createLink("list", "p1", "src/A.java", pairs a=1 and b=2) gives
		// "findings.html#list/p1/src/A.java?a=1&b=2". The "#" is always written, even when every
		// other argument is null.
		StringBuilder sb = new StringBuilder();
		sb.append(getHtmlPageName());
		sb.append("#");
		// With a null view but a project, the fragment starts with a slash, as in "code.html#/p1".
		if (viewName != null) {
			sb.append(viewName);
		}
		// The uniform path is appended only under a project; with a null project it is dropped.
		if (project != null) {
			sb.append("/");
			sb.append(project);
			if (uniformPath != null) {
				sb.append("/");
				sb.append(uniformPath);
			}
		}
		if (arguments != null) {
			// The first pair opens the query with "?", and later pairs are joined with "&"; an
			// empty list adds nothing. Keys and values are written as given, without escaping.
			for (int i = 0; i < arguments.size(); i++) {
				if (i == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(arguments.getFirst(i));
				sb.append("=");
				sb.append(arguments.getSecond(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Constructs a link for a deep-link in a specific perspective.
	 * 
	 * @param viewName
	 *            The view name.
	 * @param arguments
	 *            Arguments for the deep-link.
	 */
	public String createLink(String viewName, PairList<String, String> arguments) {
		// Omits the project and the path, so only the view and the arguments appear, for example
		// "search.html#results?q=x".
		return createLink(viewName, null, null, arguments);
	}

	/**
	 * Constructs a link for a non deep-link perspective.
	 */
	public String createLink() {
		// With every part null, the link is just the page followed by "#", for example
		// "dashboard.html#".
		return createLink(null, null, null, null);
	}

	/** Returns the descriptor */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		// This is the same object that BundleContext adds to the perspective registry for licensed
		// constants.
		return perspectiveDescriptor;
	}
}
