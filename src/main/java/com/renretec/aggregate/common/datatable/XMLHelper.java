/*
 * Evaluates an XPath expression against a DOM node.
 */
package com.renretec.aggregate.common.datatable;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath over DOM nodes.
 */
public class XMLHelper
{
  /**
   * The result of the expression on the node, of the kind named by returnType (an XPathConstants
   * value).
   */
  public static Object evaluateXPathExpression(Object node, String expression, QName returnType) throws XPathExpressionException
  {
    // Builds a new factory and XPath for every call, so no XPath object is shared between calls.
    return XPathFactory.newInstance().newXPath().evaluate(expression, node, returnType);
  }
}
