/*
 * Holds the custom permission name string as a constant nested under a permission class.
 */
package au.com.welberel.readtext2me;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "au.com.welberel.readtext2me.permission.C2D_MESSAGE";
    }
}
