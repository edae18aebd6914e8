/*
 * Resolves expression references against contexts while keeping per-key caches of variable tables,
 * function inputs, function outputs and the contexts they were resolved in, so that reads and
 * writes made during a binding session can be batched. Reads use resolveEntity in output
 * direction, which calls each function once per key and reuses its result. writeReference resolves
 * in input direction, stores cell or parameter values in the caches and records the written entity
 * as changed. writeCachedEntities then pushes changed writable variables to their contexts and
 * calls every function with pending inputs. All caches share the keys built by getEntityKey.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CachingReferenceResolver extends DefaultReferenceResolver
{
  /**
   * References reduced to context, entity and type, deduplicated by image in addChangedEntity;
   * writeCachedEntities writes these back.
   */
  private HashSet<Reference> changedEntities = new HashSet<Reference>();
  
  // Caching writes
  private Map<String, DataTable> entityDataCache;
  /**
   * Parameter values written so far, per function key; a key mapped to null marks the function for
   * calling with default parameters.
   */
  private Map<String, Map<String, Object>> functionInputCache;
  private Map<String, Context> contextCache;
  private Map<String, DataTable> functionOutputCache;
  /**
   * Filled on every getEntityKey call and not cleared by emptyCache, so writeCachedEntities can
   * recover a Reference from a function key.
   */
  private final Map<String, Reference> keyedReferences = new HashMap<String, Reference>();
  private boolean cacheEnabled;
 
  /**
   * Output direction is a read for evaluation; input direction is a read made to prepare a write.
   */
  private static final boolean OUTPUT_DIRECTION = false;
  private static final boolean INPUT_DIRECTION = !OUTPUT_DIRECTION;
  
  public boolean isCacheEnabled()
  {
    return cacheEnabled;
  }
  
  public HashSet<Reference> getChangedEntities(){
  	return changedEntities;
  }
  
  public CachingReferenceResolver(Context defaultContext)
  {
    setDefaultContext(defaultContext);
    // emptyCache creates the cache maps; without it all of them except changedEntities and
    // keyedReferences would be null.
    emptyCache();
  }
  
  public void setCacheEnabled(boolean cacheEnabled)
  {
    this.cacheEnabled = cacheEnabled;
    // Disabling also drops cached tables, pending function inputs and the changed-entity list.
    if (!cacheEnabled)
    {
      emptyCache();
    }
  }
  
  @Override
  protected DataTable resolveEntity(Reference ref, Context context, EvaluationEnvironment environment) throws ContextException, SyntaxErrorException, EvaluationException
  {
    return resolveEntity(ref, context, environment, OUTPUT_DIRECTION);
  }
  
  private DataTable resolveEntity(Reference ref, Context context, EvaluationEnvironment environment, boolean direction) throws ContextException, SyntaxErrorException, EvaluationException
  {
    if (ref.getContext() == null && ref.getEntity() == null)
    {
      throw new IllegalArgumentException("Unable to resolve reference without context and entity: '" + ref.getImage() + "'");
    }
    
    String functionKey = getEntityKey(ref);
    
    // Remembered so writeCachedEntities can look up the function definition in the same context.
    contextCache.put(functionKey, context);
    
    // Retrieving functions
    if (ref.getEntityType() == Reference.ET_FUNCTION)
    {
      FunctionDefinition fd = context.getFunctionDefinition(ref.getEntity(), getCallerController());
      if (fd == null)
      {
        throw new ContextException("Failed to get function definition '" + ref.getEntity() + "' of context: '" + context.getPath() + "'");
      }
      
      DataTable params = new DataTable(fd.getInputFormat(), true);
      if (ref.getParameters().size() > 0)
      {
        // Explicit reference parameters replace the default one-record table built from the input
        // format.
        params = ContextUtils.constructTable(ref.getParameters(), fd.getInputFormat(), getEvaluator(), environment);
      }
      
      // Values written earlier through writeReference override matching fields, so reads see
      // pending inputs.
      if (functionInputCache.containsKey(functionKey))
      {
        Map<String, Object> map = functionInputCache.get(functionKey);
        if (map != null)
        {
          for (String key : map.keySet())
          {
            params.rec().setValue(key, map.get(key));
          }
        }
      }
      
      if(direction == INPUT_DIRECTION){
      	//If field was not declared, call function
      	if(ref.getField() == null){
        	// With no field, the function is called now and its output cached, and its pending
        	// inputs are discarded.
        	functionOutputCache.put(functionKey, context.callFunction(ref.getEntity(), params));
        	functionInputCache.remove(functionKey);
        	return null;
      	}
      	// For a field write the parameter table is returned, so writeReference can read the
      	// field's format.
      	return params;
      }
      else{
      	// Cached functions
      	if (!functionOutputCache.containsKey(functionKey))
      	{
        	// Output is computed once per key and reused until emptyCache; the inputs are cleared
        	// because the call consumed them.
        	functionOutputCache.put(functionKey, context.callFunction(ref.getEntity(), params));
        	functionInputCache.remove(functionKey);
      	}
      	return functionOutputCache.get(functionKey);
      }
    }
    else
    {
      // Resolving variables
      if (cacheEnabled || direction == INPUT_DIRECTION)
      {
        // Variables are cached whenever caching is on, and always when preparing a write, so the
        // edited table is the one later written back.
        String entityKey = getEntityKey(ref);
        // Updating cache if neccessary
        if (!entityDataCache.containsKey(entityKey))
        {
          DataTable value = super.resolveEntity(ref, context, null);
          entityDataCache.put(entityKey, value);
        }
        
        return entityDataCache.get(entityKey);
      }
      else
      {
        // With caching off, every read fetches the variable again.
        return super.resolveEntity(ref, context, null);
      }
    }
  }
  
  // Writing entities
  public void writeReference(Reference ref, Object value) throws SyntaxErrorException, EvaluationException, ContextException
  {
    if (ref.getContext() == null && ref.getEntity() == null)
    {
      throw new IllegalArgumentException("Unable to write reference that has neither context nor entity: '" + ref.getImage() + "'");
    }
    
    String key = getEntityKey(ref);
    
    // Fully-qualified entities (without field)
    if (ref.getField() == null)
    {
      // A null value for a whole entity is accepted only for functions, where it marks the
      // function to be called by writeCachedEntities.
      if (value == null)
      {
        // Marking function for calling
        if (ref.getEntityType() == Reference.ET_FUNCTION)
        {
          if (!contextCache.containsKey(key))
          {
            contextCache.put(key, getContext(ref));
          }
          if (!functionInputCache.containsKey(key))
          {
            // An existing parameter map is kept; only an absent key is set to null.
            functionInputCache.put(key, null);
          }
          return;
        }
        else
        {
          throw new ContextException("Wrong value provided for reference: " + ref.getImage());
        }
      }
      else
      {
        // A non-null value must be a DataTable; any other type raises ClassCastException.
        entityDataCache.put(key, (DataTable) value);
      }
    }
    else
    {
      // This corresponds to specific data table cell or function parameter
      // If the entity does not exists or is not cached yet - creating it
      
      DataTable referenceData = this.resolveEntity(ref, this.getContext(ref), null, INPUT_DIRECTION);
      
      if (referenceData == null)
      {
        throw new IllegalStateException("Unexpected null value after resolving: " + ref.getImage());
      }
      
      DataRecord rec;
      // Without a row the table's rec() record is used; otherwise the addressed row.
      if (ref.getRow() == null)
      {
        rec = referenceData.rec();
      }
      else
      {
        rec = referenceData.getRecord(ref.getRow());
      }
      
      // The value is converted to the field's format before storing, for both variables and
      // function parameters.
      Object newValue = DataTableConversion.convertValueToField(rec.getFormat(ref.getField()), value);
      
      if (ref.getEntityType() == Reference.ET_FUNCTION)
      {
        // A missing entry or a null entry (function marked for calling) is replaced with a fresh
        // map.
        if (functionInputCache.get(key) == null)
        {
          functionInputCache.put(key, new HashMap<String, Object>());
        }
        
        Map map = functionInputCache.get(key);
        map.put(ref.getField(), newValue);
      }
      else
      {
        // If it is a variable - writing value to the cached data table record
        rec.setValue(ref.getField(), newValue);
      }
    }
    
    // Adding the entity to 'changed' cache (its value needs to be written to a context)
    Reference changedRef = new Reference();
    // The copy keeps only context, entity and type, so writes to different fields or rows of one
    // entity yield copies that differ in none of these.
    changedRef.setContext(ref.getContext());
    changedRef.setEntity(ref.getEntity());
    changedRef.setEntityType(ref.getEntityType());
    addChangedEntity(changedRef);
  	
  }
  
  private void addChangedEntity(Reference changedRef){
  	// Checking whether reference with the same image already exists
  	for(Reference existingRef : changedEntities){
  		// Matching is by image rather than by set equality of Reference objects.
  		if(existingRef.getImage().equals(changedRef.getImage())){
  			//No need to write same reference twice
  			return;
  		}
  	}
    changedEntities.add(changedRef);
  }
  
  public void writeCachedEntities() throws ContextException
  {
    Logger.getLogger("ag.gui_builder").debug("Writing binding sessions cached data: " + getChangedEntities());
    // Writing variable values
    for (Reference entity : (Set<Reference>) getChangedEntities().clone())
    {
      // Writing only changed variables since they are already cached
      if (entity.getEntityType() == Reference.ET_VARIABLE)
      {
        // Function entries in the changed list are skipped here; their calls are driven by
        // functionInputCache below.
        VariableDefinition vd = getContext(entity).getVariableDefinition(entity.getEntity());
        // Writing variable only if it is writable
        if (vd != null && vd.isWritable())
        {
          // The value written is the cached table, including any cells edited through
          // writeReference.
          getContext(entity).setVariable(entity.getEntity(), entityDataCache.get(getEntityKey(entity)));
        }
      }
    }
    
    // Writing function parameter values
    for (String functionKey : functionInputCache.keySet())
    {
      // keyedReferences gives back the reference, and contextCache the context, captured when the
      // key was made.
      Reference reference = keyedReferences.get(functionKey);
      Context context = contextCache.get(functionKey);      
      FunctionDefinition fd = context.getFunctionDefinition(reference.getEntity(), getCallerController());
      DataTable params = new DataTable(fd.getInputFormat(), true);
      
      Map<String, Object> map = functionInputCache.get(functionKey);
      // Fields are copied only when the parameter table has a record; a null map leads to a call
      // with default parameters.
      if (map != null && params.getRecordCount() > 0)
      {
        for (String key : map.keySet())
        {
          params.rec().setValue(key, map.get(key));
        }
      }
      
      // The call goes to the context resolved from the reference, with the caller controller.
      getContext(reference).callFunction(reference.getEntity(), getCallerController(), params);
    }
  }
  
  
  private void emptyCache()
  {
    entityDataCache = new HashMap<String, DataTable>();
    // Pending changed entities are discarded along with the cached data.
    changedEntities = new HashSet<Reference>();
    functionInputCache = new HashMap<String, Map<String, Object>>();
    functionOutputCache = new HashMap<String, DataTable>();
    contextCache = new HashMap<String, Context>();
    
    Logger.getLogger("ag.gui_builder").debug("Reference resolver cache emptied");
  }
  
  private String getEntityKey(Reference entity)
  {
    // For example, context c, entity e and parameters p1, p2 give c + type + e + p1 + p2 using
    // each value's string form; a null context contributes the text null.
    String key = entity.getContext() + "" + entity.getEntityType() + entity.getEntity() + encodeParametersKey(entity);
    // Every key built is recorded, which writeCachedEntities relies on for function keys.
    keyedReferences.put(key, entity);
    return key;
  }
  
  private String encodeParametersKey(Reference entity)
  {
    String key = "";
    // Null parameters contribute nothing to the key.
    if (entity.getParameters() != null)
    {
      for (Object param : entity.getParameters())
      {
        key += param.toString();
      }
      return key;
    }
    else
    {
      return key;
    }
  }
}
