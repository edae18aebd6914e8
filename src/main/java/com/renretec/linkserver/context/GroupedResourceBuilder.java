/*
 * Builds a resource context through the subclass, then files it into one or more group hierarchies
 * in the groups context of the same container. The constructors accept groups in several shapes,
 * and each ends in init storing a collection of GroupHierarchy. The shapes are: a collection or
 * array of hierarchies, one group, a super group with a group, or an array of single groups. build
 * calls buildContext, then creates or reuses each hierarchy's groups and adds the new context's
 * path to the innermost group.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public abstract class GroupedResourceBuilder extends DefaultResourceBuilder
{
  /**
   * A null value means no grouping: build stops right after creating the context.
   */
  private Collection<GroupHierarchy> groupHierarchies;
  
  
  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, String category, 
      String description, Collection<GroupHierarchy> groupHierarchies, boolean autoCreate)
  {
    super(version, contextPattern, name, typeDescription, category, description, autoCreate);
    
    init(groupHierarchies);
  }


  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, String category, 
      String subcategory, String description, Collection<GroupHierarchy> groupHierarchies, boolean autoCreate)
  {
    super(version, contextPattern, name, typeDescription, category, subcategory, description, autoCreate);
    
    init(groupHierarchies);
  }

  
  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, String category, 
      String subcategory, String description, GroupHierarchy[] groupHierarchies, boolean autoCreate)
  {
    this(version, contextPattern, name, typeDescription, category, subcategory, description, 
        Arrays.asList(groupHierarchies), autoCreate);
  }
  
  
  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, 
      String category, String description, Group group, boolean autoCreate)
  {
    this(version, contextPattern, name, typeDescription, category, description, 
        Collections.singletonList(new GroupHierarchy(group)), autoCreate);
  }
  
  
  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, 
      String category, String subcategory, String description, Group superGroup, Group group, boolean autoCreate)
  {
    super(version, contextPattern, name, typeDescription, category, subcategory, description, autoCreate);
    
    // superGroup comes first in the hierarchy, so group becomes a member of superGroup and the
    // resource becomes a member of group.
    init(Collections.singletonList(new GroupHierarchy(superGroup, group)));
  }
  
  
  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, 
      String category, String subcategory, String description, Group group, boolean autoCreate)
  {
    this(version, contextPattern, name, typeDescription, category, subcategory, description, 
        Collections.singletonList(new GroupHierarchy(group)), autoCreate);
  }


  public GroupedResourceBuilder(int version, String contextPattern, String name, String typeDescription, String category, 
      String subcategory, String description, Group[] groups, boolean autoCreate)
  {
    // Each group becomes its own one-level hierarchy, so the resource joins every listed group
    // separately instead of forming a chain: for {A, B} it is a member of both A and B. The raw
    // Transformer of commons-collections makes the casts necessary.
    this(version, contextPattern, name, typeDescription, category, subcategory, description, 
        (Collection<GroupHierarchy>) CollectionUtils.collect(Arrays.asList(groups), new Transformer() {

      @Override
      public Object transform(Object input)
      {
        Group group = (Group) input;
        
        return new GroupHierarchy(group);
      }
    }), autoCreate);
  }
  
  
  /**
   * Stores the hierarchies that build walks later; null turns grouping off.
   */
  protected void init(Collection<GroupHierarchy> groups)
  {    
    groupHierarchies = groups;
  }

  
  @Override
  public void build(String username) throws ContextException
  {
    EditableChildContext context = buildContext(username);
    
    // The context is built before this check, so a builder without hierarchies still creates its
    // resource.
    if (groupHierarchies == null)
    {
      return;
    }
    
    GroupManager groupManager = GroupManager.get();

    GroupsContext groupsContext = groupManager.getGroupsContext(context.getContainer());
    
    if (groupsContext == null)
    {
      // When the container has no groups context, the resource stays ungrouped and no error is
      // raised.
      return;
    }
    
    for (GroupHierarchy groupHierarchy : groupHierarchies)
    {
      // Returns the innermost group context of the hierarchy, and the resource's path is then
      // added to it.
      DefaultGroupContext groupContext = groupHierarchy.createWithIn(groupManager, groupsContext);
      
      groupManager.addMember(groupContext, context.getPath());
    }
  }
  
  
  /**
   * Creates the resource context for the given user; its container decides which groups context
   * build uses.
   */
  public abstract EditableChildContext buildContext(String username) throws ContextException;

}
