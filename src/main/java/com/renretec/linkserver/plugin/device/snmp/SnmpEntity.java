/*
 * Models one SNMP object, be it a scalar, a table, a column or a table cell, by its OID, its MIB
 * symbol looked up in MIBDirectory and an optional snmp4j Variable holding its value. A table
 * keeps its cells in columns, keyed by OID in insertion order; addColumn links a cell back to its
 * table and gives it a record index, its row number among the distinct entry indices the table has
 * seen. Cells built from an index stream or a DataInIndex parse their value from the OID tail
 * using the MIB syntax. A finished entity turns itself into a VariableDefinition and TableFormat
 * through SnmpVariableUtils, counting as a table only while it has columns.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpEntity {
	private String oid;
	private String name;

	private String parentName;
	private SnmpEntity parent;
	/**
	 * Cells keyed by OID; LinkedHashMap keeps insertion order, which is the order
	 * getColumnarEntities hands them to createTableVariableFormat.
	 */
	private LinkedHashMap<String, SnmpEntity> columns;

	/**
	 * OID of the table this table augments, or null; read by obtainOrCreateAugmentedEntity.
	 */
	private String augment;
	/**
	 * Row position of a cell within its table; -1 until set, and -1 again when the table has not
	 * seen the cell's entry index.
	 */
	private int recordIndex;
	private String entryIndex;

	private Variable variable;
	private MibValueSymbol symbol;
	/**
	 * Distinct entry indices of added cells, in the order first seen; a cell's position here is
	 * its record index, e.g. cells with indices 1, 2, 1 get record indices 0, 1, 0.
	 */
	private ArrayList<String> indices = new ArrayList<>();
	private boolean isUsed = false;

	public SnmpEntity(String oidString) {
		oid = oidString;

		// The symbol is looked up before the name, so the name comes from it; without one the
		// directory's exact-name lookup is used and may give null.
		initializeSymbol();

		setName(symbol != null ? symbol.getName() : MIBDirectory.getMibDirectory().getVariableNameExact(oid));
		setRecordIndex(-1);

		columns = new LinkedHashMap<>();
	}

	public SnmpEntity(String oidString, Variable aVariable) {
		this(oidString);
		setVariable(aVariable);
	}

	public SnmpEntity(VariableBinding aVariableBinding) {
		this(aVariableBinding.getOid().toString(), aVariableBinding.getVariable());

		Logger.getLogger("ag.device.snmp").debug("SNMP entity " + this + " created from variable binding '" + aVariableBinding);
	}

	public SnmpEntity(String oidString, String nameString) {
		this(oidString);
		// The given name replaces whatever the symbol lookup supplied.
		setName(nameString);

		Logger.getLogger("ag.device.snmp").debug("Unrecognized SNMP entity " + this + "created.");
	}

	public SnmpEntity(String oidString, MibValueSymbol aMibValueSymbol, String augmentString) {
		this(oidString, aMibValueSymbol.getName());
		setAugment(augmentString);
	}

	/**
	 * Builds the entity of a column (or scalar) itself, without an instance index, with an empty
	 * variable of the column's syntax.
	 */
	public SnmpEntity(MibValueSymbolFacade aSymbol) {
		this(aSymbol.getOidString());
		setSymbol(aSymbol.getSymbol());
		setName(aSymbol.getName());
		setVariable(aSymbol.createVariable());
	}

	/**
	 * Builds the cell of an index column in the row whose index the stream holds. The value is read
	 * from the stream's next sub-identifiers in the column's syntax, so index cells must be created
	 * in the order of the INDEX clause.
	 */
	public static SnmpEntity createIndexCell(MibValueSymbolFacade anIndexSymbol, SnmpEntity aTableEntity, SnmpIndexStream anIndexStream) {
		Variable value = anIndexSymbol.createVariable();
		anIndexStream.readNextAndPutIntoConstrainedBy(value, anIndexSymbol.getSizeConstraint());

		// The cell's OID is the column OID plus the index read from the stream; its record index
		// is looked up against the table's indices, but the cell is not added to the table, so it
		// stays -1 unless addColumn already saw that index.
		SnmpEntity cell = new SnmpEntity(anIndexSymbol.getOidString() + "." + anIndexStream.valueAsString(), value);
		cell.setSymbol(anIndexSymbol.getSymbol());
		cell.setName(anIndexSymbol.getName());
		cell.setEntryIndex(anIndexStream.valueAsString());
		cell.parent = aTableEntity;
		cell.setParentName(aTableEntity.getName());
		cell.setRecordIndex(aTableEntity.getFieldIndex(cell));
		return cell;
	}

	public SnmpEntity(String oidString, SnmpEntity parentSnmpEntity, DataInIndex aDataInIndex) {
		this(oidString);
		// As in createIndexCell, the cell is not put into the parent's columns, so its record
		// index is -1 unless the parent already holds a cell with the same entry index.
		createVariable(aDataInIndex);

		parent = parentSnmpEntity;
		setParentName(parentSnmpEntity.getName());
		setEntryIndex(aDataInIndex.toString());
		setRecordIndex(parentSnmpEntity.getFieldIndex(this));
	}

	private void createVariable(DataInIndex aDataInIndex) {
		// Each missing link among symbol, type, syntax or tag leaves variable as it was and parses
		// nothing.
		if (symbol == null) return;

		SnmpObjectType type = (SnmpObjectType) symbol.getType();
		if (type == null) return;

		MibType syntax = type.getSyntax();
		if (syntax == null) return;

		MibTypeTag tag = syntax.getTag();
		if (tag == null) return;

		int syntaxCode = tag.getValue();

		Integer length = null;

		// For a tag value of 0 the code is derived instead from the syntax type's name through
		// snmp4j, and a string size constraint, if any, becomes the length passed to the parser.
		if (syntaxCode == 0) {
			MibType syntaxType = syntax;

			syntaxCode = AbstractVariable.getSyntaxFromString(syntaxType.getName());

			length = getLengthConstrainOrNull(syntaxType);
		}

		try {
			// If createFromSyntax rejects the code, variable stays as before; if setValueOf throws
			// IllegalArgumentException, variable keeps the empty value just created.
			variable = AbstractVariable.createFromSyntax(syntaxCode);

			// We will not create fake variables. If it's a Null - we just return without parsing
			if (variable instanceof Null) {
				Logger.getLogger("ag.device.snmp").debug("Null variable created for " + this);
				return;
			}

			aDataInIndex.setValueOf(variable, length);
		} catch (IllegalArgumentException e) {
			Logger.getLogger("ag.device.snmp").debug("Unable to build variable of type " + type + " for " + this, e);
		}
	}

	/**
	 * Gives null unless the syntax is a StringType with a SizeConstraint; otherwise the
	 * constraint's nextValue(0), which createVariable uses as the value's length.
	 */
	private Integer getLengthConstrainOrNull(MibType syntaxType) {
		StringType stringSyntaxType = null;
		try {
			stringSyntaxType = (StringType) syntaxType;
		} catch (ClassCastException ex) {
			return null;
		}

		if (!stringSyntaxType.hasConstraint()) return null;

		SizeConstraint constraint = null;
		try {
			constraint = (SizeConstraint) stringSyntaxType.getConstraint();
		} catch (ClassCastException ex) {
			return null;
		}

		return constraint.nextValue(0);
	}

	public String getName() {
		return name;
	}

	public String getParentName() {
		return parentName;
	}

	/**
	 * The table entity this cell was added to or built for; null for a table or a scalar.
	 */
	public SnmpEntity getParent() {
		return parent;
	}

	/**
	 * The INDEX items of this table's rows. A table whose rows AUGMENT the rows of another table
	 * has the indices of that table.
	 */
	public List<SnmpIndex> getAllIndices() {
		if (getSymbol() == null) return new ArrayList<>();

		MibValueSymbolFacade table = new MibValueSymbolFacade(getSymbol());
		MibValueSymbolFacade entries = table.getEntriesSymbol();
		List<SnmpIndex> result = entries == null ? new ArrayList<>() : entries.getIndices();
		// An entry without its own INDEX falls back to the entries of the table it implicitly
		// augments; with neither, the list is empty.
		if (result.isEmpty()) {
			MibValueSymbolFacade augmented = table.getImplicitAugmentedSymbol();
			MibValueSymbolFacade augmentedEntries = augmented == null ? null : augmented.getEntriesSymbol();
			if (augmentedEntries != null) result = augmentedEntries.getIndices();
		}
		return result;
	}

	/**
	 * The first cell of this table whose column has the given name, or null.
	 */
	public SnmpEntity getAnyCellNamed(String fieldName) {
		for (SnmpEntity each : getColumnarEntities()) {
			if (fieldName.equals(each.getName())) return each;
		}
		return null;
	}

	/**
	 * The column symbol of the given name among the fields of this table (its own and those of the
	 * table it augments), or null.
	 */
	public MibValueSymbolFacade getFieldSymbolNamed(String fieldName) {
		if (getSymbol() == null || !getSymbol().isTable()) return null;

		return new MibValueSymbolFacade(getSymbol()).getFieldNamed(fieldName);
	}

	/**
	 * The entity of the table this table augments: the one the service already holds, or a new one
	 * built from the MIB. Null when this table augments no other.
	 */
	public SnmpEntity obtainOrCreateAugmentedEntity(SnmpService service) {
		if (augment == null) return null;

		SnmpEntity augmented = service.getSnmpData().atOid(augment);
		// A newly built entity is not stored in the service's data, so each call may return a
		// different object.
		return augmented != null ? augmented : new SnmpEntity(augment);
	}

	/**
	 * The OID of the column or scalar without the instance index, e.g. 1.3.6.1.2.1.2.2.1.2 for the
	 * cell 1.3.6.1.2.1.2.2.1.2.5; null when neither the symbol nor the entry index tells it.
	 */
	public String getOidButIndex() {
		ObjectIdentifierValue symbolOid = getSymbol() == null ? null : SnmpVariableUtils.getOidOf(getSymbol());
		if (symbolOid != null) return symbolOid.toString();

		// Fallback when no symbol OID is known: the entry index must match the OID's tail after a
		// dot, e.g. entry index 5 strips ".5".
		if (entryIndex != null && oid.endsWith("." + entryIndex)) {
			return oid.substring(0, oid.length() - entryIndex.length() - 1);
		}
		return null;
	}

	public String getAugment() {
		return augment;
	}

	public String getOid() {
		return oid;
	}

	public int getSyntax() {
		if (variable == null) return SMIConstants.SYNTAX_NULL;

		return variable.getSyntax();
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public String getEntryIndex() {
		return entryIndex;
	}

	@Override
	public String toString() {
		return name + " (" + oid + ")";
	}

	public LinkedHashMap<String, SnmpEntity> getColumns() {
		return columns;
	}

	public Collection<SnmpEntity> getColumnarEntities() {
		return columns.values();
	}

	public void addColumn(SnmpEntity anSnmpEntity) {
		// A cell whose OID is already present replaces the earlier one, while its entry index is
		// added only once.
		columns.put(anSnmpEntity.getOid(), anSnmpEntity);

		if (!indices.contains(anSnmpEntity.getEntryIndex())) {
			indices.add(anSnmpEntity.getEntryIndex());
		}

		anSnmpEntity.parent = this;
		anSnmpEntity.setParentName(getName());
		anSnmpEntity.setRecordIndex(getFieldIndex(anSnmpEntity));
	}

	public void addAsRecordTo(DataTable aDataTable) {
		DataRecord dr = aDataTable.addRecord();
		dr.setValue("name", getName());
		dr.setValue("oid", getOid());
		dr.setValue("isTable", isTable());
	}

	public void setVariable(Variable aVariable) {
		variable = aVariable;
	}

	public void setRecordIndex(int recordIndexInteger) {
		recordIndex = recordIndexInteger;
	}

	/**
	 * Throws when both entities have names and they differ; a null incoming name keeps the current
	 * one. The columns map is taken by reference, so both entities then share it, but indices is
	 * not copied, so later addColumn calls use this entity's own list. The variable is kept if the
	 * other has none, and setSymbol ignores a null symbol.
	 */
	public void refreshFrom(SnmpEntity anSnmpEntity) throws AnotherNameForSameOidException {
		String newName = anSnmpEntity.getName();
		if (newName != null && name != null && !name.equals(newName)) {
			throw new AnotherNameForSameOidException(oid, newName, name);
		}
		if (newName != null) {
			setName(newName);
		}

		setParentName(anSnmpEntity.getParentName());
		columns = anSnmpEntity.getColumns();
		setAugment(anSnmpEntity.getAugment());
		setRecordIndex(anSnmpEntity.getRecordIndex());
		entryIndex = anSnmpEntity.getEntryIndex();

		setVariable(anSnmpEntity.getVariable() != null ? anSnmpEntity.getVariable() : variable);

		setSymbol(anSnmpEntity.getSymbol());
	}

	public void setAugment(String augmentString) {
		augment = augmentString;
	}

	public void setName(String aString) {
		name = aString;
	}

	public void setParentName(String aString) {
		parentName = aString;
	}

	public Variable getVariable() {
		return variable;
	}

	public String getSyntaxName() {
		if (getSymbol() == null) return null;

		SnmpObjectType type = (SnmpObjectType) getSymbol().getType();
		if (type == null) return null;

		MibType syntax = type.getSyntax();
		if (syntax == null) return null;

		// Null when the syntax refers to no named type symbol, so isInetAddressType is false for
		// it.
		MibTypeSymbol referenceSymbol = syntax.getReferenceSymbol();
		if (referenceSymbol == null) return null;

		return referenceSymbol.getName();
	}

	public void initializeSymbol() {
		List<MibValueSymbol> symbols = MIBDirectory.getMibDirectory().findSymbolByOid(getOid());
		// With no match the symbol stays null and getSymbol repeats this lookup on every call;
		// with several, the first is taken.
		if (symbols.size() < 1) {
			Logger.getLogger("ag.device.snmp").debug("Unable to get symbol for " + this);
			return;
		}

		symbol = symbols.get(0);
	}

	public void setSymbol(MibValueSymbol aMibValueSymbol) {
        if (aMibValueSymbol == null) {
            Logger.getLogger("ag.device.snmp").debug("Null symbol in settting symbol for " + this);
            return;
        }
		// A different name or type name is only logged as a warning; the new symbol replaces the
		// old one regardless.
		if (getSymbol() != null && (!getSymbol().getName().equals(aMibValueSymbol.getName()) ||
				!getSymbol().getType().getName().equals(aMibValueSymbol.getType().getName()))) {
			Logger.getLogger("ag.device.snmp").warn("Setting an ambiguous symbol for " + this);
		}
		symbol = aMibValueSymbol;
	}

	public MibValueSymbol getSymbol() {
		if (symbol == null) {
			initializeSymbol();
		}

		return symbol;
	}

	public boolean isInetAddressType() {
		String syntaxName = getSyntaxName();
		if (syntaxName == null) return false;

		return syntaxName.equals("InetAddressType");
	}

	public Collection<SnmpEntity> getColumnarVariables() {
		return getColumns().values();
	}

	public void setEntryIndex(String indexString) {
		entryIndex = indexString;
	}

	public int getFieldIndex(SnmpEntity anSnmpEntity) {
		// -1 when the entry index was never added through addColumn.
		return indices.indexOf(anSnmpEntity.getEntryIndex());
	}

	public void addColumns(Collection<SnmpEntity> snmpEntities) {
		for(SnmpEntity each : snmpEntities) {
			addColumn(each);
		}
	}

	public boolean isTable() {
		// A table entity with no cells yet counts as a scalar here, so it gets a single-field
		// format and a scalar definition.
		return !columns.isEmpty();
	}

	public Collection<String> getColumnOids() {
		Collection<String> oids = new LinkedList<>();
		for(SnmpEntity each : getColumnarEntities()) {
			oids.add(each.getOid());
		}
		return oids;
	}

	public void setEntryIndexUsing(MibValueSymbol aMibValueSymbol) {
		ObjectIdentifierValue symbolOid = SnmpVariableUtils.getOidOf(aMibValueSymbol);

		// Add one to move cursor forward to oid delimiter
		int index = symbolOid.toString().length() + 1;

		// E.g. symbol OID 1.3.6.1.2.1.2.2.1.2 (19 characters) and oid 1.3.6.1.2.1.2.2.1.2.5 give
		// index 20 and entry index 5; the oid is taken to start with the symbol's OID, and an oid
		// no longer than that leaves the entry index unchanged.
		if (index < oid.length()) {
			setEntryIndex(oid.substring(index));
		}
	}

	public void setUsed(boolean used) {
		isUsed = used;
	}

	public boolean isUsed() {
		return isUsed;
	}

	public VariableDefinition createVariableDefinition(int grouping) {
		// Reads the symbol field directly rather than through getSymbol, so the symbol must
		// already be resolved before this call.
		Logger.getLogger("ag.device.snmp").debug("Creating Variable Definition for oid: " + getOid() + " name: " + symbol.getName());

		TableFormat format = createVariableFormat();
		String groupName = SnmpVariableUtils.getVariableGroupName(symbol, grouping);

		// Tables go to SnmpVariableUtils; a scalar is named after its symbol, with read and write
		// rights from the symbol and the group "remote" plus the computed group name.
		VariableDefinition definition = isTable() ? SnmpVariableUtils.createTableVariableDefinition(symbol, format, groupName) :
			new VariableDefinition(symbol.getName(), format, SnmpVariableUtils.canReadVariable(symbol), SnmpVariableUtils.canWriteVariable(symbol), symbol.getName(), ContextUtils.createGroup(new String[]{"remote", groupName}));
		definition.setHelp(SnmpVariableUtils.getVariableHelpFromSymbol(symbol));
		definition.setDescription(MIBDirectory.getMibDirectory().extractDescription(symbol));

		return definition;
	}

	public TableFormat createVariableFormat () {
		// A table format is built from the cells in column order; otherwise one field from the
		// symbol and the current variable.
		return isTable() ? SnmpVariableUtils.createTableVariableFormat(getColumnarEntities()) : SnmpVariableUtils.createSingleFieldVariableFormat(getSymbol(), getVariable());
	}

}
