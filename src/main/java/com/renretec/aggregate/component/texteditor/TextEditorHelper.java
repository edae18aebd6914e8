/*
 * Builds jEdit StandaloneTextArea editors whose settings come from two classpath property files
 * plus per-call wrap and line-length options. createEditor merges the files into one Properties
 * object, overrides buffer keys, and hands the result to the text area through an
 * IPropertyManager. When a mode name is given, it registers a Mode backed by "<name>.xml" with the
 * shared ModeProvider before loading the text.
 */
package com.renretec.aggregate.component.texteditor;

import com.renretec.aggregate.common.Log;

import java.io.InputStream;
import java.util.Properties;

import org.gjt.sp.jedit.IPropertyManager;
import org.gjt.sp.jedit.Mode;
import org.gjt.sp.jedit.syntax.ModeProvider;
import org.gjt.sp.jedit.textarea.StandaloneTextArea;
import org.gjt.sp.util.IOUtilities;

public class TextEditorHelper
{
    
    private static final String MODE_FILE_EXTENSION = ".xml";
    
    public static StandaloneTextArea createEditor(String text, String modeName)
    {
        return createEditor(text, modeName, false, null);
    }
    
    public static StandaloneTextArea createEditor(String text, String modeName, boolean wrap, Integer maxLineLength)
    {
        Properties props = new Properties();
        
        // Later putAll calls replace earlier keys, so jedit_keys.props wins on duplicate keys.
        props.putAll(loadProperties("jedit.props"));
        props.putAll(loadProperties("jedit_keys.props"));
        
        // These keys are set after the files load, so the caller's choice always overrides file
        // values.
        if (wrap)
        {
            props.put("buffer.wrap", "soft");
        } else
        {
            props.put("buffer.wrap", "none");
        }
        
        // A null value keeps whatever line length the files set.
        if (maxLineLength != null)
        {
            props.put("buffer.maxLineLen", maxLineLength.toString());
        }
        
        // The manager looks up keys in props on each request, so the text area sees the merged
        // settings.
        StandaloneTextArea textArea = new StandaloneTextArea(new IPropertyManager()
        {
            @Override
            public String getProperty(String name)
            {
                return props.getProperty(name);
            }
        });
        
        textArea.getGutter().setGutterEnabled(false);
        
        textArea.getBuffer().setProperty("folding", "explicit");
        
        if (modeName != null)
        {
            Mode mode = new Mode(modeName);
            
            mode.setProperty("file", getModeFileName(modeName));
            
            ModeProvider.instance.addMode(mode);
            
            textArea.getBuffer().setMode(mode);
        }
        
        textArea.setText(text);
        
        textArea.goToBufferEnd(false);
        
        return textArea;
        
    }
    
    private static String getModeFileName(String mode)
    {
        // For example, "java" becomes "java.xml".
        String fileName = mode + MODE_FILE_EXTENSION;
        
        return fileName;
    }
    
    private static Properties loadProperties(String fileName)
    {
        Properties props = new Properties();
        
        // The name has no leading slash, so it resolves relative to this class's package.
        InputStream in = TextEditorHelper.class.getResourceAsStream(fileName);
        
        try
        {
            props.load(in);
        } catch (Exception ex)
        {
            Log.GUI.warn("Error loading text editor properties", ex);
        } finally
        {
            IOUtilities.closeQuietly(in);
        }
        
        return props;
    }
}
