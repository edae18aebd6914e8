/*
 * Maps requested resource paths to handlers and supplies localized strings and image paths for the
 * web desktop. Handlers live in three maps, searched in this order by getResourceHandler:
 * permanent ones registered once, temporary ones that may be replaced, and aged temporary ones
 * held only weakly. Adding or removing a temporary handler also deletes files in the temporary
 * folder that no temporary mask still covers, so the folder contents track the temporary map. The
 * shared default instance registers stylesheet, image and applet jar handlers when the class
 * loads.
 */
package com.renretec.web.resource;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebUtils;
import com.renretec.web.SessionContext;
import com.renretec.web.lang.Res;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class ResourceManager implements StringResources
{
  private static final String JAR_MIME_TYPE = "application/java-archive";

  /**
   * Relative to the web desktop root: createTempFolderPath prefixes it with a real directory,
   * while getTemporaryURL uses it as-is to build request paths.
   */
  public static final String TEMP_DIRECTORY = "style/temp/";
  public static final String IMAGES_DIRECTORY = "style/img/";
  /**
   * Built during class initialisation, so the runtime config from Server must already be
   * available when this class is first loaded.
   */
  public static final ResourceManager DEFAULT_RESOURCE_MANAGER = createDefaultResourceManager();

  /**
   * Once the temporary map holds at least this many entries, the oldest entries beyond this count
   * become candidates for moving to the weak map.
   */
  public static final int MAX_TEMP_HANDLERS = 20;
  /**
   * Age in milliseconds (one minute) that a temporary handler's resource must exceed, measured by
   * its modification time, before the handler is moved out.
   */
  public static final int MAX_HANDLERS_STORE_PERIOD = 60000;
  /**
   * Insertion order matters: lookup returns the first matching mask, so an earlier, broader mask
   * shadows later ones.
   */
  private Map<ResourceMask, ResourceHandler> resourceHandlers = new LinkedHashMap<ResourceMask, ResourceHandler>();
  /**
   * Also insertion-ordered, so the first keys are the oldest temporary handlers; putting an
   * existing mask again keeps its original position.
   */
  private Map<ResourceMask, ResourceHandler> tempResourceHandlers = new LinkedHashMap<ResourceMask, ResourceHandler>();
  /**
   * Entries here can disappear once nothing else holds their mask, so a lookup that reaches this
   * map may find a handler one time and not the next.
   */
  private Map<ResourceMask, ResourceHandler> oldResourceHandlers = new WeakHashMap<ResourceMask, ResourceHandler>();

  @Override
  public String getResourceString(String resourceName)
  {
    // Throws ClassCastException if the bundle holds a non-string under this key; the bundle itself
    // throws MissingResourceException for an unknown key.
    return (String)getResource(resourceName);
  }

  public Object getResource(String resourceName)
  {
    // Looks up in whatever bundle Res returns at call time, so the result follows the bundle
    // current when this is called.
    return getResources().getObject(resourceName);
  }

  public static ResourceManager getDefaultResourceManager()
  {
    return DEFAULT_RESOURCE_MANAGER;
  }

  public static ResourceManager createDefaultResourceManager()
  {
    ResourceManager rm = new ResourceManager();

    // Stylesheets and the three image types use default handlers, and all three image masks share
    // one handler instance.
    rm.addResourceHandler(new FilePatternMask("style/*.css"), new DefaultResourceHandler());
    ResourceHandler imageResourceHandler = new DefaultResourceHandler();
    rm.addResourceHandler(new FilePatternMask("style/img/*.png"), imageResourceHandler);
    rm.addResourceHandler(new FilePatternMask("style/img/*.gif"), imageResourceHandler);
    rm.addResourceHandler(new FilePatternMask("style/img/*.jpg"), imageResourceHandler);

    // Debug mode is on only when the property is exactly "1"; an unset property or any other value
    // selects the installed jar locations.
    String debug = System.getProperty("web.desktop.debug");
    addAppletJarHandlers(rm, Integer.toString(1).equals(debug));

    return rm;
  }

  protected static void addAppletJarHandlers(ResourceManager rm, boolean debugMode)
  {
    // Both branches register the same nine request paths and differ only in where the jars are
    // read from.
    if (debugMode)
    {
      // In debug mode each jar is read from its project build folder beside the home directory,
      // e.g. home H gives H../aggregate-api/aggregate-api.jar.
      String projectsDir = Server.getRuntimeConfig().getHomeDirectory() + "../";

      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api.jar"), new FileResourceHandler(projectsDir + "aggregate-api/aggregate-api.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-api/aggregate-api-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-commons.jar"), new FileResourceHandler(projectsDir + "aggregate-commons/aggregate-commons.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/commons-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-commons/commons-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-components.jar"), new FileResourceHandler(projectsDir + "aggregate-components/aggregate-components.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/components-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-components/components-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-commons.jar"), new FileResourceHandler(projectsDir + "widget-commons/widget-commons.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-libs.jar"), new FileResourceHandler(projectsDir + "widget-commons/widget-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-runtime.jar"), new FileResourceHandler(projectsDir + "widget-runtime/widget-runtime.jar", JAR_MIME_TYPE));
    }
    else
    {
      // Installed jars all sit directly in the home directory, e.g. home H gives
      // Haggregate-api.jar.
      String dir = Server.getRuntimeConfig().getHomeDirectory();
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api.jar"), new FileResourceHandler(dir + "aggregate-api.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api-libs.jar"), new FileResourceHandler(dir + "aggregate-api-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-commons.jar"), new FileResourceHandler(dir + "aggregate-commons.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/commons-libs.jar"), new FileResourceHandler(dir + "commons-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-components.jar"), new FileResourceHandler(dir + "aggregate-components.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/components-libs.jar"), new FileResourceHandler(dir + "components-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-commons.jar"), new FileResourceHandler(dir + "widget-commons.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-libs.jar"), new FileResourceHandler(dir + "widget-libs.jar", JAR_MIME_TYPE));
      rm.addResourceHandler(new FilePatternMask("resource/jars/widget-runtime.jar"), new FileResourceHandler(dir + "widget-runtime.jar", JAR_MIME_TYPE));
    }
  }

  public ResourceBundle getResources()
  {
    return Res.get();
  }

  public long getResourceModificationTime(String name)
  {
    // -1 signals an unknown time when no mask matches; StyleServlet passes this straight back as
    // its last-modified value.
    ResourceHandler rh = getResourceHandler(name);
    if (rh == null)
    {
      return -1;
    }
    return rh.getModificationTime(name);
  }

  public void addResourceHandler(ResourceMask mask, ResourceHandler handler)
  {
    if (mask == null)
    {
      throw new IllegalArgumentException("ResourceMask is null");
    }

    if (handler == null)
    {
      throw new IllegalArgumentException("ResourceHandler is null");
    }

    // Duplicates are judged by the mask's equals and hashCode; a second registration fails instead
    // of replacing, unlike temporary handlers.
    if (resourceHandlers.containsKey(mask))
    {
      throw new IllegalStateException("ResourceHandler for this ResourceMask(" + mask + ") is already registered");
    }

    resourceHandlers.put(mask, handler);
  }

  public void addTemporaryResourceHandler(ResourceMask mask, ResourceHandler handler)
  {
    addTemporaryResourceHandler(null, mask, handler);
  }

  public void addTemporaryResourceHandler(Object resource, ResourceMask mask, ResourceHandler handler)
  {
    if (mask == null)
    {
      throw new IllegalArgumentException("ResourceMask is null");
    }

    if (handler == null)
    {
      throw new IllegalArgumentException("ResourceHandler is null");
    }

    // A mask already present is overwritten silently and keeps its old place in the order.
    tempResourceHandlers.put(mask, handler);
    // Cleanup runs after the put, so files covered by the new mask are kept.
    cleanOldFiles();

    // Handlers moved out here no longer protect their files: later cleanups check only the
    // temporary map and will delete those files.
    moveOldHandlersToWeakMap();

    Logger.getLogger("ag.web").info("Resource hadler added: " + mask);
  }

  // Oldest temporary handlers beyond the limit are moved to a weak map once they are old enough
  private void moveOldHandlersToWeakMap()
  {
    // Below the limit nothing is checked; at exactly the limit the loop below runs zero times.
    if (tempResourceHandlers.size() < MAX_TEMP_HANDLERS)
    {
      return;
    }
    long curTime = System.currentTimeMillis();
    // Copying the keys lets entries be removed from the map during the loop without disturbing the
    // iteration.
    List<ResourceMask> keys = new LinkedList<ResourceMask>(tempResourceHandlers.keySet());
    // Only the oldest size-minus-limit entries are examined, e.g. 23 entries check indexes 0 to 2;
    // any that are too recent stay, so the map can remain above the limit.
    for (int i = 0; i < keys.size() - MAX_TEMP_HANDLERS; i++)
    {
      ResourceMask mask = keys.get(i);
      ResourceHandler handler = tempResourceHandlers.get(mask);

      // Age comes from the handler's modification time for the mask's own path, not from when the
      // handler was registered.
      long time = handler.getModificationTime(mask.getResourcePath());
      if (curTime - time > MAX_HANDLERS_STORE_PERIOD)
      {
        oldResourceHandlers.put(mask, handler);
        tempResourceHandlers.remove(mask);
      }
    }
  }

  private void cleanOldFiles()
  {
    // Only direct children of the temporary folder are examined; files nested in subfolders are
    // not visited.
    String path = createTempFolderPath();
    File dir = new File(path);
    // listFiles gives null when the folder does not exist or is not a directory, which skips both
    // passes.
    File[] files = dir.listFiles();

    if (files != null)
    {
      for (File f : files)
      {
        boolean present = false;
        for (ResourceMask mask : tempResourceHandlers.keySet())
        {
          // A file survives if its absolute path contains any temporary mask's resource path as a
          // substring, e.g. mask path style/temp/123.png keeps .../style/temp/123.png.
          if (f.getAbsolutePath().contains(mask.getResourcePath()))
          {
            present = true;
            break;
          }
        }

        if (!present)
        {
          // Directories are never deleted in this pass; the second pass handles them.
          if (!f.isDirectory())
          {
            f.delete();
          }
        }
      }
    }

    if (files != null)
    {
      // A fresh listing reflects the deletions above; only subfolders that are already empty are
      // removed, since File.delete cannot remove a non-empty directory.
      for (File f : dir.listFiles())
      {
        if (f.isDirectory() && f.list().length == 0)
        {
          f.delete();
        }
      }
    }
  }

  public String createTempFolderPath()
  {
    String debug = System.getProperty("web.desktop.debug");
    // Same debug rule as createDefaultResourceManager: only the exact value "1" selects the debug
    // document base.
    if (debug != null && debug.equals(Integer.toString(1)))
    {
      return WebUtils.getDebugWebDesktopDocBase() + TEMP_DIRECTORY;
    }
    else
    {
      return getDesktopAbsolutePath() + TEMP_DIRECTORY;
    }
  }

  public String getDesktopAbsolutePath()
  {
    // Appends the admin, web and wd folder names to the home directory, ending with a slash so
    // TEMP_DIRECTORY can be appended directly.
    return Server.getRuntimeConfig().getHomeDirectory() + "admin/" + "web/" + "/" + "/wd" + "/";
  }

  public void removeResourceHandler(ResourceMask mask)
  {
    // Only the permanent map is affected; a temporary handler under the same mask stays
    // registered.
    resourceHandlers.remove(mask);
    Logger.getLogger("ag.web").debug("Resource hadler removed: " + mask);
  }

  public void removeTemporaryResourceHandler(ResourceMask mask)
  {
    // Cleanup runs after removal, so files covered only by this mask are deleted at once.
    tempResourceHandlers.remove(mask);
    cleanOldFiles();
    Logger.getLogger("ag.web").debug("Temporary resource hadler removed: " + mask);
  }

  public Map<ResourceMask, ResourceHandler> getResourceHandlers()
  {
    // Read-only live views: later additions and removals show through, but callers cannot modify
    // the maps.
    return Collections.unmodifiableMap(resourceHandlers);
  }

  public Map<ResourceMask, ResourceHandler> getTemporaryResourceHandlers()
  {
    return Collections.unmodifiableMap(tempResourceHandlers);
  }

  public void clearAllResourceHandlers()
  {
    // With every map emptied, cleanup finds no mask to keep any file, so every plain file in the
    // temporary folder is deleted, then its empty subfolders.
    resourceHandlers.clear();
    tempResourceHandlers.clear();
    oldResourceHandlers.clear();

    cleanOldFiles();

    Logger.getLogger("ag.web").debug("Resource hadlers cleared");
  }

  public ResourceHandler getResourceHandler(String name)
  {
    for (Map.Entry<ResourceMask, ResourceHandler> entry : resourceHandlers.entrySet())
    {
      final ResourceMask mask = entry.getKey();
      if (mask != null && mask.matches(name))
      {
        return entry.getValue();
      }
    }

    for (Map.Entry<ResourceMask, ResourceHandler> entry : tempResourceHandlers.entrySet())
    {
      final ResourceMask mask = entry.getKey();
      if (mask != null && mask.matches(name))
      {
        return entry.getValue();
      }
    }

    // Iteration order of the weak map is unspecified, so with overlapping masks, which aged
    // handler answers is not fixed.
    for (Map.Entry<ResourceMask, ResourceHandler> entry : oldResourceHandlers.entrySet())
    {
      final ResourceMask mask = entry.getKey();
      if (mask != null && mask.matches(name))
      {
        return entry.getValue();
      }
    }

    // No match in any map; StyleServlet answers such paths with 404.
    return null;
  }

  public Locale getLocale()
  {
    // Delegates to the static locale of the common resource manager, a different class with the
    // same simple name.
    return com.renretec.aggregate.common.resource.ResourceManager.getLocale();
  }

  // Path helpers

  public static String getIconPath(String iconId)
  {
    // e.g. fr_help gives style/img/fr_help.png.
    return IMAGES_DIRECTORY + iconId + ".png";
  }

  public static String getTemporaryURL(SessionContext sessionContext, String extension, Object resourceObject)
  {
    // The name comes from the object's identity hash code, e.g. hash 12345 with extension png
    // gives style/temp/12345.png, so one object maps to the same URL while it lives.
    String url = ResourceManager.TEMP_DIRECTORY + Integer.toString(System.identityHashCode(resourceObject)) + "." + extension;
    return url;
  }

  // UI resources

  public String getEmptyTab()
  {
    return IMAGES_DIRECTORY + "empty_tab_icon.png";
  }

  public String getZeroIcon()
  {
    return IMAGES_DIRECTORY + "zero.gif";
  }

  public String getCloseFrameIcon()
  {
    return IMAGES_DIRECTORY + "close_frame.gif";
  }

  public String getHelpFrameIcon()
  {
    return getIconPath("fr_help");
  }

  public String getBlueCornerBackground()
  {
    // Returns CSS declarations rather than a bare path.
    return "background-repeat: no-repeat; background-image: url(" + IMAGES_DIRECTORY + "blue_corner.png); background-position: right top;";
  }

  public String getAggLeftSide()
  {
    return IMAGES_DIRECTORY + "agg-leftside.gif";
  }

  public String getAggBackground()
  {
    return IMAGES_DIRECTORY + "agg-background.gif";
  }

  public String getAggLogo()
  {
    return IMAGES_DIRECTORY + "agg-logo.gif";
  }

  public String getAggPicture()
  {
    return IMAGES_DIRECTORY + "agg-picture.gif";
  }

}
