/*
 * JUnit base whose setUp parses the drawing into doc with Batik before every test, so each test
 * starts from a freshly loaded document.
 */
package com.renretec.aggregate.common.widget.svg;

import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Before;

/**
 * Base of the tests of drawing parameters: loads the test drawing of this package before each
 * test.
 */
public abstract class BaseSVGTest
{
  public static final String TEST_SVG = "test.svg";
  
  public SVGOMDocument doc;
  
  @Before
  public void setUp() throws IOException
  {
    // Looked up next to this class, in its package.
    InputStream stream = BaseSVGTest.class.getResourceAsStream(TEST_SVG);
    if (stream == null)
    {
      throw new IOException("Test drawing not found: " + TEST_SVG);
    }
    try
    {
      SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
      // The content is read from the stream; the first argument only names the document.
      doc = (SVGOMDocument) factory.createDocument("SVG", stream);
    }
    finally
    {
      stream.close();
    }
  }
}
