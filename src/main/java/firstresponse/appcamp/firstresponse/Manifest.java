/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package firstresponse.appcamp.firstresponse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="firstresponse.appcamp.firstresponse.permission.C2D_MESSAGE";
    }
}
