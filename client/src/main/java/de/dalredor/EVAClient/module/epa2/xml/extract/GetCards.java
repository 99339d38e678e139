/*
 * Collects card handles from the connector response into one map per card type: SMC-B handles
 * keyed by holder name, eGK handles keyed by Kvnr.
 */
package de.dalredor.EVAClient.module.epa2.xml.extract;

import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Vorhandene Karten aus der Antwort des Konnektors ermitteln
 */
public class GetCards extends XMLExtractor {

    protected Result extractDocument() {
        HashMap<Constants.CardType, HashMap<String, String>> cardHandles = new HashMap<>();
        // Every card type gets an empty map up front, so the get calls below never return null and
        // types without cards still appear.
        Arrays.stream(Constants.CardType.values()).forEach(cardType -> cardHandles.put(cardType, new HashMap<>()));

        // Handles der vorhandenen Karten je Kartentyp nach Inhaber bzw. KVNR indiziert ablegen
        document.selectNodes("//Card[CardType = 'SMC-B' and CardHandle and CardHolderName]").forEach(node ->
                cardHandles.get(Constants.CardType.SMCB).put(
                        node.selectSingleNode("./CardHolderName").getText(),
                        node.selectSingleNode("./CardHandle").getText())
        );

        // The predicate skips cards that lack any required child; a repeated Kvnr keeps the last
        // handle.
        document.selectNodes("//Card[CardType = 'EGK' and Kvnr and CardHandle]").forEach(node ->
                cardHandles.get(Constants.CardType.EGK).put(
                        node.selectSingleNode("./Kvnr").getText(),
                        node.selectSingleNode("./CardHandle").getText())
        );

        return new Result(cardHandles);
    }
}
