// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.actionSystem;

public class AnActionEvent {

	private final DataContext dataContext;

	public AnActionEvent(DataContext dataContext) {
		this.dataContext = dataContext;
	}

	public DataContext getDataContext() {
		return dataContext;
	}
}
