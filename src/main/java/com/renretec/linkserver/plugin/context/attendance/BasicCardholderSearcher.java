/*
 * Resolves cardholders from a prebuilt map of cardholders to their contexts. Lookup by card ID and
 * date is delegated to CardholdersHelper over the map's contexts, and a holder's name is its
 * context path.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.Date;
import java.util.Map;

public class BasicCardholderSearcher implements CardholderSearcher{
    private Map<Cardholder, CardholderContext> holders;
    public BasicCardholderSearcher(Map<Cardholder, CardholderContext> holders){
        this.holders = holders;
    }
    @Override
    public Cardholder getCradholder(String cardID, Date date) {
        return CardholdersHelper.getCardholderByCardID(cardID, holders.values(), date);
    }
    @Override
    public String getHoldername(Cardholder holder) {
        // Throws NullPointerException for a holder that is not a key in the map.
        return holders.get(holder).getPath();
    }
}
