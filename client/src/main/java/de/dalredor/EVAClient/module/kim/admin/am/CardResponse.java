/*
 * Response body that carries an array of cards read from the JSON field "cards", plus the result
 * code and error text inherited from StandardResponse.
 */
package de.dalredor.EVAClient.module.kim.admin.am;

import com.owlike.genson.annotation.JsonProperty;

/**
 * Antwort mit der Liste der Karten.
 */
public class CardResponse extends StandardResponse
{
    public static final String CARDS = "cards";

    private Card[] cards;

    @JsonProperty(CARDS)
    public Card[] getCards()
    {
        return cards;
    }

    @JsonProperty(CARDS)
    public void setCards(Card[] cards)
    {
        this.cards = cards;
    }
}
