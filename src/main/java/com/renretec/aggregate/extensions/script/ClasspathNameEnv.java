/*
 * Answers the Eclipse compiler's lookups from a class loader's resources instead of from a
 * file-system classpath. Every type query is joined into a dotted name, turned into a .class
 * resource path and, when found, parsed with ClassFileReader. A package query succeeds when no
 * class resource has that name. Nothing is cached, so each lookup reads the resource again.
 */
package com.renretec.aggregate.extensions.script;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;

/**
 * Name environment of the script compiler: types are read as class files from the given class
 * loader, so scripts see exactly the classes that the loader running them sees.
 */
public class ClasspathNameEnv implements INameEnvironment
{
  private static final String CLASS_FILE_EXTENSION = ".class";

  private final ClassLoader classLoader;

  public ClasspathNameEnv(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  public NameEnvironmentAnswer findType(char[][] compoundTypeName)
  {
    // A compound name such as {java, util, List} becomes java.util.List.
    return findType(join(compoundTypeName, null));
  }

  public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName)
  {
    return findType(join(packageName, typeName));
  }

  /**
   * A name is a package when no class of that full name can be loaded, so a type never hides
   * behind a package of the same name.
   */
  public boolean isPackage(char[][] parentPackageName, char[] packageName)
  {
    String name = join(parentPackageName, packageName);
    // An empty name, or one whose last part starts with a capital (e.g. Map in java.util.Map), is
    // never treated as a package, following Java naming conventions.
    if (name.isEmpty() || Character.isUpperCase(packageName[0]))
    {
      return false;
    }
    return classLoader.getResource(toResourceName(name)) == null;
  }

  public void cleanup()
  {
  }

  private NameEnvironmentAnswer findType(String className)
  {
    InputStream is = classLoader.getResourceAsStream(toResourceName(className));
    // A null answer tells the compiler the type does not exist.
    if (is == null)
    {
      return null;
    }
    try
    {
      ClassFileReader reader = ClassFileReader.read(is, className, true);
      return new NameEnvironmentAnswer(reader, null);
    }
    catch (ClassFormatException | IOException ex)
    {
      // A corrupt or unreadable class file is treated like a missing one.
      return null;
    }
    finally
    {
      try
      {
        // The stream is closed on every path; an error on close is ignored because the answer has
        // already been built.
        is.close();
      }
      catch (IOException ex)
      {
      }
    }
  }

  private static String toResourceName(String className)
  {
    return className.replace('.', '/') + CLASS_FILE_EXTENSION;
  }

  private static String join(char[][] parts, char[] last)
  {
    StringBuilder sb = new StringBuilder();
    if (parts != null)
    {
      for (char[] part : parts)
      {
        if (sb.length() > 0)
        {
          sb.append('.');
        }
        sb.append(part);
      }
    }
    if (last != null)
    {
      if (sb.length() > 0)
      {
        sb.append('.');
      }
      sb.append(last);
    }
    return sb.toString();
  }
}
