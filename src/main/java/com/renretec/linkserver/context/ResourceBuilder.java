/*
 * Contract for the builders that the repository manager registers and runs. Each supplies a path
 * pattern as its registry key, descriptive metadata, a version, dependency paths, and
 * session-specific container and resource paths, and build creates the resource for one session.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;

import java.util.List;
import java.util.Map;

public interface ResourceBuilder {

    String getPathPattern();

    String getContainerPattern();

    String getName();

    String getTypeDescription();

    String getCategory();

    String getSubcategory();

    String getDescription();

    boolean isAutoCreate();

    String getContainerPath(String sessionID);

    String getPath(String sessionID);

    int getVersion();

    ResourceBuilder describeVersion(int version, String description);

    Map<Integer, String> getVersionDescriptions();

    void addDependency(String path);

    List<String> getDependencies();

    void build(String sessionID) throws ContextException;
}
