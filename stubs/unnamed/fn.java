/*
 * Stand-in for the image library's module interface (its obfuscated name is kept: MyGlideModule
 * implements it). The manifest names a module by meta-data with the value "GlideModule"; the
 * library calls a(Context, ad) before it is built and a(Context, ac) once it is.
 */
package unnamed;

import android.content.Context;

public interface fn {

    void a(Context context, ad builder);

    void a(Context context, ac library);
}
