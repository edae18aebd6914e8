/*
 * Defines the context for a single cardholder. A static initializer builds the table formats for
 * its card list, photo and voice tag, and setupMyself turns them into manager-writable variables
 * next to the child info record. setVcards sorts incoming card rows by activation date before
 * handing them to the default setter. getCardholder and getCards read those variables back through
 * the context manager's caller controller, and CardholdersHelper filters the resulting cards by
 * status and date.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.RegexValidator;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.List;

public class CardholderContext extends EditableChildContext {

  
  public static final String V_CARDS = "cards";
  
  public static final String V_PHOTO = "photo";

  public static final String V_VOICE = "voice";
  
  public static final String VF_CARDS_ID = "id";
  
  public static final String VF_CARDS_STATUS = "status";
  
  public static final String VF_CARDS_ACTIVATION_DATE = "activationDate";
  
  public static final String VF_CARDS_DEACTIVATION_DATE = "deactivationDate";

  public static final String VF_PHOTO_PHOTO = "photo";
  
  public static final String VF_VOICE_VOICE = "voice";
  
  /**
   * Card status codes, offered as the status field's selection values;
   * CardholdersHelper.getBadgesForDates keeps only cards whose status is CARD_STATUS_ACTIVE.
   */
  public static final int CARD_STATUS_ACTIVE = 0;
  
  public static final int CARD_STATUS_SUSPENDED = 1;

  public static final int CARD_STATUS_LOST = 2;
  
  public static final int CARD_STATUS_STOLEN = 3;
  
  public static final int CARD_STATUS_DESTROYED = 4;

  /**
   * Shared static formats, filled once by the static initializer below and reused by every
   * CardholderContext instance.
   */
  public static TableFormat VFT_CARDS = new TableFormat();

  public static TableFormat VFT_PHOTO;
  
  public static TableFormat VFT_VOICE;

  public CardholderContext(String name) {
    super(name, true);
  }
  
  static {
    
    FieldFormat cidf = FieldFormat.create(  VF_CARDS_ID,  'S');
    cidf.setDescription(Lres.get().getString("chCardBadgeID"));
    // Card IDs must match the widget resource-name pattern, and
    // CardholdersHelper.getCardholderByCardID compares them by exact string equality.
    cidf.addValidator(new RegexValidator(WidgetConstants.RESOURCE_NAME_PATTERN_EXPRESSION));
    cidf.setNotReplicated(true);
    VFT_CARDS.addField(cidf);
    
    FieldFormat af = FieldFormat.create(  VF_CARDS_STATUS,  'I');
    af.setDescription(Lres.get().getString("chStatus"));
    af.addSelectionValue(CARD_STATUS_ACTIVE, Lres.get().getString("chStatusActive"));
    af.addSelectionValue(CARD_STATUS_SUSPENDED, Lres.get().getString("chStatusSuspended"));
    af.addSelectionValue(CARD_STATUS_LOST, Lres.get().getString("chStatusLost"));
    af.addSelectionValue(CARD_STATUS_STOLEN, Lres.get().getString("chStatusStolen"));
    af.addSelectionValue(CARD_STATUS_DESTROYED, Lres.get().getString("chStatusDestroyed"));
    // New rows start as active.
    af.setDefault(CARD_STATUS_ACTIVE);
    af.setNotReplicated(true);
    VFT_CARDS.addField(af);
    
    FieldFormat actf = FieldFormat.create(VF_CARDS_ACTIVATION_DATE, 'D');
    actf.setDescription(Lres.get().getString("chActivationDate"));
    actf.setNotReplicated(true);
    VFT_CARDS.addField(actf);
    
    FieldFormat daf = FieldFormat.create(  VF_CARDS_DEACTIVATION_DATE, 'D');
    daf.setDescription(Lres.get().getString("chDeactivationDate"));
    // Only the deactivation date is nullable; CardholdersHelper treats a null deactivation date as
    // a card that never expires.
    daf.setNullable(true);
    daf.setNotReplicated(true);
    VFT_CARDS.addField(daf);
    
    // Activation date defaults to the current time when left empty
    String exp = "{" + actf.getName() + "}==" + "null" + "?" + "now" + 
                  "():{" + actf.getName() + "}";
    // The binding reads and writes the same field: when a value is already set, {activationDate}
    // is returned unchanged, and only a null is replaced by now().
    VFT_CARDS.addBinding(actf.getName(), exp);
    
    VFT_PHOTO = new TableFormat(1,1);    
    // The photo and voice fields are built from a single textual format descriptor instead of the
    // name-and-type form used above, each with its own localized description; both are nullable,
    // so a cardholder may have neither.
    FieldFormat photoF = FieldFormat.create("<" + V_PHOTO + "><A><D=" + Lres.get().getString("chPhoto") + "><V=<L=" + 
                                            200000 + ">><E=" + "image" + ">");
    photoF.setNotReplicated(true);
    photoF.setNullable(true);
    VFT_PHOTO.addField(photoF);
    
    VFT_VOICE = new TableFormat(1,1);
    FieldFormat voiceF = FieldFormat.create("<" + V_VOICE + "><A><D=" + Lres.get().getString("chVoiceTag") + "><V=<L=" + 
                                            200000 + ">><E=" + "sound" + ">");
    voiceF.setNotReplicated(true);
    voiceF.setNullable(true);
    VFT_VOICE.addField(voiceF);
  }

  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    addChildInfoVariable(Cardholder.FORMAT, false, Cardholder.class);

    // Declaring Card as the value class is what getCards relies on when it casts the variable
    // object to List<Card>; all three variables require manager permissions for writing.
    VariableDefinition vd = new VariableDefinition( V_CARDS, VFT_CARDS, true,  true, Lres.get().getString("chCardsBadges"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(Card.class);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(  V_PHOTO, VFT_PHOTO, true, true, Lres.get().getString("chPhoto"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_VOICE, VFT_VOICE, true, true, Lres.get().getString("chVoiceTag"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_employee");
    addHelpAction("ta_conref_cardholder");
  }

  protected String getPersistentDescription() {
    // Delegates to the Cardholder's toString, so the description follows whatever that record
    // prints.
    return getCardholder().toString();
  }

  public void setVcards(VariableDefinition def, CallerController caller, RequestController request, 
                                DataTable value) throws ContextException {
    // Sorting before the default setter stores the card list ordered by activation date; because
    // getBadgesForDates reverses its input, this order decides which card getActiveCard picks.
    value.sort(VF_CARDS_ACTIVATION_DATE, false);
    executeDefaultSetter(def, caller, value);
  }

  public Cardholder getCardholder() {
    // Reads the variable that addChildInfoVariable registered in setupMyself, by the literal name
    // childInfo, using the context manager's caller controller rather than a caller taken from a
    // request.
    return (Cardholder) getVariableObject("childInfo", getContextManager().getCallerController());
  }

  public List<Card> getCards() {
    // Uses the same caller controller as getCardholder; the unchecked cast depends on the Card
    // value class set for this variable.
    return ((List<Card>) getVariableObject(CardholderContext.V_CARDS, getContextManager().getCallerController()));
  }

}
