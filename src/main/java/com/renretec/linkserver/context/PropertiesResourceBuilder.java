/*
 * Builds a resource context from a properties resource that sits beside a given class. The
 * resource named after the builder's name with a ".prs" suffix is read through that class and
 * handed to an overridable hook. It is then passed, together with the container context, to the
 * default object manager, which creates the context. The constructors only forward naming,
 * category and grouping arguments to the parent builder and keep the class used for loading.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.aggregate.common.util.PersistentPropertiesHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.util.DefaultObjectManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class PropertiesResourceBuilder extends GroupedResourceBuilder {
    /**
     * Class whose getResourceAsStream locates the .prs file; a relative name resolves against this
     * class's package, so the file must be packaged next to it.
     */
    private final Class resourceClass;

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String description, Group group, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, description, group, autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
            String typeDescription, String category,
            String subcategory, String description, Group superGroup, Group group, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, subcategory, description, superGroup, group,
                autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String subcategory, String description, Group group, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, subcategory, description, group, autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String subcategory, String description, Group[] groups, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, subcategory, description, groups, autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String subcategory, String description, GroupHierarchy[] groupHierarchies, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, subcategory, description, groupHierarchies, autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String description, Collection<GroupHierarchy> groupHierarchies, boolean autoCreate,
            Class resourceClass) {
        super(version, containerPattern, name, typeDescription, category, description, groupHierarchies, autoCreate);
        this.resourceClass = resourceClass;
    }

    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String subcategory, String description, boolean autoCreate,
            Class resourceClass) {
        // An empty list stands in for the group hierarchies, so no grouping is passed to the
        // parent builder.
        super(version, containerPattern, name, typeDescription, category, subcategory, description, Collections.EMPTY_LIST, autoCreate);
        this.resourceClass = resourceClass;
    }
    
    public PropertiesResourceBuilder(int version, String containerPattern, String name,
                                     String typeDescription, String category,
                                     String description, boolean autoCreate,
            Class resourceClass) {
        // Delegates to the collection-of-hierarchies constructor with an empty list, since this
        // form takes neither a subcategory nor any groups.
        this(version, containerPattern, name, typeDescription, category, description, Collections.EMPTY_LIST, autoCreate, resourceClass);
    }

    /**
     * Loading happens on every call, so each build reads a fresh copy of the properties rather
     * than reusing an earlier one.
     */
    @Override
    public EditableChildContext buildContext(String sessionID) throws ContextException {
        try {
            DefaultObjectManager om = DefaultObjectManager.get();

            // For a builder named "alarm" the stream is opened for "alarm.prs", resolved relative
            // to resourceClass.
            PersistentProperties pp = PersistentPropertiesHelper.importProperties(resourceClass.getResourceAsStream(getName() + '.' + "prs"));

            // The hook runs after import and before creation, so subclass changes are what the
            // object manager receives.
            modifyProperties(pp);

            // The container is looked up at this session's container path with the server caller
            // controller, and the created context is the result.
            return om.create(Server.getContextManager().get(getContainerPath(sessionID), Server.getCallerController()), pp);
        } catch (IOException ex) {
            // I/O failures while reading or importing are rethrown as ContextException with the
            // original as cause, matching the declared exception.
            throw new ContextException(ex.getMessage(), ex);
        }
    }
    
    /**
     * The default does nothing; overrides must edit the given properties in place, because nothing
     * is returned.
     */
    protected void modifyProperties(PersistentProperties aPersistenceProperties)
    {
        // to be overridden
    }
}
