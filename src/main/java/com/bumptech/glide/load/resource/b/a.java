package com.bumptech.glide.load.resource.b;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;

/**
 * Loads {@link Drawable Drawables} from a resource {@link Context}, using the given theme or,
 * when none is given, the theme of that resource context.
 */
public final class a {

  /**
   * Once AppCompat is found missing this stays false for the whole process, and later calls go
   * straight to c.
   */
  private static volatile boolean a_4 = true;

  public static Drawable a(Context context, int id, Resources.Theme theme) {
    // The one context serves both as caller and as resource source.
    return a(context, context, id, theme);
  }

  public static Drawable a(Context context, Context resourceContext,
      int id) {
    // A null theme makes the fallback path use the resource context's own theme.
    return a(context, resourceContext, id, /*theme=*/ null);
  }

  private static Drawable a(
      Context context, Context resourceContext, int id, Resources.Theme theme) {
    try {
      if (a_4) {
        return b(resourceContext, id, theme);
      }
    } catch (NoClassDefFoundError e) {
      // AppCompat is not on the classpath.
      a_4 = false;
    } catch (IllegalStateException e) {
      // Rethrow for the own package; otherwise load directly from the resource context.
      if (!context.getPackageName().equals(resourceContext.getPackageName())) {
        return ContextCompat.getDrawable(resourceContext, id);
      }
      throw e;
    } catch (Resources.NotFoundException e) {
      // Fall through to loading from the resource context's Resources.
    }
    // Reached after a NoClassDefFoundError, a NotFoundException, or once the flag is false.
    Resources.Theme localTheme = (theme == null) ? resourceContext.getTheme() : theme;
    return c(resourceContext, id, localTheme);
  }

  private static Drawable b(Context context, int id, Resources.Theme theme) {
    // Wraps the context only when a theme is given; otherwise the context's own theme applies.
    Context localContext = theme == null ? context : new androidx.appcompat.view.ContextThemeWrapper(context, theme);
    return androidx.appcompat.content.res.AppCompatResources.getDrawable(localContext, id);
  }

  private static Drawable c(Context context, int id, Resources.Theme theme) {
    return ResourcesCompat.getDrawable(context.getResources(), id, theme);
  }
}
