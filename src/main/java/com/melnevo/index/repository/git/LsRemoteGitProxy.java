package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.util.FileUtils;

/**
 * Provides an ls-remote command for checking a remote repository without cloning it. Optionally, the command is
 * run from a temporary local dummy repository (some transports and configurations need a local repository); the
 * dummy is deleted on {@link #close()}.
 */
public class LsRemoteGitProxy implements AutoCloseable {

	/** The local dummy repository (null if none is used). */
	private final Git dummyGit;

	/** The directory of the dummy repository (null if none is used). */
	private final File dummyDirectory;

	/**
	 * Constructor.
	 *
	 * @param repositoryIdentifier
	 *            identifier of the checked repository, used to name the dummy directory.
	 * @param createLocalDummy
	 *            whether to run the command from a temporary local repository.
	 */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) throws IOException, GitAPIException {
		if (!createLocalDummy) {
			dummyGit = null;
			dummyDirectory = null;
			return;
		}
		// Characters other than letters, digits, '_' and '-' become '_' so the prefix is valid in
		// a directory name, e.g. "org/repo" gives "ls-remote-org_repo". A null identifier becomes
		// "null".
		String prefix = "ls-remote-" + String.valueOf(repositoryIdentifier).replaceAll("[^A-Za-z0-9_-]", "_");
		dummyDirectory = Files.createTempDirectory(prefix).toFile();
		dummyGit = Git.init().setDirectory(dummyDirectory).call();
	}

	/** Returns a new ls-remote command. */
	public LsRemoteCommand lsRemote() {
		if (dummyGit == null) {
			// Without a dummy, the command runs with no local repository at all.
			return Git.lsRemoteRepository();
		}
		return dummyGit.lsRemote();
	}

	/** Closes and deletes the dummy repository, if any. */
	@Override
	public void close() throws IOException {
		if (dummyGit == null) {
			return;
		}
		// The repository is closed before its directory is deleted, and RETRY repeats failed
		// deletions.
		dummyGit.close();
		FileUtils.delete(dummyDirectory, FileUtils.RECURSIVE | FileUtils.RETRY);
	}
}
