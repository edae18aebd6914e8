package com.renretec.linkserver.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To restart the server after module update.
 * 
 * Server restart procedure is triggered:
 *  - if the ModuleScript class contains this annotation
 *  - and was successfully invoked for at least one module during the module update
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerRestartRequired {
    
}
