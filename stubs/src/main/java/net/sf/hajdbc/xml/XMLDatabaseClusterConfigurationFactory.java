// Stands in for HA-JDBC's XML configuration factory: reads a cluster's databases from an XML file and writes them back.
// The file holds one <database id="" location="" weight="" local=""> element per database, with <user>, <password>
// and <property name=""> children; a missing file gives a cluster without databases.
package net.sf.hajdbc.xml;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseClusterConfiguration;
import net.sf.hajdbc.DatabaseClusterConfigurationFactory;
import net.sf.hajdbc.DatabaseClusterConfigurationListener;
import net.sf.hajdbc.sql.AbstractDatabase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDatabaseClusterConfigurationFactory<Z, D extends Database<Z>> implements DatabaseClusterConfigurationFactory<Z, D>, DatabaseClusterConfigurationListener<Z, D>
{
  private static final String ROOT = "cluster";
  private static final String DATABASE = "database";
  private static final String ID = "id";
  private static final String LOCATION = "location";
  private static final String WEIGHT = "weight";
  private static final String LOCAL = "local";
  private static final String USER = "user";
  private static final String PASSWORD = "password";
  private static final String PROPERTY = "property";
  private static final String NAME = "name";
  
  private final Class<? extends DatabaseClusterConfiguration<Z, D>> targetClass;
  private final URL url;
  
  public XMLDatabaseClusterConfigurationFactory(Class<? extends DatabaseClusterConfiguration<Z, D>> targetClass, URL url)
  {
    this.targetClass = targetClass;
    this.url = url;
  }
  
  private File getFile()
  {
    try
    {
      return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  public DatabaseClusterConfiguration<Z, D> createConfiguration() throws SQLException
  {
    DatabaseClusterConfiguration<Z, D> configuration;
    
    try
    {
      configuration = targetClass.getDeclaredConstructor().newInstance();
    }
    catch (Exception ex)
    {
      throw new SQLException("Cannot create cluster configuration " + targetClass.getName() + ": " + ex.getMessage(), ex);
    }
    
    File file = getFile();
    if (file != null && !file.exists())
    {
      return configuration;
    }
    
    try
    {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc;
      InputStream is = url.openStream();
      try
      {
        doc = builder.parse(is);
      }
      finally
      {
        is.close();
      }
      
      NodeList list = doc.getElementsByTagName(DATABASE);
      
      for (int i = 0; i < list.getLength(); i++)
      {
        Element e = (Element) list.item(i);
        D db = configuration.createDatabase(e.getAttribute(ID));
        
        if (db instanceof AbstractDatabase)
        {
          AbstractDatabase<?> ad = (AbstractDatabase<?>) db;
          ad.setLocation(e.hasAttribute(LOCATION) ? e.getAttribute(LOCATION) : null);
          if (e.hasAttribute(WEIGHT))
          {
            ad.setWeight(Integer.parseInt(e.getAttribute(WEIGHT).trim()));
          }
          ad.setLocal(Boolean.parseBoolean(e.getAttribute(LOCAL)));
          
          for (Element child : children(e))
          {
            if (USER.equals(child.getTagName()))
            {
              ad.setUser(child.getTextContent());
            }
            else if (PASSWORD.equals(child.getTagName()))
            {
              ad.setPassword(child.getTextContent());
            }
            else if (PROPERTY.equals(child.getTagName()))
            {
              ad.setProperty(child.getAttribute(NAME), child.getTextContent());
            }
          }
        }
        
        configuration.getDatabaseMap().put(db.getId(), db);
      }
    }
    catch (Exception ex)
    {
      throw new SQLException("Error reading cluster configuration " + url + ": " + ex.getMessage(), ex);
    }
    
    return configuration;
  }
  
  private static List<Element> children(Element e)
  {
    List<Element> res = new ArrayList<Element>();
    NodeList nodes = e.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        res.add((Element) nodes.item(i));
      }
    }
    return res;
  }
  
  /**
   * Changes of the databases are written by export.
   */
  public void added(D database, DatabaseClusterConfiguration<Z, D> configuration)
  {
  }
  
  public void removed(D database, DatabaseClusterConfiguration<Z, D> configuration)
  {
  }
  
  /**
   * Writes the configuration to the file it was read from.
   */
  public void export(DatabaseClusterConfiguration<Z, D> configuration)
  {
    File file = getFile();
    
    if (file == null)
    {
      throw new IllegalStateException("Cannot write cluster configuration to " + url);
    }
    
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement(ROOT);
      doc.appendChild(root);
      
      List<D> databases;
      synchronized (configuration.getDatabaseMap())
      {
        databases = new ArrayList<D>(configuration.getDatabaseMap().values());
      }
      
      for (D db : databases)
      {
        Element e = doc.createElement(DATABASE);
        e.setAttribute(ID, db.getId());
        if (db.getLocation() != null)
        {
          e.setAttribute(LOCATION, db.getLocation());
        }
        e.setAttribute(WEIGHT, String.valueOf(db.getWeight()));
        e.setAttribute(LOCAL, String.valueOf(db.isLocal()));
        
        if (db instanceof AbstractDatabase)
        {
          AbstractDatabase<?> ad = (AbstractDatabase<?>) db;
          if (ad.getUser() != null)
          {
            append(doc, e, USER, ad.getUser());
          }
          if (ad.getPassword() != null)
          {
            append(doc, e, PASSWORD, ad.getPassword());
          }
          for (Map.Entry<Object, Object> p : ad.getProperties().entrySet())
          {
            append(doc, e, PROPERTY, String.valueOf(p.getValue())).setAttribute(NAME, p.getKey().toString());
          }
        }
        
        root.appendChild(e);
      }
      
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(doc), new StreamResult(file));
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Error writing cluster configuration " + file + ": " + ex.getMessage(), ex);
    }
  }
  
  private static Element append(Document doc, Element parent, String name, String text)
  {
    Element e = doc.createElement(name);
    e.setTextContent(text);
    parent.appendChild(e);
    return e;
  }
}
