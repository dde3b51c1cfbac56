/*
 * Loads a drawable by resource id, first through AppCompat's resource loader. When that loader is
 * unavailable or cannot find the id, it falls back to the framework Resources with an explicit
 * theme. Both public overloads funnel into one private method that picks the path. The volatile
 * static flag is shared by every caller in the process, so one missing-class failure switches all
 * later calls to the fallback. A resource context from another package that the AppCompat path
 * rejects with IllegalStateException is served by ContextCompat instead.
 */
package com.bumptech.glide.load.resource.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;

/**
 * Loads {@link Drawable Drawables} from a resource {@link Context}, using the given theme or,
 * when none is given, the theme of that resource context.
 */
public final class DrawableDecoderCompat {

  /**
   * Once AppCompat is found missing this stays false for the whole process, and later calls go
   * straight to loadDrawableV4.
   */
  private static volatile boolean shouldCallAppCompatResources = true;

  public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
    // The one context serves both as caller and as resource source.
    return getDrawable(context, context, id, theme);
  }

  public static Drawable getDrawable(Context context, Context resourceContext,
      int id) {
    // A null theme makes the fallback path use the resource context's own theme.
    return getDrawable(context, resourceContext, id, /*theme=*/ null);
  }

  /**
   * context only decides, by package name, whether an IllegalStateException is rethrown; the
   * drawable itself always comes from resourceContext.
   */
  private static Drawable getDrawable(
      Context context, Context resourceContext, int id, Resources.Theme theme) {
    try {
      if (shouldCallAppCompatResources) {
        return loadDrawableV7(resourceContext, id, theme);
      }
    } catch (NoClassDefFoundError e) {
      // AppCompat is not on the classpath.
      shouldCallAppCompatResources = false;
    } catch (IllegalStateException e) {
      // Rethrow for the own package; otherwise load directly from the resource context.
      if (!context.getPackageName().equals(resourceContext.getPackageName())) {
        // This path applies no theme at all, neither the given one nor a wrapper.
        return ContextCompat.getDrawable(resourceContext, id);
      }
      throw e;
    } catch (Resources.NotFoundException e) {
      // Fall through to loading from the resource context's Resources.
    }
    // Reached after a NoClassDefFoundError, a NotFoundException, or once the flag is false.
    Resources.Theme localTheme = (theme == null) ? resourceContext.getTheme() : theme;
    return loadDrawableV4(resourceContext, id, localTheme);
  }

  private static Drawable loadDrawableV7(Context context, int id, Resources.Theme theme) {
    // Wraps the context only when a theme is given; otherwise the context's own theme applies.
    Context localContext = theme == null ? context : new androidx.appcompat.view.ContextThemeWrapper(context, theme);
    return androidx.appcompat.content.res.AppCompatResources.getDrawable(localContext, id);
  }

  private static Drawable loadDrawableV4(Context context, int id, Resources.Theme theme) {
    return ResourcesCompat.getDrawable(context.getResources(), id, theme);
  }
}
