/*
 * Compiles one Java source string in memory with the Eclipse JDT batch compiler and loads the
 * resulting class. The placeholder is replaced and the package line removed first, and the source
 * is written to a scripts folder under the home directory. Types the script refers to are looked
 * up through a name environment backed by the given or context class loader. Every produced class
 * file goes into a new ByteClassLoader, which then loads the class named after the script. Compile
 * errors surface as ScriptException.
 */
package com.renretec.aggregate.extensions.script;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

public class ScriptCompiler
{
  private static final String JAVA_FILE_EXTENSION = ".java";
  /**
   * Without MULTILINE, ^ matches only at the start of the text, so only a package declaration
   * before any other content is removed.
   */
  public static final String PACKAGE_PATTERN = "^\\s*package\\s+[a-zA_Z_][\\.\\w]*;";
  /**
   * Token in script text that is replaced by the requested class name.
   */
  public static final String SCRIPT_CLASS_NAME_PATTERN = "%ScriptClassNamePattern%";

  private final String homeDirectory;
  
  public static Object compile(final String code, final String className, final String directory) throws IOException,
      ScriptException, InstantiationException, IllegalAccessException
  {
    return compile(code, className, directory, null);
  }
  
  public static Object compile(String code, final String className, final String directory, final ClassLoader baseClassLoader) throws IOException,
      ScriptException, InstantiationException, IllegalAccessException
  {

    code = code.replace(SCRIPT_CLASS_NAME_PATTERN, className);
    final ScriptCompiler compiler = new ScriptCompiler(directory);
    final Class compiledImplementation = compiler.compile(className, code, baseClassLoader);
    // The compiled class needs an accessible no-argument constructor, or newInstance throws.
    final Object scriptObject = compiledImplementation.newInstance();
    return scriptObject;
  }

  public ScriptCompiler(final String homeDirectory)
  {
    this.homeDirectory = homeDirectory;
  }

  public Class compile(final String scriptClassName, final String text) throws IOException, ScriptException
  {
    return compile(scriptClassName, text, (ClassLoader) null);
  }
  
  public Class compile(final String scriptClassName, String text, final ClassLoader baseClassLoader) throws IOException, ScriptException
  {
    text = text.replace(SCRIPT_CLASS_NAME_PATTERN, scriptClassName);
    // Removing the package puts the class in the default package, so the plain script class name
    // is its full binary name for loadClass below.
    text = text.replaceAll(PACKAGE_PATTERN, "");
    
    // The home directory is concatenated without a separator, so it must end in one; "/data/"
    // gives "/data/scripts/".
    final String scriptsDirectory = this.homeDirectory + "scripts/";
    final File scriptsDir = new File(scriptsDirectory);
    scriptsDir.mkdirs();
    final File javaFile = new File(scriptsDirectory + scriptClassName + JAVA_FILE_EXTENSION);
    // Overwrites any earlier file for this class name. The compiler reads the source from text,
    // and the file path only labels the compilation unit.
    final FileWriter fw = new FileWriter(javaFile, false);
    fw.append(text);
    fw.close();

    final ClassLoader currentClassLoader =  baseClassLoader == null ? Thread.currentThread().getContextClassLoader() : baseClassLoader;
    final INameEnvironment env = new ClasspathNameEnv(currentClassLoader);
    final CompilationUnit compilationUnit = new CompilationUnit(text.toCharArray(), javaFile.getAbsolutePath(),
        "UTF-8");
    final Collection<CompilationUnit> units = Arrays.asList(compilationUnit);

    try
    {
      // A new loader per call lets the same class name be compiled again without a
      // duplicate-definition clash.
      final ByteClassLoader byteClassLoader = new ByteClassLoader(currentClassLoader);
      final Collection<ClassFile> finalClasses = getCompiledUnits(units, env);
      for (final ClassFile classFile : finalClasses)
      {
        final byte[] bytes = classFile.getBytes();
        // With no package, the first compound-name segment is the class name under which the bytes
        // are stored.
        byteClassLoader.addClass(new String(classFile.getCompoundName()[0]), bytes);
      }
      final Class cls = byteClassLoader.loadClass(scriptClassName);
      return cls;
    } catch (final ClassNotFoundException e)
    {
      throw new ScriptException(Cres.get().getString("scrScriptCompilationFailed") + ": " + e.getMessage(), e);
    }
  }

  public static Collection<ClassFile> getCompiledUnits(final Collection<CompilationUnit> units, final INameEnvironment enviroment)
      throws ScriptException
  {
    // One result slot per unit, filled by the requestor in the order the compiler reports results.
    final CompilationResult[] compilationResultFinal = new CompilationResult[units.size()];
    ICompilerRequestor requestor = new ICompilerRequestor()
    {
      int resultIndex = 0;

      public void acceptResult(final CompilationResult result)
      {
        compilationResultFinal[resultIndex++] = result;
      }
    };
    CompilerOptions compilerOptions = new CompilerOptions();

    // Java 7 level (class file major version 51 << 16)
    compilerOptions.sourceLevel = 3342336L;
    compilerOptions.originalComplianceLevel = 3342336L;
    compilerOptions.originalSourceLevel = 3342336L;
    
    org.eclipse.jdt.internal.compiler.Compiler compiler = new org.eclipse.jdt.internal.compiler.Compiler(enviroment,
        DefaultErrorHandlingPolicies.exitAfterAllProblems(), compilerOptions, requestor,
        new DefaultProblemFactory());
        compiler.compile(units.toArray(new CompilationUnit[units.size()]));
        Collection<ClassFile> classes = new ArrayList<ClassFile>();
        for (CompilationResult compilationResult : compilationResultFinal)
        {
      // Any error in any unit aborts with all of that unit's errors joined by newlines, and no
      // classes are returned.
      if (compilationResult.getErrors() != null && compilationResult.getErrors().length != 0)
          {
        throw new ScriptException(Cres.get().getString("scrScriptCompilationFailed") + "\n"
            + StringUtils.print(compilationResult.getErrors(), "\n"));
          }
          classes.addAll(Arrays.asList(compilationResult.getClassFiles()));
        }
    return classes;
  }
}
