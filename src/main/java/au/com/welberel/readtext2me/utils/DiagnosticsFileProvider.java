/*
 * A FileProvider subclass that adds nothing; all behavior comes from the support library.
 */
package au.com.welberel.readtext2me.utils;

import android.support.v4.content.FileProvider;

public class DiagnosticsFileProvider extends FileProvider {
}
