/*
 * Holds one event occurrence in memory and converts its acknowledgements and enrichments to and
 * from tables built on the two static formats. Every constructor ends in the no-argument one, so
 * instantiationtime is always set. getAcknowledgementsTable and setAcknowledgementsTable rebuild
 * the list or table on each call. Enrichments are kept as a table that is created lazily. clone
 * copies the data tables, and equals and hashCode treat the id alone as the event's identity.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.Acknowledgement;
import com.renretec.aggregate.common.security.Permissions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event instance: which event of which context, when, how important, and its data table; plus
 * the acknowledgements users gave it and enrichments added later.
 */
public class Event implements Cloneable, java.io.Serializable
{
  public static final String FIELD_ACKNOWLEDGEMENT_AUTHOR = "author";
  public static final String FIELD_ACKNOWLEDGEMENT_TIME = "time";
  public static final String FIELD_ACKNOWLEDGEMENT_TEXT = "text";
  
  public static final TableFormat ACKNOWLEDGEMENTS_FORMAT = new TableFormat();
  
  public static final String FIELD_ENRICHMENT_NAME = "name";
  public static final String FIELD_ENRICHMENT_VALUE = "value";
  public static final String FIELD_ENRICHMENT_DATE = "date";
  public static final String FIELD_ENRICHMENT_AUTHOR = "author";
  
  public static final TableFormat ENRICHMENTS_FORMAT = new TableFormat();
  
  /**
   * Fields are added in the order the records are filled positionally: author, time and text for
   * acknowledgements, and name, value, date and author for enrichments. Changing one order means
   * changing the matching addRecord call.
   */
  static
  {
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + FIELD_ACKNOWLEDGEMENT_AUTHOR + "><S><F=N><D=Author>");
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + FIELD_ACKNOWLEDGEMENT_TIME + "><D><D=Time>");
    ACKNOWLEDGEMENTS_FORMAT.addField("<" + FIELD_ACKNOWLEDGEMENT_TEXT + "><S><D=Acknowledgement>");
    
    ENRICHMENTS_FORMAT.addField("<" + FIELD_ENRICHMENT_NAME + "><S><D=Name>");
    ENRICHMENTS_FORMAT.addField("<" + FIELD_ENRICHMENT_VALUE + "><S><F=N><D=Value>");
    ENRICHMENTS_FORMAT.addField("<" + FIELD_ENRICHMENT_DATE + "><D><D=Date>");
    ENRICHMENTS_FORMAT.addField("<" + FIELD_ENRICHMENT_AUTHOR + "><S><F=N><D=Author>");
  }
  
  private Long id;
  private String context;
  private String name;
  private int level;
  private Date creationtime;
  private Date expirationtime;
  private Date instantiationtime;
  private DataTable data;
  private Permissions permissions;
  private Integer count;
  private Integer listener;
  /**
   * Transient, so it is not serialized and is null after deserialization.
   */
  private transient Object originator;
  /**
   * Never null: it starts empty, and setAcknowledgements replaces null with a new empty list.
   */
  private List<Acknowledgement> acknowledgements = new ArrayList<Acknowledgement>();
  /**
   * Null until the first enrichment is added or a table is set; getEnrichmentsTable hides that
   * null from callers.
   */
  private DataTable enrichments;
  
  public Event()
  {
    instantiationtime = new Date();
  }
  
  /**
   * The creation time is the moment of construction, and permissions are null.
   */
  public Event(String context, String name, int level, DataTable data, Long id)
  {
    this(context, name, level, data, id, new Date(), null);
  }
  
  public Event(String context, String name, int level, DataTable data, Long id, Date creationtime, Permissions permissions)
  {
    this();
    this.context = context;
    this.name = name;
    this.level = level;
    this.data = data;
    this.id = id;
    // A null creation time falls back to now. Only the no-argument constructor leaves creationtime
    // null.
    this.creationtime = creationtime != null ? creationtime : new Date();
    this.permissions = permissions;
  }
  
  public Event(String context, EventDefinition definition, int level, DataTable data, Long id, Date creationtime, Permissions permissions)
  {
    // The definition must not be null, since its name is read here; only that name is kept.
    this(context, definition.getName(), level, data, id, creationtime, permissions);
  }
  
  public Long getId()
  {
    return id;
  }
  
  public void setId(Long id)
  {
    this.id = id;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public Date getCreationtime()
  {
    return creationtime;
  }
  
  public void setCreationtime(Date creationtime)
  {
    this.creationtime = creationtime;
  }
  
  public Date getExpirationtime()
  {
    return expirationtime;
  }
  
  public void setExpirationtime(Date expirationtime)
  {
    this.expirationtime = expirationtime;
  }
  
  /**
   * When this object was made (not when the event happened, which is the creation time).
   */
  public Date getInstantiationtime()
  {
    return instantiationtime;
  }
  
  public DataTable getData()
  {
    return data;
  }
  
  public void setData(DataTable data)
  {
    this.data = data;
  }
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }
  
  /**
   * How many times the event occurred when duplicates are counted in one record.
   */
  public Integer getCount()
  {
    return count;
  }
  
  public void setCount(Integer count)
  {
    this.count = count;
  }
  
  /**
   * Code of the listener the event is addressed to, or null for all listeners.
   */
  public Integer getListener()
  {
    return listener;
  }
  
  public void setListener(Integer listener)
  {
    this.listener = listener;
  }
  
  public Object getOriginator()
  {
    return originator;
  }
  
  public void setOriginator(Object originator)
  {
    this.originator = originator;
  }
  
  // Acknowledgements and enrichments
  
  public List<Acknowledgement> getAcknowledgements()
  {
    return acknowledgements;
  }
  
  public void setAcknowledgements(List<Acknowledgement> acknowledgements)
  {
    this.acknowledgements = acknowledgements != null ? acknowledgements : new ArrayList<Acknowledgement>();
  }
  
  public void addAcknowledgement(Acknowledgement acknowledgement)
  {
    acknowledgements.add(acknowledgement);
  }
  
  /**
   * A new table is built on each call, one record per acknowledgement in list order, so changes to
   * the table do not reach the list.
   */
  public DataTable getAcknowledgementsTable()
  {
    DataTable table = new DataTable(ACKNOWLEDGEMENTS_FORMAT);
    for (Acknowledgement ack : acknowledgements)
    {
      table.addRecord(ack.getAuthor(), ack.getTime(), ack.getText());
    }
    return table;
  }
  
  public void setAcknowledgementsTable(DataTable table)
  {
    // The old list is dropped first, so a null table leaves the event with no acknowledgements
    // rather than the previous ones.
    acknowledgements = new ArrayList<Acknowledgement>();
    if (table == null)
    {
      return;
    }
    for (DataRecord rec : table)
    {
      // Values are read by field name, one Acknowledgement per record.
      acknowledgements.add(new Acknowledgement(rec.getString(FIELD_ACKNOWLEDGEMENT_AUTHOR), rec.getDate(FIELD_ACKNOWLEDGEMENT_TIME), rec.getString(FIELD_ACKNOWLEDGEMENT_TEXT)));
    }
  }
  
  public DataTable getEnrichmentsTable()
  {
    // When no enrichment exists, a new empty table is returned but not stored, so records added to
    // it are not kept by this event; addEnrichment creates and keeps the table.
    return enrichments != null ? enrichments : new DataTable(ENRICHMENTS_FORMAT);
  }
  
  public void setEnrichmentsTable(DataTable enrichments)
  {
    this.enrichments = enrichments;
  }
  
  public void addEnrichment(String name, String value, String author)
  {
    if (enrichments == null)
    {
      enrichments = new DataTable(ENRICHMENTS_FORMAT);
    }
    // The date is the moment of this call, not the event's creation time.
    enrichments.addRecord(name, value, new Date(), author);
  }
  
  @Override
  public Event clone()
  {
    try
    {
      // super.clone copies every field as is; the next lines replace the ones that must not be
      // shared.
      Event ev = (Event) super.clone();
      ev.data = data != null ? data.clone() : null;
      // The list is new but holds the same Acknowledgement objects; permissions and originator
      // also stay shared with the original.
      ev.acknowledgements = new ArrayList<Acknowledgement>(acknowledgements);
      ev.enrichments = enrichments != null ? enrichments.clone() : null;
      return ev;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Event))
    {
      return false;
    }
    Event other = (Event) obj;
    // Identity is the id alone: two distinct objects with null ids are never equal, and two events
    // with the same id are equal whatever their other fields.
    return id != null && id.equals(other.id);
  }
  
  @Override
  public int hashCode()
  {
    // Matches equals: the same id gives the same hash, and every null id hashes to 0.
    return id != null ? id.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return "Event '" + name + "' in '" + context + "' (ID " + id + ", level " + level + ", " + creationtime + ")";
  }
}
