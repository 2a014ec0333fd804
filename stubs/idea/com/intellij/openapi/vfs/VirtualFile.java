// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file by its path as IDEA names it (a jar root ends in "!/").
 */
public class VirtualFile {

	private final String path;

	public VirtualFile(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public VirtualFile getParent() {
		String parent = new File(path).getParent();
		return parent == null ? null : new VirtualFile(parent);
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(path);
	}
}
