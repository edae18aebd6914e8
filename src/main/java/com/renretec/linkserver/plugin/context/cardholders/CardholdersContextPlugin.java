/*
 * Plugin entry point for the cardholder contexts. initialize registers default permissions for the
 * organizations and cardholders contexts, the ServerContext install adds both containers only at
 * the root path, and the ContextManager install registers a builder that creates a cardholder info
 * widget for a user on demand. The widget template is read from a classpath resource in this
 * package.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.io.IOException;

public class CardholdersContextPlugin extends AbstractContextPlugin implements ContextPlugin {

  public static final String ID = "com.renretec.linkserver.plugin.context.cardholders";
  
  private static final String WIDGET_CARDHOLDER_INFO = "cardholderInfo";
  
  private static final String CARDHOLDER_INFO_FILE_NAME = "cardholderInfo.xml";
  
  public CardholdersContextPlugin() {
    super(Lres.get().getString("chCardholders"));
  }
  
  public void initialize() throws PluginException {
    super.initialize();
    
    // Permissions are keyed by the same names that install uses for the root children:
    // organizations literally, cardholders through CTX_CARDHOLDERS.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission("organizations", Lres.get().getString("chOrganizations"), true));
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(CardholdersContext.CTX_CARDHOLDERS, Lres.get().getString("chCardholders"), true));
  }

  public void install(ServerContext context) throws ContextException, PluginException {
    // Only the root context receives the default children; any other ServerContext passed in is
    // left untouched.
    if ("".equals(context.getPath())) {
      //create contexts by default
      context.addChild(new OrganizationsContext());
      context.addVisibleChild("organizations");
      
      context.addChild(new CardholdersContext());
      context.addVisibleChild(CardholdersContext.CTX_CARDHOLDERS);
    }
  }
  
  public void install(ContextManager contextManager) throws ContextException, PluginException
  {
    // The wildcard pattern lets one builder be registered against every matching widgets context
    // name.
    String pattern = ContextUtils.widgetsContextName("%");
    
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, WIDGET_CARDHOLDER_INFO,
        Cres.get().getString("widget"), 
        Lres.get().getString("chCardholderInfo")
    ) {
      // Called with the user the widget is built for; the widget is stored through WidgetManager
      // under that user.
      public void build(String username) throws ContextException
      {
        try {
          Widget widget = new Widget(getName(), getDescription());
          // getClass() here is the anonymous builder class, which shares this package, so the
          // relative file name resolves to cardholderInfo.xml in the cardholders package on the
          // classpath.
          widget.setTemplate(new String(Util.readStream(getClass().getResourceAsStream(CARDHOLDER_INFO_FILE_NAME))));
          widget.setType(Widget.TYPE_RELATIVE);
          widget.setResourceBundle(Lres.class.getName());
          // The widget is valid only where the context type equals the type string derived from
          // CardholderContext, so it targets single cardholders rather than the containers.
          widget.setValidityExpression("{.:#type} == \"" + ContextUtils.getTypeForClass(CardholderContext.class) + "\"");
          WidgetManager.get().create(username, widget);
        } catch (IOException ex) {
          // Read failures surface as ContextException, keeping the original message and cause.
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    });
  }
}
