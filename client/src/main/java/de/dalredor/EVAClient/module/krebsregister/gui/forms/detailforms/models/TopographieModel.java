package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models;

/**
 * Positional view over the caller's array: code, topographie, synonyms. The renderer wraps the text
 * itself, so the given cell width is not needed here.
 */
public class TopographieModel {

    private final String[] token;

    public TopographieModel(String[] tokens, int width) {
        token = tokens;
    }

    public String getCode() {
        return token[0];
    }

    public String getTopographie() {
        return token[1];
    }
}
