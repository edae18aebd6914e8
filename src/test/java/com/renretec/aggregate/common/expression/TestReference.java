package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TestReference
{
  @Test
  public void testParts() throws Exception
  {
    // The image reads as context:entity$field[row]#property; with no '/' there is no schema.
    Reference ref = new Reference("users.admin:childInfo$country[2]#svdesc");
    assertNull(ref.getSchema());
    assertEquals("users.admin", ref.getContext());
    assertEquals("childInfo", ref.getEntity());
    assertEquals(Reference.ET_VARIABLE, ref.getEntityType());
    assertEquals("country", ref.getField());
    assertEquals(Integer.valueOf(2), ref.getRow());
    assertEquals("svdesc", ref.getProperty());
  }
  
  @Test
  public void testLoneNameIsFieldAndDollarMakesEntity() throws Exception
  {
    // A name on its own is a field, not an entity.
    Reference field = new Reference("str");
    assertNull(field.getEntity());
    assertEquals("str", field.getField());
    
    Reference entity = new Reference("status$connectionStatus");
    assertEquals("status", entity.getEntity());
    assertEquals("connectionStatus", entity.getField());
    
    // A trailing '$' gives an entity with no field.
    assertEquals("info", new Reference("info$").getEntity());
  }
  
  @Test
  public void testSchemaEventAndContextProperty() throws Exception
  {
    // '@' marks the entity as an event; text before '/' is the schema.
    Reference event = new Reference("form/button1:click@");
    assertEquals("form", event.getSchema());
    assertEquals("button1", event.getContext());
    assertEquals("click", event.getEntity());
    assertEquals(Reference.ET_EVENT, event.getEntityType());
    
    Reference env = new Reference("env/context");
    assertEquals("env", env.getSchema());
    assertEquals("context", env.getField());
    
    Reference eventField = new Reference("form/variable@field");
    assertEquals("variable", eventField.getEntity());
    assertEquals("field", eventField.getField());
    
    // "." is a valid context, and '#' alone after ':' gives a property with no entity.
    Reference type = new Reference(".:#type");
    assertEquals(".", type.getContext());
    assertEquals("type", type.getProperty());
  }
  
  @Test
  public void testFunctionParameters() throws Exception
  {
    // Four parameters: the double-quoted string keeps its inner spaces, the braced one becomes an
    // Expression, and null and the single-quoted text are kept as well.
    Reference ref = new Reference("utilities:statistics(\"  \", {.:}, null, 'minute')$average");
    assertEquals(Reference.ET_FUNCTION, ref.getEntityType());
    assertEquals("statistics", ref.getEntity());
    assertEquals("average", ref.getField());
    assertEquals(4, ref.getParameters().size());
    assertEquals("  ", ref.getParameters().get(0));
    assertEquals(new Expression("{.:}"), ref.getParameters().get(1));
  }
  
  @Test
  public void testImageReadsBack() throws Exception
  {
    // getImage rebuilds the exact text, including trailing markers such as '@', '$', '()' and '!',
    // and the empty image.
    String[] images = { "form/button1:click@", ".:#type", "users.admin:childInfo$country#options", "status$connectionStatus", "str[1]", "env/context", "info$",
        "action/users.admin.dashboards.x:open!", "utilities:users()", "#records", "" };
    
    for (String image : images)
    {
      assertEquals(image, new Reference(image).getImage());
    }
    
    assertEquals("VALUE", new Reference(null, Reference.ET_VARIABLE, "VALUE").getImage());
    // An Expression built from a Reference wraps the reference's image in braces.
    assertEquals("{a.b:v$f}", new Expression(new Reference("a.b", "v", Reference.ET_VARIABLE, "f")).getText());
  }
  
  @Test(expected = IllegalArgumentException.class)
  public void testInvalidImage()
  {
    // An unclosed parameter list is rejected by the constructor with IllegalArgumentException, not
    // SyntaxErrorException.
    new Reference("ctx:f(1");
  }
}
