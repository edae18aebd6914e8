/*
 * Declares the contract a container's layout helper fulfils: naming constraint properties for a
 * layout and creating constraint variables per child.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public interface ContainerContextLayoutHelper {

    List<String> getConstraintsPropertiesForLayout();

    void createConstraintsVariables(WComponentContext childComponentContext, WidgetTemplate template);

}
