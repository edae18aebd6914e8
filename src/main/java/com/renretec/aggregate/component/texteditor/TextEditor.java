/*
 * Builds a jEdit StandaloneTextArea preloaded with text, using settings merged from two classpath
 * property files plus wrap and line-length overrides. The text area reads those settings through
 * an anonymous property manager backed by the merged map. An optional syntax mode is registered
 * globally and pointed at an XML file under the configured home directory.
 */
package com.renretec.aggregate.component.texteditor;

import com.renretec.aggregate.component.ComponentHelper;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.gjt.sp.jedit.IPropertyManager;
import org.gjt.sp.jedit.Mode;
import org.gjt.sp.jedit.syntax.ModeProvider;
import org.gjt.sp.jedit.textarea.StandaloneTextArea;
import org.gjt.sp.util.IOUtilities;

public class TextEditor
{
    private static final String SYNTAX_SUBDIR = "syntax/";
    private static final String MODE_FILE_EXTENSION = ".xml";
    
    public static StandaloneTextArea createEditor(String contents, String syntaxMode)
    {
        // Uses the defaults of no soft wrap and no maximum line length.
        return createEditor(contents, syntaxMode, false, null);
    }
    
    public static StandaloneTextArea createEditor(String contents, String syntaxMode, boolean softWrap, Integer maxLineLength)
    {
        final Properties props = new Properties();
        // jedit_keys.props is merged second, so its keys override same-named keys from
        // jedit.props.
        props.putAll(loadProperties("jedit.props"));
        props.putAll(loadProperties("jedit_keys.props"));
        if (softWrap)
        {
            props.put("buffer.wrap", "soft");
        } else
        {
            props.put("buffer.wrap", "none");
        }
        
        if (maxLineLength != null)
        {
            props.put("buffer.maxLineLen", maxLineLength.toString());
        }
        // The anonymous manager keeps reading the final props map after this method returns; names
        // absent from it yield null.
        StandaloneTextArea textArea = new StandaloneTextArea(new IPropertyManager()
        {
            public String getProperty(String name)
            {
                return props.getProperty(name);
            }
        });
        
        textArea.getGutter().setGutterEnabled(false);
        textArea.getBuffer().setProperty("folding", "explicit");
        
        if (syntaxMode != null)
        {
            Mode xmlMode = new Mode(syntaxMode);
            xmlMode.setProperty("file", getModeFileName(syntaxMode));
            // Registering with the shared ModeProvider keeps the mode visible beyond this text
            // area.
            ModeProvider.instance.addMode(xmlMode);
            textArea.getBuffer().setMode(xmlMode);
        }
        
        textArea.setText(contents);
        
        // Resets the caret to the start after setText.
        textArea.setCaretPosition(0);
        
        return textArea;
    }
    
    private static String getModeFileName(String syntaxMode)
    {
        // No separator is added before "syntax/", so home "/opt/ag/" with mode "java" gives
        // "/opt/ag/syntax/java.xml"; the home directory must end in a separator.
        return ComponentHelper.getConfig().getHomeDirectory() + SYNTAX_SUBDIR + syntaxMode + MODE_FILE_EXTENSION;
    }
    
    private static Properties loadProperties(String name)
    {
        Properties props = new Properties();
        InputStream in = TextEditor.class.getResourceAsStream(name);
        try
        {
            // A missing resource makes in null, so load throws; the exception is logged and an
            // empty Properties is returned.
            props.load(in);
        } catch (Exception ex)
        {
            Logger.getLogger("ag.gui").warn("Error loading text editor properties", ex);
        } finally
        {
            IOUtilities.closeQuietly(in);
        }
        return props;
    }
    
}
