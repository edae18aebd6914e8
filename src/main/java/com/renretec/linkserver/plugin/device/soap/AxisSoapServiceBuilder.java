/*
 * Turns a WSDL into callable services. The Axis emitter reads the WSDL at the configured URL and
 * writes Java sources for its types into a temporary directory. Each service entry of the
 * resulting symbol table becomes an AxisSoapService keyed by asset id. The sources are then
 * compiled in memory and loaded into a byte class loader. The temporary directory is deleted once
 * construction ends, whether or not it succeeded, and services later resolve parameter classes by
 * name through loadClass and read the emitter's symbol table through getParser.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.extensions.script.ByteClassLoader;
import com.renretec.aggregate.extensions.script.ClasspathNameEnv;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.Type;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;

public class AxisSoapServiceBuilder implements SoapServiceBuilder
{

    static final String TEMP_DIR_PREFIX = "agg_axis_";

    /**
     * Keyed by service asset id; a later service with the same id replaces an earlier one.
     */
    Map<String, AxisSoapService> servicesByAssetName;
    private Emitter parser;
    private ByteClassLoader classLoader;
    private final SoapDriverConnectionProperties connectionProperties;

    public AxisSoapServiceBuilder(SoapDriverConnectionProperties aConnectionProperties) throws WsdlProcessingError
    {
        this.connectionProperties = aConnectionProperties;
        Path axisClassesPath;

        try
        {
            axisClassesPath = Files.createTempDirectory(TEMP_DIR_PREFIX);
        }
        catch (IOException ex)
        {
            throw new WsdlProcessingError(ex);
        }

        // The order is required: the emitter must run first because both later steps read its
        // symbol table, and compilation must finish before the finally block deletes the generated
        // sources.
        try
        {
            initializeParser(axisClassesPath);
            initializeServices();
            initializeClassLoader(axisClassesPath);
        }
        finally
        {
            try
            {
                FileUtils.deleteDirectory(axisClassesPath.toFile());
            }
            catch (IOException ex)
            {
                SoapLog.GENERIC.warn("Unable to remove temporary directory " + axisClassesPath.toString(), ex);
            }
        }
    }

    private void initializeClassLoader(Path axisClassesPath) throws WsdlProcessingError
    {
        final Set<String> axisTypeNames = buildTypeNames();

        ClasspathNameEnv nameEnvironment = new ClasspathNameEnv(this.getClass().getClassLoader())
        {
            // A package segment whose text equals one of the generated type names is reported as
            // not a package, so the compiler does not resolve that name as a package while
            // compiling the generated sources.
            @Override
            public boolean isPackage(char[][] parentPackageName, char[] packageName)
            {
                boolean result = super.isPackage(parentPackageName, packageName);
                String pack = new String(packageName);
                return result && !axisTypeNames.contains(pack);
            }
        };

        List<CompilationUnit> units = new ArrayList<CompilationUnit>();
        for (File javaFile : FileUtils.listFiles(axisClassesPath.toFile(), new String[]
            { "java" }, true))
        {
            CompilationUnit compilationUnit;
            try
            {
                // A source file that cannot be read is logged and skipped; the remaining units are
                // still compiled.
                compilationUnit = new CompilationUnit(FileUtils.readFileToString(javaFile).toCharArray(), javaFile.getAbsolutePath(), "UTF-8");
            }
            catch (IOException ex)
            {
                SoapLog.GENERIC.error("Error compling " + javaFile);
                continue;
            }

            units.add(compilationUnit);
        }

        this.classLoader = new ByteClassLoader(getClass().getClassLoader());
        Collection<ClassFile> compiledUnits;
        try
        {
            // A compile failure aborts construction as a WSDL processing error.
            compiledUnits = ScriptCompiler.getCompiledUnits(units, (INameEnvironment) nameEnvironment);
        }
        catch (ScriptException ex)
        {
            throw new WsdlProcessingError(ex);
        }

        for (ClassFile classFile : compiledUnits)
        {            
            byte[] bytes = classFile.getBytes();
            Collection<String> parts = new ArrayList<>();
            // The class name is the compound name joined with dots, e.g. the parts com, x and Foo
            // give com.x.Foo, which is the form loadClass later receives.
            for (char[] part : classFile.getCompoundName())
            {
                parts.add(new String(part));
            }
            classLoader.addClass(new String(StringUtils.print(parts, ".")), bytes);
        }
    }

    private Set<String> buildTypeNames()
    {
        Set<String> axisTypeNames = new HashSet<String>();
        // Collects the Java name of every type in the symbol table's type index.
        for (Object each : getParser().getSymbolTable().getTypeIndex().values())
        {
            Type type = (Type) each;
            axisTypeNames.add(type.getName());
        }
        return axisTypeNames;
    }

    private void initializeParser(Path axisClassesPath) throws WsdlProcessingError
    {
        this.parser = new Emitter();
        this.parser.setOutputDir(axisClassesPath.toString());
        try
        {
            parser.run(getConnectionProperties().getWsdlUrl());
        }
        catch (Exception ex)
        {
            throw new WsdlProcessingError(ex);
        }
    }

    private void initializeServices()
    {
        SymbolTable symbolTable = getParser().getSymbolTable();

        servicesByAssetName = new HashMap<>();
        // The symbol table's map holds a vector of entries per name; only service entries become
        // services, and other entry kinds are ignored.
        Collection symbols = symbolTable.getHashMap().values();
        Iterator iter = symbols.iterator();
        while (iter.hasNext())
        {
            Vector v = (Vector) iter.next();
            for (int i = 0; i < v.size(); i++)
            {
                SymTabEntry entry = (SymTabEntry) v.elementAt(i);
                if (entry instanceof ServiceEntry)
                {
                    AxisSoapService service = new AxisSoapService(((ServiceEntry) entry).getService(), this);
                    this.servicesByAssetName.put(service.getAssetId(), service);
                }
            }
        }
    }

    public SoapDriverConnectionProperties getConnectionProperties()
    {
        return this.connectionProperties;
    }

    @Override
    public Collection<AxisSoapService> getServices()
    {
        // Returns the map's value view, so it reflects the map rather than a copy.
        return servicesByAssetName.values();
    }

    @Override
    public SoapService getService(DeviceAssetDefinition aDeviceAssetDefinition)
    {
        // Services are keyed by asset id, so the definition's id is looked up; an unknown id
        // yields null.
        String serviceName = aDeviceAssetDefinition.getId();
        return getService(serviceName);
    }

    @Override
    public AxisSoapService getService(String serviceName)
    {
        return servicesByAssetName.get(serviceName);
    }

    public Parser getParser()
    {
        return parser;
    }

    public Class loadClass(String classNameString) throws ClassNotFoundException
    {
        return this.classLoader.loadClass(classNameString);
    }
}
