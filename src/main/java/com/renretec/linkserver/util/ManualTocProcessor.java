/*
 * Command-line generator that reads a help table-of-contents XML file and writes a Java source
 * file declaring class Docs with one String constant per topic link. It parses the XML without
 * validation and with external entities turned off. It then selects every topicref element
 * carrying an href attribute through XPath and emits each href value as a constant. Errors print a
 * stack trace but do not call System.exit.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.datatable.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManualTocProcessor
{
  public static final String TAG_NAME = "topicref";
  public static final String ATTRIBUTE_NAME = "href";

  public static void main(String[] args)
  {
    try
    {
      String tocFileName = args[0];
      String javaFileName = args[1];

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(false);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setCoalescing(true);
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();

      FileInputStream is = new FileInputStream(tocFileName);
      Document doc = builder.parse(is);

      // Builds //topicref[@href], which matches such elements at any depth of the document.
      String expression = "//" + TAG_NAME + "[@" + ATTRIBUTE_NAME + "]";

      NodeList foundNodes = (NodeList)XMLHelper.evaluateXPathExpression(doc, expression, XPathConstants.NODESET);

      System.out.println("Found " + foundNodes.getLength() + " articles");
      
      File javaFile = new File(javaFileName);
      FileWriter fw = new FileWriter(javaFile);

      // The generated class is declared in the common util package no matter where the output file
      // is written.
      fw.write("package com.renretec.aggregate.common.util;\n");
      fw.write("\n");
      fw.write("public class Docs\n");
      fw.write("{\n");
      
      for(int i = 0; i < foundNodes.getLength(); i++)
      {
        Node el = foundNodes.item(i);

        // The XPath predicate already requires href, so this check only guards the attribute
        // lookup that follows.
        if (el.getAttributes().getNamedItem(ATTRIBUTE_NAME) != null)
        {
          String value = el.getAttributes().getNamedItem(ATTRIBUTE_NAME).getTextContent();

          // The constant name is the href upper-cased in the English locale; e.g. href "intro"
          // writes public static final String INTRO = "intro";.
          fw.write("  public static final String " + value.toUpperCase(Locale.ENGLISH) + " = \"" + value + "\";\n");
        }        
      }
      
      fw.write("}\n");
      fw.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }  
}
