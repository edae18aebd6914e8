/*
 * Provides the base for components that draw nodes and links. It stores a provider name, a
 * preferred action and a set of expressions as strings. The constructor fills each one from the
 * first field's default value in the matching WTopologyContext format, so a new component starts
 * with the same values as that context's defaults. Each setter later fires a property change with
 * the old and new values; subclasses such as WMap inherit all of these settings.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.context.WTopologyContext;

/**
 * A component showing a topology: nodes and the links between them. The provider names where the
 * topology comes from; with the custom provider, the topology expression gives a table whose rows
 * are links, and the other expressions, evaluated per row or node, give the ends, descriptions,
 * colors, types and widths.
 */
public abstract class WTopologyComponent extends WAbstractComponent
{
  private String provider;
  private String topologyExpression;
  private String sourceExpression;
  private String targetExpression;
  private String descriptionExpression;
  private String colorExpression;
  private String typeExpression;
  private String interfaceExpression;
  private String directedExpression;
  private String widthExpression;
  private String linkDescriptionExpression;
  private String linkColorExpression;
  private String preferredAction;
  
  public WTopologyComponent(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    // Fields are assigned directly here, so construction fires no property change events.
    provider = defaultOf(WTopologyContext.VFT_PROVIDER);
    topologyExpression = defaultOf(WTopologyContext.VFT_TOPOLOGY_EXPRESSION);
    sourceExpression = defaultOf(WTopologyContext.VFT_SOURCE_EXPRESSION);
    targetExpression = defaultOf(WTopologyContext.VFT_TARGET_EXPRESSION);
    descriptionExpression = defaultOf(WTopologyContext.VFT_DESCRIPTION_EXPRESSION);
    colorExpression = defaultOf(WTopologyContext.VFT_COLOR_EXPRESSION);
    typeExpression = defaultOf(WTopologyContext.VFT_TYPE_EXPRESSION);
    interfaceExpression = defaultOf(WTopologyContext.VFT_INTERFACE_EXPRESSION);
    directedExpression = defaultOf(WTopologyContext.VFT_DIRECTED_EXPRESSION);
    widthExpression = defaultOf(WTopologyContext.VFT_WIDTH_EXPRESSION);
    linkDescriptionExpression = defaultOf(WTopologyContext.VFT_LINK_DESCRIPTION_EXPRESSION);
    linkColorExpression = defaultOf(WTopologyContext.VFT_LINK_COLOR_EXPRESSION);
    preferredAction = defaultOf(WTopologyContext.VFT_PREFERRED_ACTION);
  }
  
  private static String defaultOf(TableFormat format)
  {
    // Reads field 0 only, so every format passed in must have at least one field, or this call
    // fails. A null default stays null; any other value is turned into a string with toString().
    Object value = format.getField(0).getDefaultValue();
    return value != null ? value.toString() : null;
  }
  
  public String getProvider()
  {
    return provider;
  }
  
  public void setProvider(String provider)
  {
    String old = this.provider;
    this.provider = provider;
    firePropertyChange("provider", old, provider);
  }
  
  public String getTopologyExpression()
  {
    return topologyExpression;
  }
  
  public void setTopologyExpression(String topologyExpression)
  {
    String old = this.topologyExpression;
    this.topologyExpression = topologyExpression;
    firePropertyChange("topologyExpression", old, topologyExpression);
  }
  
  public String getSourceExpression()
  {
    return sourceExpression;
  }
  
  public void setSourceExpression(String sourceExpression)
  {
    String old = this.sourceExpression;
    this.sourceExpression = sourceExpression;
    firePropertyChange("sourceExpression", old, sourceExpression);
  }
  
  public String getTargetExpression()
  {
    return targetExpression;
  }
  
  public void setTargetExpression(String targetExpression)
  {
    String old = this.targetExpression;
    this.targetExpression = targetExpression;
    firePropertyChange("targetExpression", old, targetExpression);
  }
  
  public String getDescriptionExpression()
  {
    return descriptionExpression;
  }
  
  public void setDescriptionExpression(String descriptionExpression)
  {
    String old = this.descriptionExpression;
    this.descriptionExpression = descriptionExpression;
    firePropertyChange("descriptionExpression", old, descriptionExpression);
  }
  
  public String getColorExpression()
  {
    return colorExpression;
  }
  
  public void setColorExpression(String colorExpression)
  {
    String old = this.colorExpression;
    this.colorExpression = colorExpression;
    firePropertyChange("colorExpression", old, colorExpression);
  }
  
  public String getTypeExpression()
  {
    return typeExpression;
  }
  
  public void setTypeExpression(String typeExpression)
  {
    String old = this.typeExpression;
    this.typeExpression = typeExpression;
    firePropertyChange("typeExpression", old, typeExpression);
  }
  
  public String getInterfaceExpression()
  {
    return interfaceExpression;
  }
  
  public void setInterfaceExpression(String interfaceExpression)
  {
    String old = this.interfaceExpression;
    this.interfaceExpression = interfaceExpression;
    firePropertyChange("interfaceExpression", old, interfaceExpression);
  }
  
  public String getDirectedExpression()
  {
    return directedExpression;
  }
  
  public void setDirectedExpression(String directedExpression)
  {
    String old = this.directedExpression;
    this.directedExpression = directedExpression;
    firePropertyChange("directedExpression", old, directedExpression);
  }
  
  public String getWidthExpression()
  {
    return widthExpression;
  }
  
  public void setWidthExpression(String widthExpression)
  {
    String old = this.widthExpression;
    this.widthExpression = widthExpression;
    firePropertyChange("widthExpression", old, widthExpression);
  }
  
  public String getLinkDescriptionExpression()
  {
    return linkDescriptionExpression;
  }
  
  public void setLinkDescriptionExpression(String linkDescriptionExpression)
  {
    String old = this.linkDescriptionExpression;
    this.linkDescriptionExpression = linkDescriptionExpression;
    firePropertyChange("linkDescriptionExpression", old, linkDescriptionExpression);
  }
  
  public String getLinkColorExpression()
  {
    return linkColorExpression;
  }
  
  public void setLinkColorExpression(String linkColorExpression)
  {
    String old = this.linkColorExpression;
    this.linkColorExpression = linkColorExpression;
    firePropertyChange("linkColorExpression", old, linkColorExpression);
  }
  
  public String getPreferredAction()
  {
    return preferredAction;
  }
  
  public void setPreferredAction(String preferredAction)
  {
    String old = this.preferredAction;
    this.preferredAction = preferredAction;
    firePropertyChange("preferredAction", old, preferredAction);
  }
}
