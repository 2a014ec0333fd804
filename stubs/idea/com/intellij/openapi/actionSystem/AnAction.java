// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {

	public abstract void actionPerformed(AnActionEvent event);
}
