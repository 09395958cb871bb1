package com.datacash.client;

import com.datacash.client.errors.BadRequest;
import java.util.Map;

/**
 * Stand-in for the DataCash Java client SDK, which can't be had here: what the requests that
 * carry a card share (fields merchant_ref and the card's; see Agent).
 */
abstract class CardRequest extends Request {

  private Card card;
  private Long merchantRef;

  public void setCard(Card card) {
    this.card = card;
  }

  /** The merchant's own reference for the transaction, above 0 **/
  public void setMerchantRef(long merchantRef) {
    this.merchantRef = merchantRef;
  }

  public BadRequest verify() {
    return bad(card == null ? "card" : card.missing(),
        merchantRef == null || merchantRef <= 0 ? "merchant reference" : null, missingAmount());
  }

  void fields(Map<String, Object> f) {
    f.put("merchant_ref", merchantRef);
    if (card != null)
      card.fields(f);
  }
}
