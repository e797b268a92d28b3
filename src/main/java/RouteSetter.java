/*
 * Install4j action that adds a persistent Windows route. The target is the fd.ip value from
 * EnvironmentProperties with a /15 suffix, and the gateway is the installer variable konnektorIP.
 * install delegates to setRoute, which turns any failure into a false result and prints the reason
 * to standard output.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RouteSetter implements InstallAction {

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        return setRoute(context);
    }

    /**
     * Any exception is caught here, so the installer receives false instead of an exception. This
     * includes a ClassCastException when konnektorIP is not a String and the exit-code exception
     * thrown by addPermanentRouteEntry.
     */
    private boolean setRoute(InstallerContext installerContext) {

        try {
            final String konnektorIP = (String) installerContext.getVariable("konnektorIP");
            addPermanentRouteEntry(konnektorIP);
            System.out.println("IP route set");

            return true;
        }
        catch (Exception e) {
            System.out.println(String.format("%1$s %2$s", "The IP route could not be set: ", e.getMessage()));
            return false;
        }
    }

    private void addPermanentRouteEntry(String konnektorIP) throws Exception {

        // Example: an fd.ip value A yields the target string "A/15".
        final String target = String.format("%1$s/15", EnvironmentProperties.getInstance().getFachdienstIp());

        // route.exe is started directly so that the arguments are not interpreted by a shell
        final ProcessBuilder builder = new ProcessBuilder(
                "C:\\Windows\\System32\\route.exe", "-p", "ADD", target, String.valueOf(konnektorIP));

        // Merging stderr into stdout lets the single reader below drain all of the process output.
        builder.redirectErrorStream(true);

        final Process process = builder.start();
        final BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        String line;

        // Output is read to end of stream before waitFor, so route.exe cannot block on a full
        // output pipe while this thread waits for it to end.
        while (true) {
            line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            System.out.println(line);
        }

        // A failed route.exe (for example a wrong address or missing admin rights) ends with a
        // code other than 0, which setRoute reports as false.
        final int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("route.exe exited with code " + exitCode);
        }
    }

    @Override
    public void rollback(InstallerContext installerContext) {

    }

    @Override
    public boolean isRollbackSupported() {
        return false;
    }
}
