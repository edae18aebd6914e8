/*
 * Plain mutable holder for one card: both constructors leave the status at
 * CardholderContext.CARD_STATUS_ACTIVE and both dates null, and toString returns the ID alone, so
 * a card built without one prints as null.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import java.util.Date;

/**
 * Bean for one row of a cardholder's cards table (CardholderContext.VFT_CARDS): the card ID, its
 * status (one of the CARD_STATUS_ codes) and the period it is valid for; a null deactivation date
 * means no end.
 */
public class Card {

  private String id;
  private int status = CardholderContext.CARD_STATUS_ACTIVE;
  private Date activationDate;
  private Date deactivationDate;

  public Card() {
  }

  /**
   * Sets only the ID; a card made this way has no activation date and, with a null deactivation
   * date, no end.
   */
  public Card(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Date getActivationDate() {
    return activationDate;
  }

  public void setActivationDate(Date activationDate) {
    this.activationDate = activationDate;
  }

  public Date getDeactivationDate() {
    return deactivationDate;
  }

  public void setDeactivationDate(Date deactivationDate) {
    this.deactivationDate = deactivationDate;
  }

  @Override
  public String toString() {
    return id;
  }
}
