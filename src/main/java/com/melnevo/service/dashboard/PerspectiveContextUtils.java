package com.melnevo.service.dashboard;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

public class PerspectiveContextUtils {

    /**
     * Retrieves the available projects and the initial projects for the given
     * user. The projects depend on the permissions of the user and the state of
     * the analysis. The projects are added to the given lists.
     */
    public static void populateProjects(List<String> projects, List<String> initialProjects, ISolmeRioServiceInfo info)
            throws StorageException {
        // Every visible project goes into exactly one of the two lists.
        for (String project : info.getPermissions().getVisibleProjects(info.getGlobalStorageSystem(), true)) {
            // Only INITIAL_ANALYSIS counts as initial. Any other state, including states other
            // than finished, ends up in the projects list.
            if (getAnalysisState(project, info) == EAnalysisState.INITIAL_ANALYSIS) {
                initialProjects.add(project);
            } else {
                projects.add(project);
            }
        }
    }

    /** Retrieve the analysis state of the given project or alias */
    private static EAnalysisState getAnalysisState(String projectOrAlias, ISolmeRioServiceInfo info) throws StorageException {
        // The project index is reopened for each project this method is called for.
        ProjectIndex projectIndex = info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

        // Names from the visibility list may be aliases, so they are resolved to the project ID
        // before the project storage is opened.
        String projectId = projectIndex.resolveAlias(projectOrAlias);
        SchemaAwareStorageSystem projectStorageSystem = IndexUtils
                .openProjectStorageSystem(info.getRootStorageSystem(), projectId);
        return projectStorageSystem.openProjectIndex(AnalysisProgressIndex.class, null)
                .getAnalysisState();
    }
}
