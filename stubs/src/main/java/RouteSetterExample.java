// Example of the installer's part for RouteSetter, the installer action that the install4j host calls: an
// installer context answering the variable konnektorIP (first argument), then the action's init and install.
// RouteSetter runs Windows' route.exe; elsewhere it reports that the route could not be set.
import com.install4j.api.context.InstallerContext;

public class RouteSetterExample {

    public static void main(String[] args) throws Exception {
        String konnektorIp = args.length > 0 ? args[0] : "127.0.0.1";
        InstallerContext context = name -> "konnektorIP".equals(name) ? konnektorIp : null;
        RouteSetter routeSetter = new RouteSetter();
        routeSetter.init(context);
        System.out.println("install: " + routeSetter.install(context));
    }
}
