// Stand-in for the install4j API (not served by any registry here): the context of a running
// installation, giving access to the installer variables (e.g. values the user entered).
package com.install4j.api.context;

public interface InstallerContext extends Context {

    /**
     * @return the value of the installer variable, or null if it is not set
     */
    Object getVariable(String variableName);
}
