/*
 * XStream-mapped model of one state: the name and description come from attributes, and child
 * parameters are collected directly into the list, with no wrapping element.
 */
package com.renretec.aggregate.common.widget.svg;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a state parameter of a drawing (an &lt;agg:state&gt; element inside an
 * &lt;agg:param&gt;): its name, the text shown for it, and the parameters (child &lt;agg:param&gt;
 * elements) applied to the drawing when the state is chosen.
 */
@XStreamAlias("agg:state")
public class AGGState
{
  @XStreamAsAttribute
  private String name;
  
  @XStreamAsAttribute
  private String description;
  
  /**
   * Initialised for states built in code; the getter repairs the field after deserialisation.
   */
  @XStreamImplicit
  private List<AGGParameter> parameters = new ArrayList<AGGParameter>();
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * The text shown for the state, its name if it has none.
   */
  public String getDescription()
  {
    // Example: a state named on with no description is shown as on.
    return description != null ? description : name;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public List<AGGParameter> getParameters()
  {
    // XStream does not run field initializers, so a state without parameters has none
    if (parameters == null)
    {
      parameters = new ArrayList<AGGParameter>();
    }
    return parameters;
  }
}
