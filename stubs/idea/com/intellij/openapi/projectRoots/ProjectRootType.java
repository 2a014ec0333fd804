// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.projectRoots;

public enum ProjectRootType {
	SOURCE
}
