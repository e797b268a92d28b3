// Stand-in for the install4j API (not served by any registry here): an action that the installer
// runs during installation. Only the members the project's installer action uses.
package com.install4j.api.actions;

import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface InstallAction {

    /**
     * Called once before the action is run.
     */
    void init(Context context);

    /**
     * Runs the action.
     *
     * @return whether the action succeeded
     * @throws UserCanceledException if the user canceled the installation
     */
    boolean install(InstallerContext context) throws UserCanceledException;

    /**
     * Undoes the action when the installation is rolled back; only called if
     * {@link #isRollbackSupported()} is true.
     */
    void rollback(InstallerContext context);

    boolean isRollbackSupported();
}
